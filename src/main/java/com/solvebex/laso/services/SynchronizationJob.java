package com.solvebex.laso.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvebex.laso.App;
import com.solvebex.laso.Preferences;
import com.solvebex.laso.connection.ApiResponse;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Area;
import com.solvebex.laso.models.City;
import com.solvebex.laso.models.DatabaseHandler;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads cities, areas and service categories whenever the server's version is newer than the
 * stored one. Started, progress and finished events go out as local broadcasts.
 */
public class SynchronizationJob extends JobIntentService {
    public static final String ACTION_STARTED =
            SynchronizationJob.class.getName() + "/started";
    public static final String ACTION_FINISHED =
            SynchronizationJob.class.getName() + "/finished";
    public static final String ACTION_PROGRESS =
            SynchronizationJob.class.getName() + "/progress";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_PROGRESS = "progress";
    public static final int STATUS_DOWNLOADED = 1;
    public static final int STATUS_CONNECTION_ERROR = 2;
    public static final int STATUS_NO_NEED = 3;

    final static int JOB_ID = 1002;
    /**
     * 24 h = 24*60*60*1000 = 86,400,000 ms.
     */
    private final static int CHECK_INTERVAL = 86400000; // 24h

    private static final String TAG = SynchronizationJob.class.getSimpleName();

    private Handler mRHandler;

    private static final float WEIGHT_CITIES = 1f;
    private static final float WEIGHT_AREAS = 3f;
    private static final float WEIGHT_SERVICES = 3f;
    private static final float WEIGHT_VERSIONS = WEIGHT_CITIES;
    /**
     * The sum is 8. Progress is sent as a fraction of it, e.g. after the versions step 1/8 =
     * 0.125.
     */
    private static final float WEIGHT_SUM = WEIGHT_CITIES + WEIGHT_AREAS + WEIGHT_SERVICES +
            WEIGHT_VERSIONS;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SynchronizationJob.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Broadcasts are posted to the main looper, so receivers get them on the UI thread.
        mRHandler = new Handler(Looper.getMainLooper());

        boolean shouldSendEndBroadcast = true;

        sendBroadcastOnUI(ACTION_STARTED, 0);

        final Preferences pref = App.getInstance().getPreferences();
        final DatabaseHandler db = App.getInstance().getDatabase();

        final long lastCheck = pref.getAreasLastCheck();
        // Throttled by the areas last-check time, unless initial loading is still pending.
        if (System.currentTimeMillis() - lastCheck < CHECK_INTERVAL && !pref
                .needsInitialLoading()) {
            Log.d(TAG, "Too soon to check for synch");
            sendBroadcastOnUI(ACTION_FINISHED, STATUS_NO_NEED);
            return;
        }

        Log.d(TAG, "Starting synch service...");

        boolean error = false;

        // get latest data versions
        JSONObject versions = new JSONObject();
        try {
            ApiResponse serverDataVersion = Connection.getServerDataVersion(getApplicationContext());
            if (serverDataVersion.code == HttpURLConnection.HTTP_OK && serverDataVersion.data instanceof JSONObject) {
                versions = (JSONObject) serverDataVersion.data;
            }
        } catch (Exception e) {
            // send crashlytics report
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // A failed request or a missing key leaves the version at -1.
        final int cities_version = versions.optInt("cities_version", -1), zones_version = versions
                .optInt("zones_version", -1), services_version = versions.optInt
                ("services_version", -1);

        Log.d(TAG, String.format("Got versions from server. Cities:%d, Zones:%d, Services:%d",
                cities_version, zones_version, services_version));
        // A negative version ends the run with a connection error. No progress events follow, and
        // nothing is downloaded.
        if (cities_version < 0 || zones_version < 0 || services_version < 0) {
            //If any of the downloaded version is negative means something went wrong
            shouldSendEndBroadcast = false;
            sendBroadcastOnUI(ACTION_FINISHED, STATUS_CONNECTION_ERROR);
        }

        List<City> cities = null;

        if (shouldSendEndBroadcast) {
            float progress = WEIGHT_VERSIONS;
            sendProgressOnUI(progress);

            // check if cities need update
            if (pref.getCitiesVersion() < cities_version) {
                //Cities need to be updated
                Log.d(TAG, "Synching cities");
                try {
                    ApiResponse citiesResponse = Connection.getCities(getApplicationContext());
                    if (citiesResponse.code == HttpURLConnection.HTTP_OK && citiesResponse.data instanceof JSONArray) {
                        JSONArray citiesArray = (JSONArray) citiesResponse.data;
                        cities = new ArrayList<>();
                        for (int i = 0; i < citiesArray.length(); i++) {
                            JSONObject c = citiesArray.optJSONObject(i);
                            // Null entries are skipped and mark the run as failed. The remaining
                            // cities are still inserted, but the version is not saved, so the next
                            // run retries.
                            if (c != null) {
                                City city = new City(c);
                                cities.add(city);
                            } else {
                                error = true;
                            }
                        }
                        db.insertCities(cities);
                        if (!error) {
                            pref.setCitiesVersion(cities_version);
                        }
                    } else {
                        error = true;
                    }
                } catch (Exception e) {
                    // send crashlytics report
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error = true;
                }
            }

            progress += WEIGHT_CITIES;
            sendProgressOnUI(progress);

            // check if zones need update
            if (pref.getAreasVersion() < zones_version) {
                Log.d(TAG, "Synching zones");
                // cities not downloaded in this run: the zones are fetched for the stored ones
                if (cities == null) {
                    cities = db.getCities();
                }
                // update zones for each city
                try {
                    for (City city : cities) {
                        ApiResponse areasResponse = Connection.getAreas(getApplicationContext(), city.getId());
                        if (areasResponse.code == HttpURLConnection.HTTP_OK && areasResponse.data instanceof JSONArray) {
                            JSONArray zonesArray = (JSONArray) areasResponse.data;
                            List<Area> areas = new ArrayList<>();
                            for (int i = 0; i < zonesArray.length(); i++) {
                                try {
                                    areas.add(new Area(zonesArray.optJSONObject(i)));
                                } catch (JSONException e) {
                                    Log.w(TAG, "Could not parse area json: " + zonesArray.optJSONObject(i));
                                    error = true;
                                }
                            }
                            db.insertAreas(areas, city.getId());
                        } else {
                            error = true;
                        }
                        // Each city adds an equal share of the areas weight, e.g. 4 cities add 3/4
                        // = 0.75 each.
                        progress += WEIGHT_AREAS / cities.size();
                        sendProgressOnUI(progress);
                    }
                } catch (Exception e) {
                    // send crashlytics report
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // An exception stops the remaining cities.
                    error = true;
                }

                // error also covers the cities step, so a city failure keeps the zones version
                // from being saved.
                if (!error) {
                    pref.setAreasVersion(zones_version);
                }
            }

            // Reset to a fixed 5, so the bar lines up whether or not areas ran or finished.
            progress = WEIGHT_VERSIONS + WEIGHT_CITIES + WEIGHT_AREAS;
            sendProgressOnUI(progress);

            if (pref.getServicesVersion() < services_version) {
                Log.d(TAG, "Synching services");
                try {
                    ApiResponse servicesReponse = Connection.getServices(getApplicationContext());
                    if (servicesReponse.code == HttpURLConnection.HTTP_OK && servicesReponse.data instanceof JSONArray) {
                        JSONArray servicesArray = (JSONArray) servicesReponse.data;
                        List<ServiceCategory> cats = new ArrayList<>();
                        // services are versioned on their own, independently of earlier errors
                        boolean servicesError = false;
                        JSONArray jServices;
                        for (int j = 0; j < servicesArray.length(); j++) {
                            JSONObject jServicesCat = servicesArray.optJSONObject(j);
                            if (jServicesCat != null) {
                                ServiceCategory s = new ServiceCategory(jServicesCat);
                                cats.add(s);
                                // A category without a "Services" array is still stored, but it
                                // blocks the services version update.
                                jServices = jServicesCat.optJSONArray("Services");
                                if (jServices != null) {
                                    List<Service> ser = new ArrayList<Service>();
                                    for (int i = 0; i < jServices.length(); i++) {
                                        JSONObject jService = jServices.optJSONObject(i);
                                        if (jService != null) {
                                            Service service = new Service(jService, s.getId());
                                            service.setCategoryId(s.getId());
                                            ser.add(service);
                                        } else {
                                            servicesError = true;
                                        }
                                    }
                                    s.setServices(ser);
                                } else {
                                    servicesError = true;
                                }
                            } else {
                                servicesError = true;
                            }
                        }
                        // Parsed categories are inserted even when some entries failed.
                        db.insertServiceCategories(cats);
                        if (!servicesError) {
                            pref.setServicesVersion(services_version);
                        } else {
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                } catch (Exception e) {
                    // send crashlytics report
                    FirebaseCrashlytics.getInstance().recordException(e);
                    error = true;
                }
            }

            progress += WEIGHT_SERVICES;
            sendProgressOnUI(progress);

            Log.d(TAG, "Synch done");
            // Any failed step reports a connection error, even if other steps stored data.
            if (error) {
                sendBroadcastOnUI(ACTION_FINISHED, STATUS_CONNECTION_ERROR);
            } else {
                pref.setAreasLastCheck(System.currentTimeMillis());
                sendBroadcastOnUI(ACTION_FINISHED, STATUS_DOWNLOADED);
            }
        }
    }

    private void sendBroadcastOnUI(String action, int status) {
        final Intent intent = new Intent(action);
        // Only the finished event carries a status. The started event has no extras.
        if (action.equals(ACTION_FINISHED))
            intent.putExtra(EXTRA_STATUS, status);
        mRHandler.post(new Runnable() {
            public void run() {
                LocalBroadcastManager.getInstance(SynchronizationJob.this).sendBroadcast(intent);
            }
        });
        // Only a scheduling hint. It does not wait for the posted broadcast to run.
        Thread.yield();
    }

    private void sendProgressOnUI(float progress) {
        final Intent intent = new Intent(ACTION_PROGRESS);
        // Normalised to the range 0..1 by WEIGHT_SUM.
        intent.putExtra(EXTRA_PROGRESS, progress / WEIGHT_SUM);
        mRHandler.post(new Runnable() {
            public void run() {
                LocalBroadcastManager.getInstance(SynchronizationJob.this).sendBroadcast(intent);
            }
        });
        Thread.yield();
    }
}
