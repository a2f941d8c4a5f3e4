// Stands in for Google Maps' camera move: either bounds to fit with a padding, or a centre with a
// zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds mBounds;
    final int mPadding;
    final LatLng mTarget;
    final float mZoom;

    CameraUpdate(LatLngBounds bounds, int padding, LatLng target, float zoom) {
        mBounds = bounds;
        mPadding = padding;
        mTarget = target;
        mZoom = zoom;
    }
}
