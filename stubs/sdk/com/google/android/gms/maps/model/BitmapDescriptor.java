// Stands in for Google Maps' marker image: a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    // Read by the stand-in GoogleMap to draw the marker.
    public int getResourceId() {
        return mResourceId;
    }
}
