package com.solvebex.laso.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.App;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.utils.Notifications;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmListenerService extends FirebaseMessagingService {
    public FcmListenerService() {
    }

    /**
     * Returns the running app's versionCode. The lookup is for this app's own package, so the
     * catch turns it into an unchecked exception.
     */
    static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException();
        }
    }

    @Override
    public void onNewToken(String reg_token) {
        // An empty token is neither stored nor registered, but the superclass is still notified
        // below.
        if (!reg_token.isEmpty()) {
            final int version = getAppVersion(App.getInstance());
            // Stored in the preferences file named after LoginActivity. Any reader of
            // "registration_id" or "appVersion" must open the same file name.
            SharedPreferences.Editor editor = getSharedPreferences(
                    LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE)
                    .edit();
            editor.putString("registration_id", reg_token);
            editor.putInt("appVersion", version);
            editor.apply();
            String app_name = App.getInstance().getString(App.getInstance()
                    .getApplicationInfo().labelRes);
            String device_id = App.getInstance().getPreferences().getDeviceUid();
            String deviceName = Build.DEVICE;
            String deviceModel = Build.MODEL;
            String android_version = Build.VERSION.RELEASE;
            // Registration outcome is ignored either way. A failed registration is not retried
            // from here.
            Connection.registerDevice(App.getInstance(), app_name, version, device_id,
                    reg_token, deviceName, deviceModel, android_version, new Response
                            .Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
        }
        super.onNewToken(reg_token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with no data payload are ignored here and only passed to the superclass.
        if (remoteMessage.getData().size() > 0) {
            String message = "", sound = "";
            try {
                // The JSON is built from the data map, so the "body" entry must itself hold JSON
                // object text, which is parsed on its own.
                JSONObject messageJson = new JSONObject(remoteMessage.getData());
                if (messageJson.has("body")) {
                    JSONObject body = new JSONObject(messageJson.getString("body"));
                    // getString throws if "alert" or "payload" is absent. Control then goes to the
                    // catch, and neither the unread refresh nor the notification happens.
                    message = body.getString("alert");
                    sound = body.getString("payload");
                    // update unread notifications
                    Intent intent = new Intent(App.getInstance(), UnreadNotificationsJob.class);
                    UnreadNotificationsJob.enqueueWork(App.getInstance(), intent);
                    // push notification
                    Notifications.sendNotification(App.getInstance(), message, sound);
                } else {
                    // send crashlytics report
                    FirebaseCrashlytics.getInstance().log
                            ("FirebaseMessagingService received data " + remoteMessage
                                    .getData()
                                    .toString());
                    // Data without a "body" key is reported as a non-fatal error and shows no
                    // notification.
                    FirebaseCrashlytics.getInstance().recordException(new Throwable
                            ("FirebaseMessagingService no body" + "r "));
                }
            } catch (JSONException e) {
                // send crashlytics report
                FirebaseCrashlytics.getInstance().log("FirebaseMessagingService received data " +
                        remoteMessage.getData().toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onMessageReceived(remoteMessage);
    }
}
