/*
 * Wraps Flurry analytics: initAnalytics configures and starts the agent with a context, logEvent
 * reports named events tagged with the user's login state, and endAnalytics closes the session.
 */
package com.solvebex.laso;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static void initAnalytics(Context context) {
        FlurryAgent.Builder flurry = new FlurryAgent.Builder()
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL);

        flurry.build(context, FLURRY_API_KEY);
    }

    /**
     * The caller's map is changed in place, and a null map is replaced by a fresh one. Reading the
     * login state needs App's instance and its Preferences to be set up already.
     */
    public static void logEvent(String eventName, Map<String, String> eventParams) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }

        if (App.getInstance().getPreferences().isLoggedIn()) {
            eventParams.put("user_logged", "1");
        } else {
            eventParams.put("user_logged", "0");
        }

        FlurryAgent.logEvent(eventName, eventParams);
    }

    public static void endAnalytics(Context context) {
        FlurryAgent.onEndSession(context);
    }
}
