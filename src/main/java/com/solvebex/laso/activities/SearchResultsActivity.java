/*
 * Shows the results of a salon or stylist search as a list or a map, with optional re-sorting.
 * onCreate reads the search criteria from the Intent extras, and getListSearch runs one of three
 * network queries chosen by mType. Each response replaces mOriginalData, and updateResults copies
 * it into mData, sorts it by mSortType and hands it to whichever result fragments exist. Choosing
 * distance sorting starts a permission and location flow: fixes are saved to mPrefs, and
 * setMyLocation writes a distance into each salon and then re-sorts. Dialog positive clicks are
 * routed by fragment tag, and onStop halts both location updates and the delayed cleanDistance
 * runs.
 */
package com.solvebex.laso.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.ResultsMapFragment;
import com.solvebex.laso.fragments.ResultsSalonListFragment;
import com.solvebex.laso.fragments.ResultsStylistListFragment;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.fragments.dialogs.PickDialogFragment;
import com.solvebex.laso.models.Area;
import com.solvebex.laso.models.City;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

/**
 * The activity itself listens to the list/map radio group, to pull-to-refresh and to action
 * dialogs; gotoSalon is public so other classes can open a salon with this search's extras passed
 * on.
 */
public class SearchResultsActivity extends BaseMenuActivity implements RadioGroup.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, ActionDialogFragment.ActionDialogListener {

    /**
     * Intent extra keys read in onCreate: area, city, service, category and date arrive as
     * Serializable, type as an int and name as a String; gotoSalon forwards every extra to the
     * details screen.
     */
    public static final String EXTRA_AREA = "area";
    public static final String EXTRA_CITY = "city";
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_SERVICE_CATEGORY = "service_category";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_NAME = "name";

    /**
     * Delay in milliseconds (30 * 1000 = 30000) between runs of cleanDistance; it is posted on the
     * main-looper handler below, so each run happens on the UI thread.
     */
    private final int CLEAN_DISTANCE_TIME = 30 * 1000; // 30 seconds
    private final Handler cleanDistanceHandler = new Handler(Looper.getMainLooper());

    /**
     * Id given to the sort PickDialogFragment; onDialogDismiss compares against it to tell the
     * sort choice apart from dialogs handled by the base class.
     */
    private static final int DIALOG_SORT = 1;
    private static final String DIALOG_TAG_SORT = "sort";

    /**
     * Sort modes. onDialogDismiss stores the picked item index directly as mSortType, so these
     * values follow the item order of R.array.sort_items, 0 through 3.
     */
    private static final int SORT_DEFAULT = 0;
    private static final int SORT_DISTANCE = 1;
    private static final int SORT_NR_COMMENTS = 2;
    private static final int SORT_RATING = 3;

    /**
     * mOriginalData holds the items in the order the server returned them; mData is the sorted
     * copy shown by the fragments and is rebuilt from it on each updateResults call. Both hold
     * Salon or Stylist objects depending on mType.
     */
    private List<Object> mData;
    private List<Object> mOriginalData;

    /**
     * One of the SearchActivity TYPE_ constants; it picks the request in getListSearch, the list
     * fragment in onCheckedChanged and the analytics event names.
     */
    private int mType;
    private ServiceCategory mServiceCategory;
    private Area mArea;
    private City mCity;
    private Date mDate;
    private String mName;

    /**
     * Each fragment is created lazily in onCheckedChanged and kept for reuse; each stays null
     * until first shown, so updateResults and onRefresh check it before use.
     */
    private ResultsSalonListFragment mListFragment;
    private ResultsMapFragment mMapFragment;
    private ResultsStylistListFragment mStylistListFragment;
    /**
     * Shared by onResume, trySetMyLocation and onDialogDismiss; updates go to locationCallback and
     * are removed in onStop.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Holds this activity so anonymous listeners, where this means the listener, can still pass it
     * to permission and location checks.
     */
    private Context mContext;
    /**
     * Starts at SORT_DEFAULT, so results keep server order until the user picks a sort.
     */
    private int mSortType = SORT_DEFAULT;

    /**
     * Polling loop: it reschedules itself every CLEAN_DISTANCE_TIME while doCleanDistance returns
     * false, and ends once that returns true after distances are recomputed. It is started from
     * onDialogDismiss for non-distance sorts and cancelled there for distance sort and in onStop.
     */
    private final Runnable cleanDistance = new Runnable() {
        @Override
        public void run() {
            boolean stop = doCleanDistance();
            if (!stop) {
                cleanDistanceHandler.postDelayed(cleanDistance, CLEAN_DISTANCE_TIME);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        mData = new ArrayList<>();
        mOriginalData = new ArrayList<>();
        mContext = this;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Live updates request high accuracy every 10000 ms, but accept fixes as often as every
        // 5000 ms when they are available sooner.
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Intent intent = getIntent();
        // Any extra may be missing, in which case the field is null; the header labels and most
        // query parameters below fall back when a field is null.
        mArea = (Area) intent.getSerializableExtra(EXTRA_AREA);
        mCity = (City) intent.getSerializableExtra(EXTRA_CITY);
        Service service = (Service) intent.getSerializableExtra(EXTRA_SERVICE);
        mServiceCategory = (ServiceCategory) intent.getSerializableExtra(EXTRA_SERVICE_CATEGORY);
        mDate = (Date) intent.getSerializableExtra(EXTRA_DATE);
        // Defaults to TYPE_NAME when the type extra is absent.
        mType = intent.getIntExtra(EXTRA_TYPE, SearchActivity.TYPE_NAME);
        mName = intent.getStringExtra(EXTRA_NAME);

        // The listener is set before check so that, when check changes the selection,
        // onCheckedChanged runs and places the list fragment in the container.
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(this);
        radioGroup.check(R.id.radio_list);

        TextView location = findViewById(R.id.location);
        TextView tv_service = findViewById(R.id.service);
        // Header labels show the area name, and the service name or else the category name; a
        // label with nothing to show is hidden.
        if (mArea != null) {
            location.setText(mArea.getName());
        } else {
            location.setText(null);
            location.setVisibility(View.GONE);
        }

        if (service != null) {
            tv_service.setText(service.getName());
        } else if (mServiceCategory != null) {
            tv_service.setText(mServiceCategory.getName());
        } else {
            tv_service.setText(null);
            tv_service.setVisibility(View.GONE);
        }

        // Starts the first request; its answer arrives later through the Volley listeners, so
        // mData is still empty at this point.
        getListSearch();
        // Each search type logs its own page-view event; any other value logs nothing.
        switch (mType) {
            case SearchActivity.TYPE_SERVICE:
                Analytics.logEvent("page_salons_by_service", null);
                break;
            case SearchActivity.TYPE_NAME:
                Analytics.logEvent("page_salons_by_name", null);
                break;
            case SearchActivity.TYPE_STYLIST:
                Analytics.logEvent("page_stylists_by_name", null);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads whenever no results are held, for example after a failed or empty request.
        if (mData == null || mData.isEmpty()) {
            getListSearch();
        }
        // Distance sort needs a live position. Without fine or coarse permission, checkPermission
        // starts the request flow; otherwise updates resume, since onStop removed them.
        if (mSortType == SORT_DISTANCE) {
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                checkPermission();
            } else {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                        Looper.getMainLooper());
            }
        } else {
            // For the other sorts doCleanDistance runs once; its result is ignored, so the polling
            // loop is not restarted here.
            doCleanDistance();
        }
    }

    @Override
    protected void onStop() {
        // Stops location updates and any pending cleanDistance run while the activity is not
        // visible; onResume brings updates back only for distance sort.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        cleanDistanceHandler.removeCallbacks(cleanDistance);
        super.onStop();
    }

    @Override
    protected boolean shouldShowDrawerIcon() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.results, menu);
        return true;
    }

    @Override
    public void onRefresh() {
        if (mStylistListFragment != null) {
            mStylistListFragment.pullToRefresh.setRefreshing(false);
        }
        if (mListFragment != null) {
            mListFragment.pullToRefresh.setRefreshing(false);
        }
        getListSearch();
    }

    /**
     * Returns true only after recomputing distances, which ends the cleanDistance loop. A saved
     * fix no older than two minutes returns false and the loop keeps waiting: a fix taken 90 s ago
     * is kept, while one taken 150 s ago leads to setMyLocation. With no fresh fix and no list
     * fragment (map only), it also returns false.
     */
    private boolean doCleanDistance() {
        boolean stop = false;
        Location savedLocation = mPrefs.getLocation();
        // getTimeInMillis is epoch milliseconds whatever the zone, so it compares directly with
        // Location.getTime.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.MINUTE, -2);
        if (savedLocation != null && savedLocation.getTime() >= calendar.getTimeInMillis()) {
            stop = false;
        } else if (mListFragment != null || mStylistListFragment != null) {
            setMyLocation();
            stop = true;
        }
        return stop;
    }

    private void getListSearch() {
        // Shared by all three requests. Only errors that carry an HTTP response are reported: 401
        // goes to treat401Code and other codes go to showConnectionError. Errors with no response
        // only close the loading dialog.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        treat401Code();
                    } else {
                        showConnectionError();
                    }
                }
            }
        };
        // The loading dialog opened here is closed first thing in each listener.
        showLoadingDialog();
        switch (mType) {
            case SearchActivity.TYPE_SERVICE:
                // Service searches take their coordinates from mArea; a missing category or city
                // id is sent as 0.
                Connection.findSalonsByService(getApplicationContext(), mArea.getLatitude(), mArea.getLongitude(),
                        mServiceCategory != null ? mServiceCategory.getId() : 0,
                        mCity != null ? mCity.getId() : 0,
                        mDate, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                dismissLoadingDialog();
                                try {
                                    // The whole array is parsed before mOriginalData is touched,
                                    // so a bad item leaves the previous results in place and only
                                    // shows a connection error.
                                    List<Salon> list = new ArrayList<>();
                                    for (int i = 0; i < response.length(); i++) {
                                        list.add(Salon.parseSalonSummary(response.getJSONObject(i)));
                                    }
                                    // The list is replaced rather than appended to, so a refresh
                                    // does not duplicate entries; updateResults then re-sorts and
                                    // pushes the new data.
                                    mOriginalData.clear();
                                    mOriginalData.addAll(list);
                                    updateResults();
                                    // An empty result opens a dialog tagged noResultOnDialog,
                                    // whose positive button closes this screen.
                                    if (list.isEmpty()) {
                                        showPopUpDialog("noResultOnDialog", getString(R.string.error_no_results));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showConnectionError();
                                }
                            }
                        }, errorListener);

                break;
            case SearchActivity.TYPE_NAME:
                // Name searches send 0 coordinates when no area was chosen, and they pass mName
                // along with the category and city ids.
                Connection.findSalonsByName(getApplicationContext(), mArea != null ? mArea.getLatitude() : 0,
                        mArea != null ? mArea.getLongitude() : 0,
                        mServiceCategory != null ? mServiceCategory.getId() : 0,
                        mCity != null ? mCity.getId() : 0,
                        mName, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                dismissLoadingDialog();
                                try {
                                    List<Salon> list = new ArrayList<>();
                                    for (int i = 0; i < response.length(); i++) {
                                        // Name results use a different parser from service
                                        // results; otherwise the handling matches the service
                                        // branch.
                                        list.add(Salon.parseSalonSummaryByName(response.getJSONObject(i)));
                                    }
                                    mOriginalData.clear();
                                    mOriginalData.addAll(list);
                                    updateResults();
                                    if (list.isEmpty()) {
                                        showPopUpDialog("noResultOnDialog", getString(R.string.error_no_results));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showConnectionError();
                                }
                            }
                        }, errorListener);
                break;
            case SearchActivity.TYPE_STYLIST:
                // Stylist searches take the same parameters as name searches but build Stylist
                // objects, which only the stylist list fragment shows as a list.
                Connection.findStylistsByName(getApplicationContext(), mArea != null ? mArea.getLatitude() : 0,
                        mArea != null ? mArea.getLongitude() : 0,
                        mServiceCategory != null ? mServiceCategory.getId() : 0,
                        mCity != null ? mCity.getId() : 0,
                        mName, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                dismissLoadingDialog();
                                try {
                                    List<Stylist> list = new ArrayList<>();
                                    for (int i = 0; i < response.length(); i++) {
                                        list.add(new Stylist(response.getJSONObject(i)));
                                    }
                                    mOriginalData.clear();
                                    mOriginalData.addAll(list);
                                    updateResults();
                                    if (list.isEmpty()) {
                                        showPopUpDialog("noResultOnDialog", getString(R.string.error_no_results));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showConnectionError();
                                }
                            }
                        }, errorListener);
                break;
        }
    }

    /**
     * mData is rebuilt from mOriginalData on every call, so sorts never stack and SORT_DEFAULT
     * restores the server order. Collections.sort is stable, so items with equal keys also keep
     * server order.
     */
    private void updateResults() {
        mData.clear();
        mData.addAll(mOriginalData);
        switch (mSortType) {
            case SORT_DISTANCE:
                Collections.sort(mData, new DistanceComparator());
                break;
            case SORT_NR_COMMENTS:
                Collections.sort(mData, new CommentsComparator());
                break;
            case SORT_RATING:
                Collections.sort(mData, new RatingComparator());
                break;
        }

        // Only fragments already created get the data here; a fragment created later receives
        // mData in onCheckedChanged.
        if (mMapFragment != null) {
            mMapFragment.setData(mData);
        }
        if (mListFragment != null) {
            mListFragment.setData(mData, mType);
        }
        if (mStylistListFragment != null) {
            mStylistListFragment.setData(mData);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each fragment is created once and handed mData before it is attached; later switches
        // reuse the same instance.
        Fragment f = null;
        if (checkedId == R.id.radio_list) {
            // Service and name searches both list salons, while stylist searches use their own
            // list fragment; the map fragment serves all three types.
            switch (mType) {
                case SearchActivity.TYPE_SERVICE:
                case SearchActivity.TYPE_NAME:
                    if (mListFragment == null) {
                        mListFragment = new ResultsSalonListFragment();
                        mListFragment.setData(mData, mType);
                    }
                    f = mListFragment;
                    break;
                case SearchActivity.TYPE_STYLIST:
                    if (mStylistListFragment == null) {
                        mStylistListFragment = new ResultsStylistListFragment();
                        mStylistListFragment.setData(mData);
                    }
                    f = mStylistListFragment;
                    break;
            }
        } else if (checkedId == R.id.radio_map) {
            if (mMapFragment == null) {
                mMapFragment = new ResultsMapFragment();
                mMapFragment.setData(mData);
            }
            f = mMapFragment;
            // Each switch to the map logs an event for the current search type.
            switch (mType) {
                case SearchActivity.TYPE_SERVICE:
                    Analytics.logEvent("salons_by_service_map", null);
                    break;
                case SearchActivity.TYPE_NAME:
                    Analytics.logEvent("salons_by_name_map", null);
                    break;
                case SearchActivity.TYPE_STYLIST:
                    Analytics.logEvent("stylists_by_name_map", null);
                    break;
            }
        }
        // f stays null for an unknown radio id or search type. commitAllowingStateLoss lets the
        // swap go through even after state was saved, at the cost that the swap may be lost if the
        // activity is recreated.
        if (f != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, f);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Opens the salon details by id and copies every extra of this screen's Intent onto the new
     * one, so the details screen gets the same search criteria.
     */
    public void gotoSalon(Salon salon) {
        Intent intent = new Intent(SearchResultsActivity.this, SalonDetailsActivity.class);
        intent.putExtra("salon_id", salon.getId());
        Intent data = getIntent();
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_results_sort) {
            // An existing sort dialog is looked up by tag first, so a second tap reuses it instead
            // of adding another copy.
            PickDialogFragment sortDialog = (PickDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_SORT);
            if (sortDialog == null) {
                sortDialog = PickDialogFragment.newInstance(DIALOG_SORT, R.string.sort, R.array.sort_items);
            }
            if (!sortDialog.isShowing()) {
                sortDialog.show(getSupportFragmentManager(), DIALOG_TAG_SORT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDialogDismiss(int dialog, int which) {
        if (dialog == DIALOG_SORT) {
            // which is the picked item index and is kept as the sort mode.
            mSortType = which;
            // Distance sort cancels the polling loop and starts the permission and location flow.
            // Any other sort stops live updates and schedules the first cleanDistance run 30 s
            // later.
            if (mSortType == SORT_DISTANCE) {
                if (cleanDistanceHandler != null) {
                    cleanDistanceHandler.removeCallbacks(cleanDistance);
                }
                checkPermission();
            } else {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                cleanDistanceHandler.postDelayed(cleanDistance, CLEAN_DISTANCE_TIME);
            }
            // Re-sorts at once with the distances already stored; a later fix re-sorts again
            // through setMyLocation.
            updateResults();
            String event = null;
            switch (mType) {
                case SearchActivity.TYPE_SERVICE:
                    event = "salons_by_service_sort";
                    break;
                case SearchActivity.TYPE_NAME:
                    event = "salons_by_name_sort";
                    break;
                case SearchActivity.TYPE_STYLIST:
                    event = "stylists_by_name_sort";
                    break;
            }

            // The param by carries a label for the chosen sort; SORT_DEFAULT and any unknown value
            // log Implicit.
            Map<String, String> params = new HashMap<>();
            String sortType = "Implicit";
            switch (mSortType) {
                case SORT_DISTANCE:
                    sortType = "Distanta";
                    break;
                case SORT_RATING:
                    sortType = "Rating";
                    break;
                case SORT_NR_COMMENTS:
                    sortType = "Numar comentarii";
                    break;
            }
            params.put("by", sortType);
            Analytics.logEvent(event, params);
        } else {
            // Other dialog ids are handled by the base class.
            super.onDialogDismiss(dialog, which);
        }
    }

    /**
     * Writes a distance into each Salon, or into the salon of each Stylist, in mOriginalData, then
     * re-sorts. When mPrefs holds no location, each distance is set to 0. mData holds the same
     * objects, so the new values appear once updateResults runs. An empty or null list does
     * nothing, not even a refresh.
     */
    private void setMyLocation() {
        if (mOriginalData != null && !mOriginalData.isEmpty()) {
            Location savedLocation = mPrefs.getLocation();
            Salon salon;
            for (int i = 0; i < mOriginalData.size(); i++) {
                Object obj = mOriginalData.get(i);
                salon = null;
                if (obj instanceof Salon) {
                    salon = (Salon) obj;
                } else if (obj instanceof Stylist) {
                    // A stylist's distance is its salon's distance; a stylist with no salon is
                    // skipped.
                    salon = ((Stylist) obj).getSalon();
                }
                if (salon != null) {
                    if (savedLocation != null) {
                        salon.setDistance(Salon.calculateDistance(salon.getLatitude(), salon.getLongitude()));
                    } else {
                        salon.setDistance(0d);
                    }
                }
            }
            updateResults();
        }
    }

    /**
     * Tries the last known fix first. A usable fix is saved when newer than the stored one,
     * distances are recomputed and live updates begin. Without a fix but with permission, it asks
     * the user to turn on location if it is off and still starts updates so a fix can arrive
     * later. Without permission it goes back to checkPermission.
     */
    private void trySetMyLocation() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            checkPermission();
        } else {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A null fix, or one at exactly 0,0, counts as no fix.
                            if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                                Location savedLocation = mPrefs.getLocation();
                                if (savedLocation == null || savedLocation.getTime() < location.getTime()) {
                                    mPrefs.setLocation(location);
                                }
                                setMyLocation();
                                // The distance sort then follows live updates, as onResume asks.
                                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                                        Looper.getMainLooper());
                            } else {
                                // True when either fine or coarse permission is held; the double
                                // negation reuses the same check found elsewhere.
                                if (!((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                        && (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                                    if (Utils.isLocationDisabled(mContext)) {
                                        // This dialog is tagged RequestLocalisationOnDialog; its
                                        // positive button opens the system location settings in
                                        // onDialogPositiveClick.
                                        ActionDialogFragment dialogFragment = new ActionDialogFragment();
                                        Bundle args = new Bundle();
                                        args.putString("message", getResources().getString(R.string.pentru_obtinerea_locatiei_trebuie_pornita_localizarea));
                                        args.putString("buttonPositiveText", getResources().getString(R.string.settings));
                                        args.putString("buttonNeutralText", getResources().getString(R.string.close));
                                        args.putBoolean("cancelable", true);
                                        args.putBoolean("buttonWithBorder", false);
                                        dialogFragment.setArguments(args);
                                        dialogFragment.show(getSupportFragmentManager(), "RequestLocalisationOnDialog");
                                    }
                                    fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                                            Looper.getMainLooper());
                                } else {
                                    checkPermission();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Receives live updates. Each non-zero fix newer than the location stored before this batch is
     * saved, so with several fixes the last qualifying one stays stored. Distances are then
     * recomputed whenever any location is stored, even an older one.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            Location savedLocation = mPrefs.getLocation();
            for (Location location : locationResult.getLocations()) {
                if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                    if (savedLocation == null || savedLocation.getTime() < location.getTime()) {
                        mPrefs.setLocation(location);
                    }
                }
            }
            if (mPrefs.getLocation() != null) {
                setMyLocation();
            }
        }
    };

    /**
     * Shown after a denial. When no rationale is due for either permission, the dialog tagged
     * RequestPermissionRationaleDialog leads to the app's settings page, as the system prompt may
     * no longer appear. Otherwise the dialog tagged RequestPermissionDialog asks again through the
     * launcher.
     */
    private void showRequestPermissionsUI() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            // The message names both permissions joined by a slash, with the explanation on a new
            // line.
            String message = getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_) + " " +
                    Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION +
                    System.getProperty("line.separator") + getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale);
            args.putString("message", message);
            args.putString("buttonPositiveText", getResources().getString(R.string.settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.close));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "RequestPermissionRationaleDialog");
        } else {
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            String message = getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale) +
                    ": " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION;
            args.putString("message", message);
            args.putString("buttonPositiveText", getResources().getString(R.string.settings));
            args.putString("buttonNeutralText", getResources().getString(R.string.close));
            args.putBoolean("cancelable", true);
            args.putBoolean("buttonWithBorder", false);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "RequestPermissionDialog");
        }
    }

    /**
     * Registered as a field initializer, which runs before the activity starts, as
     * registerForActivityResult requires. Granting either permission is enough to go on to
     * trySetMyLocation; a denial of both, or an empty result, shows the explanation dialogs.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    if (result == null || result.isEmpty() || !result.containsValue(true)) {
                        showRequestPermissionsUI();
                    } else {
                        trySetMyLocation();
                    }
                }
            });

    /**
     * Entry to the location flow. With neither permission held, it explains first when a rationale
     * is due for both, and otherwise asks the system directly. With either permission held, it
     * goes straight to trySetMyLocation.
     */
    private void checkPermission() {
        if ((ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showRequestPermissionsUI();
            } else {
                // The registered ActivityResultCallback gets the result of this request.
                requestPermissionLauncher.launch(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        } else {
            trySetMyLocation();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Routes by the tag each dialog was shown with; untagged dialogs and unknown tags are
        // ignored.
        String dialogTag = dialog.getTag();
        if (dialogTag != null) {
            switch (dialogTag) {
                // No results and connection errors both end this screen.
                case "noResultOnDialog":
                case "connectionErrorOnDialog":
                    finish();
                    break;
                case "RequestLocalisationOnDialog": {
                    // asking user to activate localisation
                    Intent startLocalisation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(startLocalisation);

                    break;
                }
                case "RequestPermissionRationaleDialog": {
                    Intent intent = new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The settings page opens in a new task and is kept out of history and
                    // recents, so coming back leaves it behind.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    break;
                }
                // Asks the system again after the explanation dialog.
                case "RequestPermissionDialog":
                    requestPermissionLauncher.launch(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                    break;
            }
        }
    }
}
