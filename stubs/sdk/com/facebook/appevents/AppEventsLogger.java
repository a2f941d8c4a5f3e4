// Stands in for the Facebook SDK's app events: the app activation is written to Logcat instead
// of being sent.
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Application application) {
        Log.i(TAG, "App activated: " + application.getPackageName());
    }
}
