// Stands in for Google Maps' marker: a point on the stand-in GoogleMap, which draws it and its
// info window.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private final LatLng mPosition;

    // Made by GoogleMap.addMarker.
    public Marker(GoogleMap map, LatLng position) {
        mMap = map;
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        mMap.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.isInfoWindowShown(this);
    }
}
