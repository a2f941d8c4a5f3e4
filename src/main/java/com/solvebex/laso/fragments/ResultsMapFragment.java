/*
 * Shows search results as salon markers on a Google map, frames the camera around them, and lets
 * the user get directions, open a salon, or centre on their own position. The child map fragment
 * is attached in onCreateView, and its async ready callback runs setUpMap, which draws the list
 * last given to setData; before that, setData only stores the list. mMarkersMap ties each marker
 * to its salon and is read by the info-window adapter, the navigate button and info-window clicks.
 * The my-location button runs a permission chain (checkPermission, the system request launcher,
 * and dialogs whose answers come back as fragment results), then fills mLocation from the last
 * known fix or from live updates, and adjustBounds adds that fix to the camera bounds.
 */
package com.solvebex.laso.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.SearchResultsActivity;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ResultsMapFragment extends Fragment implements
        GoogleMap.OnInfoWindowClickListener,
        View.OnClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        OnMapReadyCallback,
        FragmentResultListener {
    /**
     * Tag for the map in the child fragment manager, so a restored map fragment is found again
     * instead of a second one being added.
     */
    private static final String MAP_FRAGMENT_TAG = "map";

    /**
     * Rebuilt on every setData; a marker that is not a key here (for example one from an earlier
     * list) has no salon, and callers skip it.
     */
    private Map<Marker, Salon> mMarkersMap;
    /**
     * The marker last tapped, or the only marker when the data holds a single item; navigate reads
     * it and a map click clears it.
     */
    private Marker mSelectedMarker;
    /**
     * Holds Salon or Stylist items; kept so setUpMap can draw it once the map arrives.
     */
    private List<?> mData;
    private GoogleMap mMap;
    private Salon mSalon;
    private Context mContext;

    private SupportMapFragment mMapFragment;

    /**
     * Newest usable fix; a new fix replaces it only when its time is later.
     */
    private Location mLocation;
    private FusedLocationProviderClient fusedLocationClient;

    private DisplayImageOptions mSalonImageOptions;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMarkersMap = new HashMap<>();

        mContext = requireContext();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        // An empty URI or a failed download both show the salon placeholder, and
        // resetViewBeforeLoading clears the shared icon view before each load.
        mSalonImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(mContext, R.drawable.placeholder_salon))
                .showImageOnFail(ContextCompat.getDrawable(mContext, R.drawable.placeholder_salon))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true).cacheInMemory(true)
                .build();
        imageLoader = ImageLoader.getInstance();


        // One listener serves all three dialog keys, and onFragmentResult tells them apart by key;
        // with this fragment as lifecycle owner, results are delivered only while it is started.
        getParentFragmentManager().setFragmentResultListener("RequestPermissionRationaleDialog", this, this);
        getParentFragmentManager().setFragmentResultListener("RequestPermissionDialog", this, this);
        getParentFragmentManager().setFragmentResultListener("RequestLocalisationOnDialog", this, this);

        // Lets onCreateOptionsMenu hide the sort item while the map is shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results_map, container, false);

        view.findViewById(R.id.navigate).setOnClickListener(this);
        view.findViewById(R.id.my_location).setOnClickListener(this);

        // Reuses a map fragment restored by the child manager and creates one only when none
        // exists; the replace below then places it in R.id.map under the tag.
        if (mMapFragment == null)
            mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mMapFragment == null)
            mMapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mMapFragment, MAP_FRAGMENT_TAG);
        fragmentTransaction.commitAllowingStateLoss();

        // Requests the map asynchronously; onMapReady stores it and runs setUpMap.
        setUpMapIfNeeded();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Dropping both references makes setUpMapIfNeeded ask for a new map when the view is next
        // created. Location updates stop with the map, so a fix that comes later finds no map to
        // move; the my-location button asks again.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        mMapFragment = null;
        mMap = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuItem sortItem = menu.findItem(R.id.menu_results_sort);
        if (sortItem != null)
            sortItem.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setUpMapIfNeeded() {
        // Requests only when no map is held, so onResume does not rerun setup while the map lives;
        // onDestroyView nulls mMap, so a new view makes a fresh request.
        if (mMap == null) {
            mMapFragment.getMapAsync(this);
        }
    }

    private void setUpMap() {
        // Draws markers for any data that arrived before the map was ready.
        setData(mData);

        // The location layer is turned on only with a permission, and any exception from enabling
        // it is swallowed so the rest of the setup still runs.
        if (checkPermission()) {
            try {
                mMap.setMyLocationEnabled(true);
            } catch (Exception ignored) {
            }
        }
        mMap.setBuildingsEnabled(true);
        mMap.setIndoorEnabled(true);
        UiSettings uiSettings = mMap.getUiSettings();
        // The built-in location button and zoom controls are off; the layout's own my-location
        // button drives locating.
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);

        // After setData, this is set only for single-item data, and adjustBounds showed its window
        // before the custom adapter was installed, so hiding and showing again renders it with
        // that adapter.
        if (mSelectedMarker != null) {
            mSelectedMarker.hideInfoWindow();
            mSelectedMarker.showInfoWindow();
        }
    }

    private boolean checkPermission() {
        // Either permission is enough: fine or coarse alone returns true.
        return ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpMapIfNeeded();
    }

    /**
     * Before the map is ready, this only stores the list and setUpMap draws it later.
     */
    public void setData(List<?> data) {
        mData = data;

        if (mMap == null)
            return;
        // Markers, mapping and selection are cleared together, so no old marker keeps a salon or
        // stays selected.
        mMap.clear();
        mMarkersMap.clear();
        mSelectedMarker = null;

        if (mData != null) {
            // Records salons already placed, so a salon shared by several stylists gets one
            // marker; this uses Salon's equals and hashCode.
            Set<Salon> salons = new HashSet<>();
            for (Object object : mData) {
                Salon salon = null;
                if (object instanceof Salon) {
                    salon = (Salon) object;
                    // Each Salon item overwrites mSalon and logs a page_map event, so a list of
                    // three salons logs three events and leaves the third in mSalon.
                    mSalon = salon;
                    Map<String, String> eventProps = new HashMap<>();
                    eventProps.put("salon", mSalon.getName());
                    Analytics.logEvent("page_map", eventProps);
                } else if (object instanceof Stylist) {
                    salon = ((Stylist) object).getSalon();
                }
                if (salon != null) {
                    // Only coordinates of exactly 0,0 are skipped as missing; a salon at 0, 25.3
                    // still gets a marker.
                    if (!salons.contains(salon) && (salon.getLatitude() != 0d || salon.getLongitude() != 0d)) {
                        salons.add(salon);
                        LatLng latLng = new LatLng(salon.getLatitude(), salon.getLongitude());

                        Marker marker = mMap.addMarker(new MarkerOptions()
                                .title(salon.getName())
                                .snippet(salon.getAddress())
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                        );
                        mMarkersMap.put(marker, salon);
                    }
                }
            }
        }
        // false keeps the user's fix out, so only the markers frame the camera.
        adjustBounds(false);
    }

    @SuppressLint("PrivateResource")
    private void adjustBounds(boolean adjustLastLocation) {
        LatLngBounds.Builder locationWithBuilder = LatLngBounds.builder();
        boolean valid = false;

        Location lastLocation = null;
        // The fix counts only while the map's location layer is on.
        if (mMap.isMyLocationEnabled())
            lastLocation = mLocation;

        if (adjustLastLocation && lastLocation != null) {
            locationWithBuilder.include(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            valid = true;
        }

        if (mData != null) {
            for (Marker k : mMarkersMap.keySet()) {
                locationWithBuilder.include(k.getPosition());
                valid = true;
            }
        }

        // build() throws when no point was included, so valid records whether any was added; with
        // none, the camera does not move.
        LatLngBounds bounds = (valid) ? locationWithBuilder.build() : null;

        CameraUpdate cameraUpdate = null;
        if (bounds != null) {
            // A single point, or several at one spot, make a zero-size box, so the camera zooms to
            // 17 on that point; otherwise it fits the box with the marker margin as padding.
            if (!bounds.northeast.equals(bounds.southwest))
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, getResources().getDimensionPixelOffset(R.dimen.details_map_marker_margin));
            else
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 17f);
        }
        updateCamera(cameraUpdate);

        // With one result, its window opens and it becomes the selection, so navigate works
        // without a tap; the empty check covers an item that had no coordinates.
        if (mData != null && mData.size() == 1 && !mMarkersMap.isEmpty()) {
            Marker marker = mMarkersMap.keySet().iterator().next();
            marker.showInfoWindow();
            mSelectedMarker = marker;
        }
    }

    private void updateCamera(final CameraUpdate cameraUpdate) {
        if (cameraUpdate == null)
            return;

        final View mapView;
        // Fitting bounds needs a sized map view; before the first layout its width is 0, so the
        // move waits for the next global layout, and the listener removes itself so it fires once.
        // If the view is null, nothing moves.
        if ((mapView = mMapFragment.getView()) != null) {
            if (mapView.getWidth() != 0)
                mMap.moveCamera(cameraUpdate);
            else {
                if (mapView.getViewTreeObserver().isAlive()) {
                    mapView.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    mMap.moveCamera(cameraUpdate);
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The navigate event is logged before the map and selection checks, so it is logged even
        // when nothing opens.
        if (v.getId() == R.id.navigate) {
            if (mSalon != null) {
                Map<String, String> eventProps = new HashMap<>();
                eventProps.put("salon", mSalon.getName());
                Analytics.logEvent("map_navigate", eventProps);
            }

            if (mMap == null)
                return;
            if (mSelectedMarker == null) {
                Toast.makeText(getActivity(), R.string.no_marker_selected, Toast.LENGTH_SHORT).show();
                return;
            }
            Salon salon = mMarkersMap.get(mSelectedMarker);
            if (salon == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Locale.ENGLISH keeps a decimal point in the URL whatever the device locale; with %f,
            // 44.43 and 26.1 give daddr=44.430000,26.100000.
            intent.setData(Uri.parse(String.format(Locale.ENGLISH, "https://maps.google.com/maps?daddr=%1$f,%2$f",
                    salon.getLatitude(), salon.getLongitude())));
            // The chooser starts only when some app can handle the URL, so startActivity is not
            // called with nothing to resolve it.
            if (requireContext().getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(Intent.createChooser(intent, null));
            }
            return;
        }
        if (v.getId() == R.id.my_location) {
            Analytics.logEvent("map_my_location", null);

            if (mMap == null)
                return;
            myLocationClick();
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A salon opens only under SearchResultsActivity; under any other host, tapping the window
        // does nothing.
        if (getActivity() instanceof SearchResultsActivity) {
            Salon salon = mMarkersMap.get(marker);
            if (salon != null) {
                ((SearchResultsActivity) getActivity()).gotoSalon(salon);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (mMap != null) {
            setUpMap();
        }
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // getInt gives 0 when the key is absent, so only an answer of 1 acts, and any other answer
        // is ignored.
        int answer = result.getInt("answer");

        if (answer == 1) {
            switch (requestKey) {
                // This dialog comes after a denial while a rationale is still due, so an answer of
                // 1 shows the system prompt again.
                case "RequestPermissionDialog":
                    requestPermissionLauncher.launch(PERMISSIONS_MAPS);
                    break;
                // This dialog comes when the system will not prompt again, so an answer of 1 opens
                // the app's details page in Settings, where the permission can be granted by hand.
                case "RequestPermissionRationaleDialog":
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                    break;
                // Live updates are started before the location settings screen opens, so once
                // location is switched on, locationCallback can take the first fix and frame the
                // map.
                case "RequestLocalisationOnDialog":
                    if (checkPermission()) {
                        LocationRequest locationRequest = LocationRequest.create();
                        // Updates every second, or every 500 ms at the fastest, at high accuracy;
                        // locationCallback stops them after the first usable fix.
                        locationRequest.setInterval(1000);
                        locationRequest.setFastestInterval(500);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                    }
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Tapping empty map clears the selection, so navigate then reports that no marker is
        // selected.
        mSelectedMarker = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        mSelectedMarker = marker;
        // Returning false keeps the map's default handling, which opens the marker's info window.
        return false;
    }

    /**
     * Call operation every time we update mLocation
     */
    private void setMyLocation() {
        if (mLocation != null) {
            adjustBounds(true);
        } else {
            Toast.makeText(getActivity(), R.string.error_location, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the newest received location and stops the updates once one is known
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null)
                return;
            for (Location location : locationResult.getLocations()) {
                // Uses the same 0,0 rule as salons, and across the batch keeps the fix with the
                // latest time.
                if (location != null && (location.getLatitude() != 0d || location.getLongitude() != 0d)) {
                    if (mLocation == null || mLocation.getTime() < location.getTime())
                        mLocation = location;
                }
            }
            if (mLocation != null) {
                // Updates stop after the first usable fix, so each request frames the map once.
                fusedLocationClient.removeLocationUpdates(this);
                setMyLocation();
            }
        }
    };

    @SuppressLint("MissingPermission")
    private void trySetMyLocation() {
        // Without a permission this hands back to myLocationClick, which asks for one.
        if (!checkPermission()) {
            myLocationClick();
            return;
        }
        mMap.setMyLocationEnabled(true);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // With location services off no fix can come, so a dialog offers the settings, and its
            // answer returns under RequestLocalisationOnDialog.
            if (Utils.isLocationDisabled(mContext)) {
                ActionDialogFragment dialogFragment = new ActionDialogFragment();
                Bundle args = new Bundle();
                args.putString("message",
                        getResources().getString(R.string.pentru_obtinerea_locatiei_trebuie_pornita_localizarea));
                args.putString("buttonPositiveText", getResources().getString(R.string.settings));
                args.putString("buttonNeutralText", getResources().getString(R.string.close));
                args.putBoolean("cancelable", true);
                args.putBoolean("buttonWithBorder", false);
                args.putString("requestCode", "RequestLocalisationOnDialog");
                dialogFragment.setArguments(args);
                dialogFragment.show(activity.getSupportFragmentManager(), "RequestLocalisationOnDialog");
                return;
            }
            // The cached fix is tried first; a listener bound to the activity is removed when the
            // activity stops.
            fusedLocationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // A usable cached fix replaces mLocation only if newer, but the map is framed
                    // either way with whatever mLocation holds.
                    if (location != null && (location.getLatitude() != 0d || location.getLongitude() != 0d)) {
                        if (mLocation == null || mLocation.getTime() < location.getTime())
                            mLocation = location;
                        setMyLocation();
                    } else {
                        if (!checkPermission()) {
                            myLocationClick();
                            return;
                        }
                        // With no usable cached fix, live updates are requested, and
                        // locationCallback frames the map when one arrives.
                        LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setInterval(1000);
                        locationRequest.setFastestInterval(500);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                    }
                }
            });
        }
    }

    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> {
                // One granted permission is enough; granting coarse but denying fine still
                // proceeds.
                if (grantResults != null && !grantResults.isEmpty() && grantResults.containsValue(true)) {
                    trySetMyLocation();
                } else {
                    // A denial, or an empty result from a dismissed prompt, leads to the
                    // explanation dialogs.
                    showRequestPermissionsUI();
                }
            });

    private static final String[] PERMISSIONS_MAPS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private void showRequestPermissionsUI() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        // After a denial, neither rationale being due means the system will no longer prompt, so
        // the dialog can only send the user to the app settings.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_)
                    + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION + System.getProperty("line.separator")
                    + getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale));
            args.putString("buttonPositiveText", getResources().getString(R.string.settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.close));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            args.putString("requestCode", "RequestPermissionRationaleDialog");
            dialogFragment.setArguments(args);
            dialogFragment.show(activity.getSupportFragmentManager(), "RequestPermissionRationaleDialog");
        } else {
            // A rationale is still due, so this dialog's answer of 1 shows the system prompt
            // again.
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale)
                    + ": " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION);
            args.putString("buttonPositiveText", getResources().getString(R.string.settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.close));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            args.putString("requestCode", "RequestPermissionDialog");
            dialogFragment.setArguments(args);
            dialogFragment.show(activity.getSupportFragmentManager(), "RequestPermissionDialog");
        }
    }

    private void myLocationClick() {
        if (checkPermission()) {
            trySetMyLocation();
        } else {
            // The explanation is shown first only when both rationales are due; otherwise the
            // system prompt is shown at once, and its result decides the next step.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showRequestPermissionsUI();
            } else {
                requestPermissionLauncher.launch(PERMISSIONS_MAPS);
            }
        }
    }

    /**
     * Fills one shared view for whichever marker's window is open; getInfoWindow returning null
     * keeps the default frame, and getInfoContents supplies the inside.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mContents;

        private final TextView mTitleView;
        private final TextView mAddressView;
        private final ImageView mIconView;

        // Set when the info window is re-shown after the image finished loading, so the icon is kept
        private boolean mIsSecondPass;

        CustomInfoWindowAdapter() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // A spare LinearLayout supplies layout parameters while the inflated view stays
                // unattached, as the map hosts it itself.
                ViewGroup rootView = new LinearLayout(getActivity());
                mContents = activity.getLayoutInflater().inflate(R.layout.map_info_window, rootView, false);
                mTitleView = mContents.findViewById(R.id.title);
                mAddressView = mContents.findViewById(R.id.address);
                mIconView = mContents.findViewById(R.id.icon);
            } else {
                mContents = null;
                mTitleView = null;
                mAddressView = null;
                mIconView = null;
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(final Marker marker) {
            render(marker);
            return mContents;
        }

        /**
         * Title and address are set on every pass; on the pass after a load or a placeholder, the
         * icon is left as it is instead of being cleared and loaded again.
         */
        private void render(final Marker marker) {
            Salon salon = mMarkersMap.get(marker);
            if (salon != null) {
                mTitleView.setText(salon.getName());
                mAddressView.setText(salon.getAddress());
            }
            if (mIsSecondPass) {
                mIsSecondPass = false;
                return;
            }
            mIconView.setImageBitmap(null);
            if (salon == null) {
                return;
            }
            // A null, empty or literal "null" image URL shows the placeholder at once, with no
            // download.
            if (salon.getImage() == null || salon.getImage().isEmpty()
                    || salon.getImage().equalsIgnoreCase("null")) {
                mIconView.setImageResource(R.drawable.placeholder_salon);
                mIconView.setAdjustViewBounds(true);
                mIsSecondPass = true;
            } else {
                imageLoader.displayImage(salon.getImage(), mIconView, mSalonImageOptions,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                // The window shows the contents as they were when it opened, so
                                // after the image arrives it is hidden and shown again; the flag
                                // is set first so that re-render keeps the loaded bitmap. Nothing
                                // happens if the window has closed.
                                if (marker.isInfoWindowShown()) {
                                    mIsSecondPass = true;
                                    marker.hideInfoWindow();
                                    marker.showInfoWindow();
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                super.onLoadingFailed(imageUri, view, failReason);
                                // On failure the options have already put the placeholder in the
                                // view, and the window is redrawn the same way to show it.
                                if (marker.isInfoWindowShown()) {
                                    mIsSecondPass = true;
                                    marker.hideInfoWindow();
                                    marker.showInfoWindow();
                                }
                            }
                        });
            }
        }
    }
}
