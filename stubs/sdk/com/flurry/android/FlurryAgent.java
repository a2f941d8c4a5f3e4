// Stands in for the Flurry analytics SDK: the session start, each event with its parameters and
// the session end are written to Logcat instead of being sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "Event " + eventId + " " + parameters);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "Session ended");
    }

    public static class Builder {
        private boolean mDataSaleOptOut;
        private boolean mCaptureUncaughtExceptions;
        private boolean mIncludeBackgroundSessionsInMetrics;
        private int mLogLevel;
        private int mPerformanceMetrics;

        public Builder withDataSaleOptOut(boolean dataSaleOptOut) {
            mDataSaleOptOut = dataSaleOptOut;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            mCaptureUncaughtExceptions = captureUncaughtExceptions;
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean includeBackgroundSessionsInMetrics) {
            mIncludeBackgroundSessionsInMetrics = includeBackgroundSessionsInMetrics;
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public Builder withPerformanceMetrics(int performanceMetrics) {
            mPerformanceMetrics = performanceMetrics;
            return this;
        }

        /**
         * The builder settings are only printed here. The real SDK applies them when it starts its
         * session, for instance installing its uncaught exception handler when asked, while this
         * stub changes nothing.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "Session started for " + context.getPackageName() + " with key " + apiKey
                    + ": dataSaleOptOut=" + mDataSaleOptOut
                    + " captureUncaughtExceptions=" + mCaptureUncaughtExceptions
                    + " includeBackgroundSessionsInMetrics=" + mIncludeBackgroundSessionsInMetrics
                    + " logLevel=" + mLogLevel
                    + " performanceMetrics=" + mPerformanceMetrics);
        }
    }
}
