/*
 * Wraps one process-wide Volley request queue and sends requests whose replies are parsed as a
 * JSON object or a JSON array. The two async methods pass results to listeners supplied by the
 * caller. syncRequest instead blocks on a RequestFuture and packs the HTTP status and body into an
 * ApiResponse. All three build the URL the same way, choose GET or POST by whether post parameters
 * are present, and use one of the two nested request classes to turn the raw reply bytes into
 * JSON. getInstance creates the shared object on its first call and returns the same one
 * afterwards.
 */
package com.solvebex.laso.connection;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VolleyQueue {
    /**
     * Set only in getInstance and never reset, so the context given on the first call decides the
     * queue for the whole process.
     */
    private static VolleyQueue instance;
    private RequestQueue requestQueue;
    /**
     * Always an application context, since the constructor converts anything else, so holding it
     * statically does not keep an Activity alive.
     */
    private static Context ctx;

    /**
     * Tells syncRequest whether to parse the reply as a JSON object or a JSON array, which picks
     * both the future type and the request class.
     */
    public enum ResponseType {
        JSON_OBJECT,
        JSON_ARRAY
    }

    /**
     * ctx must be assigned before getRequestQueue runs, because that method builds the queue from
     * ctx.
     */
    private VolleyQueue(Context context) {
        if(context instanceof Application) {
            ctx = context;
        }
        else  {
            ctx = context.getApplicationContext();
        }
        requestQueue = getRequestQueue();
    }

    /**
     * synchronized so threads racing on the first call cannot create two instances; a context
     * passed on a later call is ignored.
     */
    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    /**
     * Uri.Builder percent-encodes each pair, so {q="a b"} becomes q=a%20b. Pairs follow the map's
     * iteration order, and callers skip this for empty maps.
     */
    private static String convertToQeryString(Map<String, String> qparams) {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> entry : qparams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    /**
     * Lazily creates the Volley queue from the application context; the constructor already
     * triggers this, so later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ctx);
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * Returns at once; Volley later calls listener or error on its delivery thread, which is the
     * main thread for a queue from Volley.newRequestQueue. An empty url throws RuntimeException
     * and a null url fails on isEmpty. A non-empty postParams makes the request a POST, while null
     * or {} gives a GET.
     */
    public void asyncJsonObjectRequest(String url, final Map<String, String> qparams, final Map<String, String> postParams, Response.Listener<JSONObject> listener, Response.ErrorListener error) {

        if(url.isEmpty())
            throw new RuntimeException("Url not set");

        if(qparams != null && !qparams.isEmpty()) {
            url = url.concat("?").concat(convertToQeryString(qparams));
        }

        int method = Request.Method.GET;
        if(postParams != null && !postParams.isEmpty())
            method = Request.Method.POST;

        // getParams hands postParams to Volley, which URL-encodes them into the POST body;
        // getHeaders sends only the form Content-Type header.
        Request<JSONObject> request = new JsonObjectRequestWithPost(method, url, listener, error) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if(postParams != null && !postParams.isEmpty())
                    return postParams;
                return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }

        };
        // With caching off, each call reaches the server. The policy gives a 600000 ms
        // (10*60*1000) socket timeout and zero retries, so a failure is reported once and the
        // request is never resent.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(10*60*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    /**
     * Same flow as asyncJsonObjectRequest, but the reply must be a JSON array and the listener
     * receives a JSONArray.
     */
    public void asyncJsonArrayRequest(String url, final Map<String, String> qparams, final Map<String, String> postParams, Response.Listener<JSONArray> listener, Response.ErrorListener error) {

        if(url.isEmpty())
            throw new RuntimeException("Url not set");

        if(qparams != null && !qparams.isEmpty()) {
            url = url.concat("?").concat(convertToQeryString(qparams));
        }

        int method = Request.Method.GET;
        if(postParams != null && !postParams.isEmpty())
            method = Request.Method.POST;

        Request<JSONArray> request = new JsonArrayRequestWithPost(method, url, listener, error) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if(postParams != null && !postParams.isEmpty())
                    return postParams;
                return super.getParams();
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(10*60*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    /**
     * Blocks the calling thread until a reply arrives, the request fails, or two minutes pass. A
     * queue from Volley.newRequestQueue completes the future on the main thread, so calling this
     * on the main thread stalls until the timeout. If responseType is null, neither branch runs,
     * no request is sent, and the new ApiResponse returns with nothing set here.
     */
    public ApiResponse syncRequest(String url, final Map<String, String> qparams, final Map<String, String> postParams, ResponseType responseType) {

        final ApiResponse response = new ApiResponse();
        // filled in by the request callbacks
        final int[] httpCode = new int[1];
        final String[] errorData = new String[1];

        if(url.isEmpty())
            throw new RuntimeException("Url not set");

        if(qparams != null && !qparams.isEmpty()) {
            url = url.concat("?").concat(convertToQeryString(qparams));
        }

        int method = Request.Method.GET;
        if(postParams != null && !postParams.isEmpty())
            method = Request.Method.POST;

        // The form request types below are used here too, so postParams go as form fields, with the
        // future acting as both listener and error listener.
        Request request;
        if(responseType == ResponseType.JSON_OBJECT) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            request = new JsonObjectRequestWithPost(method, url, future, future) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    if(postParams != null && !postParams.isEmpty())
                        return postParams;
                    return super.getParams();
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {

                    // Saves the status and body of an HTTP error reply, for example 404 with
                    // {"message":"x"}. It leaves both unset when no reply arrived, as with a
                    // connection failure or a socket timeout.
                    if(volleyError != null && volleyError.networkResponse != null) {
                        httpCode[0] = volleyError.networkResponse.statusCode;
                        try {
                            // The body is decoded as UTF-8 whatever charset the server names; this
                            // String constructor declares UnsupportedEncodingException, hence the
                            // catch.
                            errorData[0] = new String( volleyError.networkResponse.data, StandardCharsets.UTF_8.name());
                        } catch (UnsupportedEncodingException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    return super.parseNetworkError(volleyError);
                }

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {

                    if(networkResponse != null) {
                        // Runs before the body is parsed, so a 200 whose body is not valid JSON
                        // still leaves 200 here.
                        httpCode[0] = networkResponse.statusCode;
                    }
                    return super.parseNetworkResponse(networkResponse);
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(10*60*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
            try {
                // The 2-minute wait is shorter than the 10-minute socket timeout. After a
                // TimeoutException or an interrupt the request is cancelled: one not yet sent is
                // dropped, and a late reply is not delivered.
                response.data = future.get(2, TimeUnit.MINUTES);
                // Success: code is the status saved in parseNetworkResponse, for example 200, and
                // data holds the parsed JSONObject.
                response.code = httpCode[0];

            } catch (InterruptedException e) {
                // Interrupted: this method sets neither code nor data.
                request.cancel();
                FirebaseCrashlytics.getInstance().recordException(e);

            } catch (ExecutionException e) {

                // code is the saved HTTP status, or 0 if no reply arrived. A 200 reply with a body
                // that is not a JSON object also ends up here, with code 200 and no error body, so
                // it is only recorded to Crashlytics and data stays unset.
                response.code = httpCode[0];
                if(errorData[0] == null  || errorData[0].isEmpty()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                else {
                    try {
                        // Only a JSON object or array error body becomes data. A plain-text body
                        // such as Not Found makes nextValue return a String, which matches neither
                        // branch, and malformed JSON throws; either way data stays unset.
                        Object json = new JSONTokener(errorData[0]).nextValue();
                        if (json instanceof JSONObject)
                            response.data = json;
                        else if (json instanceof JSONArray)
                            response.data = json;
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            } catch (TimeoutException e) {
                // Timed out after two minutes: neither code nor data is set.
                request.cancel();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else if(responseType == ResponseType.JSON_ARRAY) {
            // Mirrors the object branch with a JSONArray future and parser; the outcomes and codes
            // are the same.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            request = new JsonArrayRequestWithPost(method, url, future, future){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    if(postParams != null && !postParams.isEmpty())
                        return postParams;
                    return super.getParams();
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError volleyError) {

                    if(volleyError != null && volleyError.networkResponse != null) {
                        httpCode[0] = volleyError.networkResponse.statusCode;
                        try {
                            errorData[0] = new String( volleyError.networkResponse.data, StandardCharsets.UTF_8.name());
                        } catch (UnsupportedEncodingException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    return super.parseNetworkError(volleyError);
                }

                @Override
                protected Response<JSONArray> parseNetworkResponse(NetworkResponse networkResponse) {

                    if(networkResponse != null) {
                        httpCode[0] = networkResponse.statusCode;
                    }
                    return super.parseNetworkResponse(networkResponse);
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(10*60*1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
            try {
                response.data = future.get(2, TimeUnit.MINUTES);
                response.code = httpCode[0];

            } catch (InterruptedException e) {
                request.cancel();
                FirebaseCrashlytics.getInstance().recordException(e);

            } catch (ExecutionException e) {

                response.code = httpCode[0];
                if(errorData[0] == null || errorData[0].isEmpty()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                else {
                    try {
                        Object json = new JSONTokener(errorData[0]).nextValue();
                        if (json instanceof JSONObject)
                            response.data = json;
                        else if (json instanceof JSONArray)
                            response.data = json;
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }

            } catch (TimeoutException e) {
                request.cancel();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return response;
    }

    /**
     * Volley request delivering a JSONObject to one listener, while the Request base class routes
     * failures to errorListener. It sends no body of its own, so any form body comes from a
     * getParams override.
     */
    private static class JsonObjectRequestWithPost extends Request<JSONObject> {
        private final Response.Listener<JSONObject> listener;

        public JsonObjectRequestWithPost(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Decodes with the charset named in the Content-Type header, falling back to
                // Volley's default when none is named. A body that is not a JSON object, such as
                // [1,2] or an empty body, becomes a ParseError sent to the error listener.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }

        }
    }

    /**
     * Same as JsonObjectRequestWithPost, but parses and delivers a JSONArray.
     */
    private static class JsonArrayRequestWithPost extends Request<JSONArray> {
        private final Response.Listener<JSONArray> listener;

        public JsonArrayRequestWithPost(int method, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected void deliverResponse(JSONArray response) {
            listener.onResponse(response);
        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {

            try {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                // A body such as {"a":1} is not an array, so it fails here with a ParseError.
                return Response.success(new JSONArray(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }

        }
    }
}
