// Stands in for Google Maps' UI settings: the plain map view draws no buttons or zoom controls,
// so there is nothing for the settings to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
