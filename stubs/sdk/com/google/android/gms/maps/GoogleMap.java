// Stands in for Google Maps' map: a plain view that keeps its markers and camera, draws each
// marker's image where the camera puts it, shows the info window the app's adapter gives, and
// calls the app's marker, info window and map click listeners (a tap off the markers reports the
// point at the centre of the view).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {
    // Content description of the shown info window, by which a host finds it to click it.
    public static final String INFO_WINDOW_DESCRIPTION = "Info window";
    private static final float MAX_ZOOM = 21f;

    private final Context mContext;
    private final FrameLayout mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final Map<Marker, MarkerOptions> mMarkers = new LinkedHashMap<>();
    private final Map<Marker, View> mMarkerViews = new LinkedHashMap<>();
    private CameraUpdate mCamera;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private LatLng mCentre = new LatLng(0, 0);
    private Marker mShownMarker;
    private FrameLayout mShownWindow;

    GoogleMap(Context context) {
        mContext = context;
        mView = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeMarkers(right - left, bottom - top);
            }
        };
        mView.setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xE0));
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMapClickListener != null) {
                    mOnMapClickListener.onMapClick(mCentre);
                }
            }
        });
    }

    View getView() {
        return mView;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options.getPosition());
        ImageView view = new ImageView(mContext);
        view.setImageResource(options.getIcon().getResourceId());
        view.setContentDescription(options.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unless the listener takes the click, the marker's info window opens.
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        mView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mMarkers.put(marker, options);
        mMarkerViews.put(marker, view);
        return marker;
    }

    public void clear() {
        if (mShownMarker != null) {
            hideInfoWindow(mShownMarker);
        }
        for (View view : mMarkerViews.values()) {
            mView.removeView(view);
        }
        mMarkers.clear();
        mMarkerViews.clear();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    // The plain view has no buildings or indoor maps to draw.
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
        mView.requestLayout();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    // Called by Marker.showInfoWindow. As on a real map, at most one info window is open.
    public void showInfoWindow(final Marker marker) {
        if (mShownMarker != null) {
            hideInfoWindow(mShownMarker);
        }
        View window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        FrameLayout frame = new FrameLayout(mContext);
        if (window == null) {
            // The default frame around the adapter's contents, or around the title and snippet.
            window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoContents(marker) : null;
            if (window == null) {
                MarkerOptions options = mMarkers.get(marker);
                TextView text = new TextView(mContext);
                text.setText(options.getSnippet() != null
                        ? options.getTitle() + "\n" + options.getSnippet() : options.getTitle());
                window = text;
            }
            frame.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * mContext.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding, padding, padding);
        }
        // The adapter may hand back the same view each time.
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        frame.addView(window);
        frame.setContentDescription(INFO_WINDOW_DESCRIPTION);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mShownMarker = marker;
        mShownWindow = frame;
    }

    // Called by Marker.hideInfoWindow.
    public void hideInfoWindow(Marker marker) {
        if (marker == mShownMarker) {
            mShownWindow.removeAllViews();
            mView.removeView(mShownWindow);
            mShownMarker = null;
            mShownWindow = null;
        }
    }

    // Called by Marker.isInfoWindowShown.
    public boolean isInfoWindowShown(Marker marker) {
        return marker == mShownMarker;
    }

    /**
     * Puts each marker's image with its bottom centre on its position, and the open info window
     * above its marker. The camera gives the centre and the scale in pixels per degree, as a flat
     * projection: bounds are fitted inside the padding, a zoom level z shows 256 * 2^z dp for 360
     * degrees. Before any camera move the map shows the whole world at zoom 0.
     */
    private void placeMarkers(int width, int height) {
        float density = mContext.getResources().getDisplayMetrics().density;
        double centerLatitude = 0;
        double centerLongitude = 0;
        double scale = 256 * density / 360.0;
        if (mCamera != null && mCamera.mBounds != null) {
            LatLngBounds bounds = mCamera.mBounds;
            centerLatitude = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
            centerLongitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
            scale = Math.min(
                    (width - 2 * mCamera.mPadding) / (bounds.northeast.longitude - bounds.southwest.longitude),
                    (height - 2 * mCamera.mPadding) / (bounds.northeast.latitude - bounds.southwest.latitude));
            scale = Math.min(scale, 256 * density * Math.pow(2, MAX_ZOOM) / 360.0);
        } else if (mCamera != null) {
            centerLatitude = mCamera.mTarget.latitude;
            centerLongitude = mCamera.mTarget.longitude;
            scale = 256 * density * Math.pow(2, mCamera.mZoom) / 360.0;
        }
        mCentre = new LatLng(centerLatitude, centerLongitude);
        for (Map.Entry<Marker, View> entry : mMarkerViews.entrySet()) {
            LatLng position = entry.getKey().getPosition();
            View view = entry.getValue();
            int x = (int) Math.round(width / 2.0 + (position.longitude - centerLongitude) * scale);
            int y = (int) Math.round(height / 2.0 - (position.latitude - centerLatitude) * scale);
            view.layout(x - view.getMeasuredWidth() / 2, y - view.getMeasuredHeight(),
                    x - view.getMeasuredWidth() / 2 + view.getMeasuredWidth(), y);
        }
        if (mShownWindow != null) {
            View markerView = mMarkerViews.get(mShownMarker);
            int x = (markerView.getLeft() + markerView.getRight()) / 2;
            int left = x - mShownWindow.getMeasuredWidth() / 2;
            mShownWindow.layout(left, markerView.getTop() - mShownWindow.getMeasuredHeight(),
                    left + mShownWindow.getMeasuredWidth(), markerView.getTop());
        }
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
