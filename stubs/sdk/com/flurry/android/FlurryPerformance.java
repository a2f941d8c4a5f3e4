// Stands in for the Flurry analytics SDK's performance metric flags.
package com.flurry.android;

public final class FlurryPerformance {
    // Cold start and screen time metrics together.
    public static final int ALL = 3;
}
