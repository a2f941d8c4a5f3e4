// Stands in for Google Maps' ready callback: SupportMapFragment hands the map to it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
