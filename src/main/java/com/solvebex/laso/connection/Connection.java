/*
 * Sends the app's requests to its booking web API through VolleyQueue: cities and services,
 * account actions, salon and stylist search and details, favorites, notifications, appointments,
 * comments and device registration. Each method builds a URL with buildURL and fills a query map
 * through defaultGetParams, which adds the session token held in sToken. Some methods also fill a
 * POST map. A few methods run a synchronous request and return an ApiResponse. The rest queue an
 * asynchronous request that reports to Volley listeners. Many read methods wrap the caller's error
 * listener so that an HTTP 401 clears the logged-in user and sends the same request once more.
 */
package com.solvebex.laso.connection;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.App;
import com.solvebex.laso.models.Appointment;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.Stylist;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so sToken is a single value shared by every caller in the process, and
 * each request reads it when its query map is built.
 */
public class Connection {
    /**
     * USER and PASSWORD are not sent as parameters; buildURL appends them as the last two path
     * segments of every request URL.
     */
    private static final String USER = "YOUR_API_USER";
    private static final String PASSWORD = "YOUR_API_PASSWORD";
    /**
     * Null or empty means there is no session. In that case defaultGetParams strips any "token"
     * key instead of adding one. Within this class only setToken writes it.
     */
    private static   String sToken = null;
    /**
     * Sent only in the POST body of the salon_details request, as the "version" field.
     */
    private static final String VERSION = "3";

    /**
     * Read once, when the class is initialised, from the system property laso.api. The literal
     * default applies only when that property is unset.
     */
    private static final String URL_BASE = System.getProperty("laso.api", "https://www.salonbooking.example/aplicatie_v2");

    /**
     * Affects only query maps built after the call. The async 401 retries call defaultGetParams
     * again at retry time, so they pick up a token changed after the first attempt.
     */
    public static void setToken(final String token) {
        Connection.sToken = token;
    }

    /**
     * The format indices reorder the arguments so the service path comes right after the base. For
     * example, buildURL("get_cities") yields URL_BASE + "/get_cities/" + USER + "/" + PASSWORD.
     */
    private static String buildURL(String servicePath) {
        return String.format("%1$s/%4$s/%2$s/%3$s", URL_BASE, USER, PASSWORD, servicePath);
    }

    /**
     * Returns the same map it was given, mutated, not a copy. The one exception is a null input
     * with a token set, which gets a fresh map. Callers that add keys afterwards are writing into
     * the map that will be sent.
     */
    private static HashMap<String, String> defaultGetParams(final HashMap<String, String> params) {
        if (!TextUtils.isEmpty(sToken)) {
            HashMap<String, String> listParams = params == null ? new HashMap<String, String>() : params;
            // A reused map can still hold the token from an earlier attempt, as happens when a
            // retry passes back the map filled for the first request. That stale value is
            // overwritten with the current sToken.
            if (listParams.containsKey("token")) {
                listParams.replace("token", sToken);
            } else {
                listParams.put("token", sToken);
            }

            return listParams;
        } else if (params != null) {
            params.remove("token");
        }

        // Reached when there is no token. It returns the caller's map, or null when none was
        // given; login and the list getters pass that null straight to VolleyQueue as the query.
        return params;
    }

    /**
     * Sends through VolleyQueue.syncRequest with no POST body and the query from defaultGetParams.
     * Any response whose data is null becomes a RuntimeException, so callers of this path never
     * see a null-data ApiResponse.
     */
    private static ApiResponse executeRequest(final Context context, final String url, final HashMap<String, String> params,
                                              final VolleyQueue.ResponseType responseType) {
        HashMap<String, String> listParams = defaultGetParams(params);
        ApiResponse response = VolleyQueue.getInstance(context).syncRequest(url, listParams, null, responseType);

        // Every status code goes through this check. Because of that, a response whose body did
        // not parse as the requested JSON type throws here before its code can be inspected.
        if (response.data == null) {
            throw new RuntimeException("Response object is not json");
        }

        return response;
    }

    /**
     * Runs executeRequest once. On HTTP 401 it clears the logged-in user and runs it a second time
     * with the same params map, which the first call has already filled with the token. A second
     * 401 is returned to the caller as is, with no further retry.
     */
    private static ApiResponse executeRquestOptionalToken(final Context context, final String url,
                                                          final HashMap<String, String> params,
                                                          final VolleyQueue.ResponseType responseType) {
        ApiResponse result = executeRequest(context, url, params, responseType);
        if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            App.getInstance().getPreferences().setLoggedInUser(null);
            // defaultGetParams rewrites the token in that map from the current sToken. If sToken
            // was emptied meanwhile, the token key is dropped and the retry goes unauthenticated.
            result = executeRequest(context, url, params, responseType);
        }

        return result;
    }

    /**
     * Takes no parameters of its own; the query holds only the token, and only when a session
     * exists.
     */
    public static ApiResponse getServerDataVersion(final Context context) {
        String url = buildURL("get_version");
        return executeRquestOptionalToken(context, url, null, VolleyQueue.ResponseType.JSON_OBJECT);
    }

    public static ApiResponse getCities(final Context context) {
        String url = buildURL("get_cities");
        return executeRquestOptionalToken(context, url, null, VolleyQueue.ResponseType.JSON_ARRAY);
    }

    /**
     * The city id becomes the "id" query field, for example cityId 12 sends id=12.
     */
    public static ApiResponse getAreas(final Context context, final long cityId) {
        String url = buildURL("city_data");

        HashMap<String, String> param = new HashMap<String, String>();
        param.put("id", String.valueOf(cityId));

        return executeRquestOptionalToken(context, url, param, VolleyQueue.ResponseType.JSON_ARRAY);
    }

    /**
     * Always asks for type=services, expecting a JSON array.
     */
    public static ApiResponse getServices(final Context context) {
        String url = buildURL("services_data");
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("type", "services");

        return executeRquestOptionalToken(context, url, param, VolleyQueue.ResponseType.JSON_ARRAY);
    }

    /**
     * The credentials go in the POST body. The query is null without a session; otherwise it holds
     * only the token.
     */
    public static void login(final Context context, final String email, final String password, final  Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("authentication");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("password", password);

        HashMap<String, String> listParams = defaultGetParams(null);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, post, listener, errorListener);
    }

    /**
     * The query is null, so no token is sent. Each of the six fields is put as given, null values
     * included, because HashMap accepts them.
     */
    public static void createAccount(final Context context, final String firstName, final String lastName, final  String password,
                                     final String email, final String phone, final String gender, final  Response.Listener<JSONObject> listener,
                                     final Response.ErrorListener errorListener) {
        String url = buildURL("create_account");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("first_name", firstName);
        post.put("last_name", lastName);
        post.put("password", password);
        post.put("email", email);
        post.put("phone", phone);
        post.put("gender", gender);


        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, null, post, listener, errorListener);
    }

    /**
     * Sends only the email in the POST body, with no query and so no token.
     */
    public static void recoverPassword(final Context context, final String email, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("recover_pass");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, null, post, listener, errorListener);
    }

    /**
     * The email and code go in the POST body with no token. The request path is validate_phone.
     */
    public static void validateAccount(final Context context, final String code, final String email, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("validate_phone");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);
        post.put("code", code);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, null, post, listener, errorListener);
    }

    /**
     * Sends the profile in the POST body, with the token in the query when one is set. n1 to n4
     * are forwarded as given.
     */
    public static void updateAccount(final Context context, final String gender, final String firstName,
                                     final String lastName, final String phone,  final String email, final String password,
                                     final String n1, final String n2, final String n3, final String n4, final Response.Listener<JSONObject> listener,
                                     final Response.ErrorListener errorListener) {
        String url = buildURL("my_account");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("gender", gender);
        post.put("first_name", firstName);
        post.put("last_name", lastName);
        post.put("email", email);
        post.put("phone", phone);
        // A null or empty password leaves the field out entirely, so an update that does not
        // change it sends no password key.
        if (!TextUtils.isEmpty(password)) {
            post.put("password", password);
        }

        post.put("n1", n1);
        post.put("n2", n2);
        post.put("n3", n3);
        post.put("n4", n4);

        HashMap<String, String> listParams = defaultGetParams(null);
        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, post, listener, errorListener);
    }

    /**
     * Like recoverPassword, this sends just the email in the POST body and no token.
     */
    public static void resendCode(final Context context, final String email, final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("resend_code");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("email", email);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, null, post, listener, errorListener);
    }

    /**
     * Unlike the by-name searches, latitude, longitude, id and city_id are always sent, even when
     * zero. getParams is final and raw-typed so the anonymous listener below can reuse the same
     * map for its retry.
     */
    public static void findSalonsByService(final Context context, final double latitude, final double longitude, final long serviceCategoryId,
                                           final long cityId, final Date date, final Response.Listener<JSONArray> responseListener,
                                           final Response.ErrorListener errorListener) {
        String url = buildURL("service_search");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("latitude", String.valueOf(latitude));
        getParams.put("longitude", String.valueOf(longitude));
        getParams.put("id", String.valueOf(serviceCategoryId));
        if (date != null) {
            // Date.getTime() is in milliseconds, and dividing by 1000 gives whole seconds. For
            // example 1500000000999 ms is sent as "1500000000". A null date omits the field.
            getParams.put("date", String.valueOf(date.getTime() / 1000));
        }
        getParams.put("city_id", String.valueOf(cityId));

        // Wraps the caller's errorListener to give this request one automatic retry on HTTP 401.
        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only errors carrying an HTTP response with status 401 qualify. Errors without a
                // networkResponse fall through to the caller's listener.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("service_search");
                    // The retry is given the caller's own errorListener, not this wrapper, so a
                    // second 401 reaches the caller instead of looping. defaultGetParams refreshes
                    // or drops the token in the reused map first.
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    // When the caller passed no errorListener, non-401 errors are dropped
                    // silently.
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * Each optional field is left out of the query when it is unset, so the search narrows only by
     * the criteria actually supplied.
     */
    public static void findSalonsByName(final Context context, final double latitude, final double longitude, final long serviceCategoryId,
                                        final long cityId, final String name, final Response.Listener<JSONArray> responseListener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("salon_search");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());

        // Coordinates are left out only when both are exactly 0.0. For example, lat 0.0 with lon
        // 25.1 still sends both values.
        if (latitude != 0.0 || longitude != 0.0) {
            getParams.put("latitude", String.valueOf(latitude));
            getParams.put("longitude", String.valueOf(longitude));
        }

        // A category id of 0 means any category and omits the field.
        if (serviceCategoryId != 0) {
            getParams.put("id", String.valueOf(serviceCategoryId));
        }

        // A null or empty name leaves the field out rather than sending an empty string.
        if (!TextUtils.isEmpty(name)) {
            getParams.put("name", name);
        }

        // The radius is a fixed value, not a parameter. city_id is always sent, 0 included.
        getParams.put("radius", "600");
        getParams.put("city_id", String.valueOf(cityId));

        // Same single 401 retry as in findSalonsByService, reissued against salon_search with the
        // caller's own listener.
        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_search");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * Builds the same query as findSalonsByName, with the same optional-field rules, but sends it
     * to stylist_search.
     */
    public static void findStylistsByName(final Context context, final double latitude, final double longitude, final long serviceCategoryId,
                                        final long cityId, final String name, final Response.Listener<JSONArray> responseListener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("stylist_search");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());

        if (latitude != 0.0 || longitude != 0.0) {
            getParams.put("latitude", String.valueOf(latitude));
            getParams.put("longitude", String.valueOf(longitude));
        }

        // A zero id is again omitted, so the stylist search is not limited to any category.
        if (serviceCategoryId != 0) {
            getParams.put("id", String.valueOf(serviceCategoryId));
        }

        if (!TextUtils.isEmpty(name)) {
            getParams.put("name", name);
        }

        getParams.put("radius", "600");
        getParams.put("city_id", String.valueOf(cityId));

        // One retry on HTTP 401 against stylist_search. Any other error goes to the caller's
        // listener when one exists.
        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("stylist_search");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The only search or detail request here that carries a POST body, sent alongside the token
     * and salon id in the query. The response is expected as a JSON array.
     */
    public static void getSalonDetails(final Context context, final long salonId, final Response.Listener<JSONArray> responseListener,
                                       final Response.ErrorListener errorListener) {
        String url = buildURL("salon_details");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));

        // The POST body carries VERSION as its version field. It is kept in a separate map
        // so that the retry sends the identical body.
        HashMap post = new HashMap<String, String>();
        post.put("version", VERSION);

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On 401, the retry reuses both the query map, with its refreshed token, and the
                // same post map.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_details");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), post, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, post, responseListener, errorListenerEx);
    }

    /**
     * Fires once with no 401 retry, so an unauthorized response goes straight to errorListener.
     */
    public static void setFavorite(final Context context, final long salonId, final String type, final boolean bFav,
                                   final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("favourite");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));
        // The boolean picks the operation: true sends method=add and false sends method=delete,
        // together with the caller's type string.
        getParams.put("method", bFav ? "add" : "delete");
        getParams.put("type", type);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, getParams, null, listener, errorListener);
    }

    /**
     * Sends the name and email in the POST body. The query carries the token when a session
     * exists.
     */
    public static void recommendSalon(final Context context, final String name, final String address, final String email,
                                   final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("recommend_salon");

        HashMap<String, String> listParams = defaultGetParams(null);

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("name", name);
        // A null or empty address is left out of the body.
        if (!TextUtils.isEmpty(address)) {
            post.put("address", address);
        }
        post.put("email", email);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, post, listener, errorListener);
    }

    /**
     * Runs synchronously and discards the ApiResponse. It returns only after syncRequest does, and
     * it throws the RuntimeException from executeRequest when the response data is null.
     */
    public static void contactSalon(final Context context, final long salonId, final String type) {
        String url = buildURL("salon_contacted");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));
        getParams.put("type", type);

        // This goes through executeRequest directly, so an HTTP 401 here is not retried.
        executeRequest(context, url, getParams, VolleyQueue.ResponseType.JSON_OBJECT);
    }


    /**
     * Fetches a salon's services by id. It shares the query-then-wrap pattern and the single 401
     * retry of the other detail getters.
     */
    public static void getSalonServices(final Context context, final long salonId, final Response.Listener<JSONArray> responseListener,
                                       final Response.ErrorListener errorListener) {
        String url = buildURL("salon_services");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_services");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The same pattern as getSalonServices, with the stylist id sent to the stylist_services path.
     */
    public static void getStylistServices(final Context context, final long stylistId, final Response.Listener<JSONArray> responseListener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("stylist_services");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(stylistId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("stylist_services");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The same pattern, with the salon id sent to the salon_stylists path.
     */
    public static void getSalonStylists(final Context context, final long salonId, final Response.Listener<JSONArray> responseListener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("salon_stylists");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_stylists");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The same pattern, with the salon id sent to the salon_comments path.
     */
    public static void getSalonComments(final Context context, final long salonId, final Response.Listener<JSONArray> responseListener,
                                       final Response.ErrorListener errorListener) {
        String url = buildURL("salon_comments");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_comments");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The same pattern, with the stylist id sent to the stylist_comments path.
     */
    public static void getStylistComments(final Context context, final long stylistId, final Response.Listener<JSONArray> responseListener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("stylist_comments");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(stylistId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("stylist_comments");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * The same pattern, with the salon id sent to the salon_images path.
     */
    public static void getSalonPhotos(final Context context, final long salonId, final Response.Listener<JSONArray> responseListener,
                                      final Response.ErrorListener errorListener) {
        String url = buildURL("salon_images");

        HashMap getParams = defaultGetParams(new HashMap<String, String>());
        getParams.put("id", String.valueOf(salonId));

        Response.ErrorListener errorListenerEx = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    App.getInstance().getPreferences().setLoggedInUser(null);
                    String url = buildURL("salon_images");
                    VolleyQueue.getInstance(context).
                            asyncJsonArrayRequest(url, defaultGetParams(getParams), null, responseListener, errorListener);
                } else if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        };

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, getParams, null, responseListener, errorListenerEx);
    }

    /**
     * User-scoped lists like this one have no 401 wrapper. Without a session the query is null,
     * and the request goes out with no token.
     */
    public static void getMyComments(final Context context, final Response.Listener<JSONArray> listener,
                                     final Response.ErrorListener errorListener) {
        String url = buildURL("user_comments");
        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, defaultGetParams(null), null, listener, errorListener);
    }

    /**
     * This has no parameters besides the token and no 401 retry.
     */
    public static void getNotifications(final Context context, final Response.Listener<JSONArray> listener,
                                        final Response.ErrorListener errorListener) {
        String url = buildURL("notification");
        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, defaultGetParams(null), null, listener, errorListener);
    }

    /**
     * This has no 401 retry; the token is its only query field.
     */
    public static void getFavoriteSalons(final Context context, final Response.Listener<JSONArray> listener,
                                        final Response.ErrorListener errorListener) {

        String url = buildURL("salons_favorites");
        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, defaultGetParams(null), null, listener, errorListener);
    }

    /**
     * This mirrors getFavoriteSalons against the stylist_favorites path.
     */
    public static void getFavoriteStylists(final Context context, final Response.Listener<JSONArray> listener,
                                         final Response.ErrorListener errorListener) {

        String url = buildURL("stylist_favorites");
        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, defaultGetParams(null), null, listener, errorListener);
    }

    /**
     * The ids are serialised as one JSON array string in the POST body. For example {3, 7} with
     * newStatus 1 sends notifications="[3,7]" and status="1". An empty array sends "[]".
     */
    public static void markNotifications(final Context context, final long notifications[], final int newStatus,
                                         final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("mark_notification");
        HashMap<String, String> listParams = defaultGetParams(null);

        JSONArray array = new JSONArray();
        for (long n : notifications) {
            array.put(n);
        }

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("notifications", array.toString());
        post.put("status", String.valueOf(newStatus));

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, post, listener, errorListener);
    }

    /**
     * Requests free slots for a salon and a set of services. The services list must not be null,
     * because it is iterated directly, and an empty list sends "[]".
     */
    public static void getAvailableDates(final Context context, final Salon salon, final List<Service> services,
                                         final Date fromDate, final long appointmentId,
                                         final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("salon_appointment");

        JSONArray array = new JSONArray();
        // Only the service ids go into the array. For example, services with ids 4 and 9 give
        // services="[4,9]".
        for (Service serv : services) {
            array.put(serv.getId());
        }

        HashMap<String, String> params = defaultGetParams(new HashMap<String, String>());
        params.put("id", String.valueOf(salon.getId()));
        params.put("services", array.toString());
        // A null fromDate leaves the start date out. Otherwise it is sent in whole seconds, as in
        // findSalonsByService.
        if (fromDate != null) {
            params.put("date", String.valueOf(fromDate.getTime() / 1000));
        }
        // Only a positive appointment id is sent. Zero or negative means no existing appointment
        // is referenced.
        if (appointmentId > 0) {
            params.put("appointment_id", String.valueOf(appointmentId));
        }

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, params, null, listener, errorListener);
    }

    /**
     * Identical to the salon overload, but it sends the stylist's id to the stylist_appointment
     * path.
     */
    public static void getAvailableDates(final Context context, final Stylist stylist, final List<Service> services,
                                         final Date fromDate, final long appointmentId,
                                         final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("stylist_appointment");

        JSONArray array = new JSONArray();
        for (Service serv : services) {
            array.put(serv.getId());
        }

        HashMap<String, String> params = defaultGetParams(new HashMap<String, String>());
        params.put("id", String.valueOf(stylist.getId()));
        params.put("services", array.toString());
        if (fromDate != null) {
            params.put("date", String.valueOf(fromDate.getTime() / 1000));
        }
        if (appointmentId > 0) {
            params.put("appointment_id", String.valueOf(appointmentId));
        }

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, params, null, listener, errorListener);
    }

    /**
     * The whole appointment travels as the single POST field "info", holding
     * appointment.toString(). Its id goes in the query.
     */
    public static void saveAppointment(final Context context, final Appointment appointment,
                                       final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("save_appointment");

        HashMap<String, String> post = new HashMap<String, String>();
        post.put("info", appointment.toString());

        HashMap<String, String> params = defaultGetParams(new HashMap<String, String>());
        // The id is always sent, whatever its value, unlike getAvailableDates, which sends it only
        // when it is positive.
        params.put("appointment_id", String.valueOf(appointment.getId()));

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, params, post, listener, errorListener);
    }

    /**
     * The type string is forwarded unchanged as the "type" query field, with no 401 retry.
     */
    public static void getUserAppointments(final Context context, final String type,
                                           final Response.Listener<JSONArray> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("user_appointments_by_date");

        HashMap<String, String> params = defaultGetParams(new HashMap<String, String>());
        params.put("type", type);

        VolleyQueue.getInstance(context).
                asyncJsonArrayRequest(url, params, null, listener, errorListener);
    }

    /**
     * The appointment id becomes the "id" query field. The request is sent once, with no POST
     * body.
     */
    public static void cancelAppointment(final Context context, final long appointmentId,
                                           final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("cancel_appointment");

        HashMap<String, String> params = defaultGetParams(new HashMap<String, String>());
        params.put("id", String.valueOf(appointmentId));

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, params, null, listener, errorListener);
    }

    /**
     * The comment fields go in the POST body, despite the map's name, and the token goes in the
     * query. The float rating is sent as Java prints it, so 4.5f becomes "4.5" and 4f becomes
     * "4.0".
     */
    public static void addComment(final Context context, final int entityType, final long entityId, final float rating, final String commentText,
                                           final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("create_comment");

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", String.valueOf(entityType));
        params.put("entity", String.valueOf(entityId));
        params.put("rating", String.valueOf(rating));
        params.put("comment", commentText);

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, defaultGetParams(null), params, listener, errorListener);
    }

    public static void registerDevice(final Context context, final String appName, final int appVersion, final String deviceUid,
                                      final String deviceToken, final String deviceName, final String deviceModel,
                                      final String deviceVersion, final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
        // Without a session nothing is sent. Instead, listener receives null synchronously and
        // errorListener is not called, so listeners must accept a null response. With a null
        // listener the call just returns.
        if (Connection.sToken == null || Connection.sToken.isEmpty()) {
            if (listener != null) {
                // no session token: report an empty response
                listener.onResponse(null);
            }
            return;
        }

        String url = buildURL("register_device");

        HashMap<String, String> listParams = defaultGetParams(new HashMap<String, String>());
        // sToken is non-empty at this point, so this sets the same value defaultGetParams has
        // already placed in the map.
        listParams.put("token", Connection.sToken);
        listParams.put("appname", appName);
        listParams.put("appversion", String.valueOf(appVersion));
        listParams.put("deviceuid", deviceUid);
        listParams.put("devicetoken", deviceToken);
        listParams.put("devicename", deviceName);
        listParams.put("devicemodel", deviceModel);
        listParams.put("deviceversion", deviceVersion);
        // These two fields are fixed values and are not taken from the caller.
        listParams.put("development", "production");
        listParams.put("platform", "android");

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, null, listener, errorListener);
    }

    /**
     * Sends the device uid and the int user id as query fields, plus the token when a session
     * exists.
     */
    public static void unregisterDevice(final Context context, final String deviceUid, final int user_id,
                                        final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        String url = buildURL("unregister_device");

        HashMap<String, String> listParams = defaultGetParams(new HashMap<String, String>());
        listParams.put("deviceuid", deviceUid);
        listParams.put("user_id", String.valueOf(user_id));

        VolleyQueue.getInstance(context).
                asyncJsonObjectRequest(url, listParams, null, listener, errorListener);
    }

    /**
     * Without a session this returns a locally built response with code HTTP_OK and null data,
     * skipping the network and the null-data exception in executeRequest. Callers must therefore
     * handle a null data field.
     */
    public static ApiResponse getAllUnread(final Context context) {
        if (Connection.sToken == null || Connection.sToken.isEmpty()) {
            ApiResponse response = new ApiResponse();
            response.code = HttpURLConnection.HTTP_OK;
            response.data = null;

            return response;
        } else {
            String url = buildURL("unread_notifications");
            // With a session the request is sent once through executeRequest, so a 401 is returned
            // to the caller without a retry.
            return executeRequest(context, url, defaultGetParams(null), VolleyQueue.ResponseType.JSON_OBJECT);
        }
    }
}
