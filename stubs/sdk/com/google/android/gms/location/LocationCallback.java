// Stands in for Google Play services' location callback: receives the fixes of a location
// update request.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
