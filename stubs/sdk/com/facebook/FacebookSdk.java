// Stands in for the Facebook SDK's settings: each setting is written to Logcat.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static void setAutoLogAppEventsEnabled(boolean flag) {
        Log.i(TAG, "autoLogAppEventsEnabled=" + flag);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean flag) {
        Log.i(TAG, "advertiserIDCollectionEnabled=" + flag);
    }
}
