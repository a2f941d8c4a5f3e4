/*
 * Lets the user pick an area of a city from a searchable list grouped by first letter, or pick the
 * device's current location, and hands the choice back to the caller as a "selection" extra with
 * RESULT_OK before finishing. The areas are loaded once into mAllData. Each edit of the search bar
 * schedules a delayed filter on a main-thread handler, and the filter passes the matching subset
 * to reloadData, which rebuilds the adapter groups and expands them. The "my location" header row
 * starts a chain: myLocationClick checks permissions and either requests them or shows a dialog.
 * trySetMyLocation then reads the last known fix or starts high-accuracy updates, and both paths
 * store the newest fix in preferences before setMyLocation returns it. Dialog buttons come back
 * through onDialogPositiveClick, keyed by the fragment tag each dialog was shown with.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solvebex.laso.R;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.models.Area;
import com.solvebex.laso.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AreasActivity extends ExpandableListActivity implements ExpandableListView.OnChildClickListener {

    /**
     * Created in onCreate and used both for the one-shot last-location read and for the continuous
     * updates delivered to locationCallback.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Registered in a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires. A denial routes to the explanatory dialog and a grant goes
     * straight to reading the location.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> result) {
                    // at least one of the location permissions is enough
                    boolean hasPermission = result != null && !result.isEmpty() && result.containsValue(true);
                    // A null or empty map counts as denied, the same as a map with only false
                    // values.
                    if (!hasPermission)
                        showRequestPermissionsUI();
                    else
                        trySetMyLocation();
                }
            });
    /**
     * Read as a long extra; when it is missing, 0 is passed to the database query.
     */
    public final static String EXTRA_CITY_ID = "city_id";
    /**
     * When true, an "any area" entry with zero coordinates is put at index 0 of the full list, so
     * it heads the first group.
     */
    public final static String EXTRA_ANYAREA = "any_area_activated";
    /**
     * Bound to the main looper, so the debounced search filter and the list reload it posts run on
     * the UI thread.
     */
    private Handler mQHandler;
    /**
     * The unfiltered list; every search builds a new result list from it, and this list is never
     * narrowed itself.
     */
    private List<Area> mAllData;
    private Adapter mAdapter;
    private Context mContext;
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            if (result == null) {
                return;
            }

            // Read once before the loop, so each incoming fix is compared with the location stored
            // before this batch. When several fixes are newer, the last qualifying one in list
            // order is written last.
            Location bestLocationOnModel = mPrefs.getLocation();

            List<Location> locations = result.getLocations();
            for (Location location : locations) {
                // A fix at exactly 0,0 is treated as no fix and skipped.
                if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                    if (bestLocationOnModel == null || (bestLocationOnModel.getTime() < location.getTime()) ) {
                        mPrefs.setLocation(location);
                    }
                }
            }
            // Updates stop as soon as any location is stored, even one stored before this batch
            // arrived, and the activity then finishes with it.
            if (mPrefs.getLocation() != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                setMyLocation();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so that code inside the anonymous listeners can refer to the activity as a Context.
        mContext = this;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mAdapter = new Adapter();

        // The header row reuses the area item layout. Clicks on it go to its own listener, because
        // a header is not a child and never reaches onChildClick.
        TextView myLocationItem = (TextView)getLayoutInflater().inflate(
                R.layout.areas_item, mListView, false);
        mListView.addHeaderView( myLocationItem, null, true);
        myLocationItem.setText(R.string.my_location);


        myLocationItem.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                myLocationClick();
            }
        });

        mListView.setAdapter(mAdapter);
        // The adapter also acts as the list's scroll listener.
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnChildClickListener(this);
        mListView.setGroupIndicator(null);
        mQHandler = new Handler(Looper.getMainLooper());

        // groups are always kept expanded
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            // Collapsing is undone at once, so every group stays open and all children stay
            // visible.
            public void onGroupCollapse(int groupPosition) {
                mListView.expandGroup(groupPosition);
            }
        });

        // Areas belong to the city given by the extra.
        mAllData = mDBHandler.getAreas(getIntent().getLongExtra(EXTRA_CITY_ID, 0));
        if (getIntent().getBooleanExtra(EXTRA_ANYAREA, false))
            mAllData.add(0, new Area(Area.ID_ANY_AREA, getString(R.string.any_area), 0, 0));

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // The clear button is shown only while the search bar holds text.
                if (text.toString().isEmpty())
                    mSearchBarClear.setVisibility(View.GONE);
                else
                    mSearchBarClear.setVisibility(View.VISIBLE);

                // Cancels any filter still pending, so only the last text typed within QUERY_DELAY
                // is filtered. For example, typing "ab" quickly runs a single filter, for "ab".
                mQHandler.removeCallbacksAndMessages(null);
                mQHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Matching is a case-insensitive substring test in the default locale, so
                        // "ar" matches both "Arad" and "Marasesti".
                        String query = text.toString().toLowerCase(Locale.getDefault());
                        List<Area> results = new ArrayList<Area>(mAllData.size());
                        // An empty query restores the full list.
                        if (TextUtils.isEmpty(query))
                            results.addAll(mAllData);
                        else {
                            for (Area area : mAllData) {
                                if (area.getName().toLowerCase(Locale.getDefault()).contains(query))
                                    results.add(area);
                            }
                        }
                        reloadData(results);
                    }
                }, QUERY_DELAY);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchBarClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides this button and reloads the
                // full list after the delay.
                mSearchBar.setText("");
            }
        });

        // Shows the full list at once instead of waiting for a search.
        reloadData(mAllData);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the callback does not run after the activity is gone.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    private void myLocationClick(){
        // Carries on to the location lookup when either the fine or the coarse permission is
        // granted.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The explanatory dialog is shown only when the rationale flag is set for both
            // permissions; in every other case, including a first request, the system prompt is
            // launched.
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
                showRequestPermissionsUI();
            else {
                //request permission
                requestPermissionLauncher.launch(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        } else {
            //permissions already granted
            trySetMyLocation();
        }
    }

    /**
     * Picks one of two dialogs, each tagged so that its positive button can be routed in
     * onDialogPositiveClick. The settings dialog opens the app details screen, and the other one
     * launches the permission request again.
     */
    private void showRequestPermissionsUI(){
        //if the user chose not to be asked again, point to the app settings
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActionDialogFragment f = new ActionDialogFragment(); //permission rationale
            // Keys read by ActionDialogFragment: the message, the texts of the positive and
            // neutral buttons, whether the dialog is cancelable, and the button style.
            Bundle b = new Bundle();
            b.putString("message",
                    getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_)
                            + " android.permission.ACCESS_FINE_LOCATION/android.permission.ACCESS_COARSE_LOCATION"
                            + System.getProperty ("line.separator")
                            + getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale));
            b.putString("buttonPositiveText", getResources().getString(R.string.settings));
            b.putString("buttonNeutralText", getResources().getString(R.string.close));
            b.putBoolean("cancelable", true);
            b.putBoolean("buttonWithBorder", false);
            f.setArguments(b);
            // The tag doubles as the request code matched in onDialogPositiveClick.
            f.show(getSupportFragmentManager(), "RequestPermissionRationaleDialog");
        } else {
            // ask for permissions
            ActionDialogFragment f = new ActionDialogFragment();
            // Its positive button leads to the "RequestPermissionDialog" case, which launches the
            // system prompt.
            Bundle b = new Bundle();
            b.putString("message",
                    getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale)
                            + ": android.permission.ACCESS_FINE_LOCATION/android.permission.ACCESS_COARSE_LOCATION");
            b.putString("buttonPositiveText", getResources().getString(R.string.settings));
            b.putString("buttonNeutralText", getResources().getString(R.string.close));
            b.putBoolean("cancelable", true);
            b.putBoolean("buttonWithBorder", false);
            f.setArguments(b);
            f.show(getSupportFragmentManager(), "RequestPermissionDialog");
        }
    }

    /**
     * Checks the permissions again because it is also reached from the launcher callback. Without
     * either permission it goes back to myLocationClick instead of calling the location client.
     */
    private void trySetMyLocation(){
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            myLocationClick();
            return;
        }
        //have permission

        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    // The listener is bound to this activity, so the Tasks API drops it when the
                    // activity stops.
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                            // Same 0,0 rule as in locationCallback; a newer last-known fix
                            // replaces the stored one.
                            Location bestLocationOnModel = mPrefs.getLocation();
                            if ((bestLocationOnModel == null) || (bestLocationOnModel.getTime() < location.getTime())) {
                                mPrefs.setLocation(location);
                            }
                            // Runs whether or not the stored location was replaced, so an older
                            // last-known fix still leads to returning the newer stored one.
                            setMyLocation();
                        } else {
                            //ask for location
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                // Checked again inside the listener, since permissions can change
                                // between the request and the callback.
                                myLocationClick();
                                return;
                            }
                            // The dialog only asks the user to switch location on. Updates are
                            // requested regardless, so a fix can still arrive once location is
                            // enabled.
                            if (Utils.isLocationDisabled(mContext)) {
                                //ask user to turn on location
                                ActionDialogFragment locationDialog = new ActionDialogFragment();
                                Bundle b = new Bundle();
                                b.putString("message",
                                        getResources().getString(R.string.pentru_obtinerea_locatiei_trebuie_pornita_localizarea));
                                b.putString("buttonPositiveText", getResources().getString(R.string.settings));
                                b.putString("buttonNeutralText", getResources().getString(R.string.close));
                                b.putBoolean("cancelable", true);
                                b.putBoolean("buttonWithBorder", false);
                                locationDialog.setArguments(b);
                                locationDialog.show(getSupportFragmentManager(), "RequestLocalisationOnDialog");
                            }

                            // Updates arrive every 1 s, no faster than every 0.5 s, and the
                            // callback stops them after the first stored location, onDestroy
                            // when none came.
                            LocationRequest locationRequest = LocationRequest.create();
                            // Values are in milliseconds.
                            locationRequest.setInterval(1000);
                            locationRequest.setFastestInterval(500);
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                            // Callbacks are delivered on the main looper, so locationCallback may
                            // touch preferences and finish the activity directly.
                            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
                        }
                    }
                });
    }

    /**
     * Builds the "my location" result from the stored preference location. Without one, it shows a
     * toast and the activity stays open.
     */
    private void setMyLocation(){
        Area myLocation = new Area(Area.ID_MY_LOCATION, getString(R.string.my_location), 0, 0);

        Location l = mPrefs.getLocation();
        if (l != null) {
            myLocation.setLatitude(l.getLatitude());
            myLocation.setLongitude(l.getLongitude());
            Intent intent = new Intent();
            intent.putExtra("selection", myLocation);
            setResult(RESULT_OK, intent);
            finish();
        } else Toast.makeText(this, R.string.error_location, Toast.LENGTH_SHORT).show();
    }

    /**
     * Newly built groups start collapsed, so each one is expanded after the adapter is refilled.
     */
    private void reloadData(List<Area> results) {
        mAdapter.recreateData(results);
        int count = mAdapter.getGroupCount();
        for (int position = 0; position < count; position++)
            mListView.expandGroup(position);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Converts the group and child pair to a flat position, which also counts the header row
        // and the group rows, so that getItemAtPosition returns the clicked Area.
        int position = mListView.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
        Area area = (Area) mListView.getItemAtPosition(position);

        // An entry carrying the "my location" id is sent through the same permission and location
        // flow as the header row.
        if (area.getId() == Area.ID_MY_LOCATION) { //my location
            myLocationClick();
            return true;
        }
        Intent intent = new Intent();
        intent.putExtra("selection", area);
        setResult(RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Each tag set by this activity's dialogs picks an action; other tags fall through to the
        // superclass.
        String requestCode = dialog.getTag();
        if (requestCode != null) {
            switch (requestCode) {
                // Opens this app's details screen in settings, where denied permissions can be
                // granted.
                case "RequestPermissionRationaleDialog":
                    //open the app settings
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    // The settings screen runs in a new task, stays out of history and is hidden
                    // from the recent apps list.
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    break;
                case "RequestPermissionDialog":
                    //request permission
                    requestPermissionLauncher.launch(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                    break;
                // Opens the system location settings screen.
                case "RequestLocalisationOnDialog":
                    //request enabling of the location
                    intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);

                    break;
            }
        }
        super.onDialogPositiveClick(dialog);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Splits the current list into groups of areas in a row that share the same upper-cased first
     * letter, and keeps one header label per group in mSections.
     */
    class Adapter extends ExpandableListActivity.Adapter {

        /**
         * Outer index is the group position and inner index is the child position.
         */
        private final List<List<Area>> mData = new ArrayList<>();

        public Adapter() {
            super();
            // The search bar may not exist yet when the adapter is created, so the hint is set
            // only when it does.
            if (mSearchBar != null)
                mSearchBar.setHint(getString(R.string.search_area));
        }

        /**
         * Grouping follows list order, so the input should already be sorted. For example, "Alba",
         * "Arad", "Bacau" gives groups [Alba, Arad] and [Bacau] with labels "A" and "B", while
         * "Alba", "Bacau", "Arad" gives three groups and two "A" headers. Every name must be
         * non-empty, because its first character is read.
         */
        public void recreateData(List<Area> areas) {
            mData.clear();
            char currentCategoryCode = 0;
            for (Area area : areas) {
                char newCategoryCode = Character.toUpperCase(area.getName().charAt(0));
                // A zero code means no group exists yet. An entry with a negative id never opens a
                // new group unless it comes first, so it joins the group before it. A group it
                // opens gets a code no letter has, so the next real area opens its own group.
                if (currentCategoryCode == 0 || (currentCategoryCode != newCategoryCode && area.getId() >= 0)) {
                    mData.add(new LinkedList<Area>());
                    // For example, with [any area (negative id), Alba, Bacau], the first group
                    // gets the code MAX_VALUE, then Alba and Bacau each open their own group.
                    currentCategoryCode = area.getId() >= 0 ? newCategoryCode : Character.MAX_VALUE;
                }
                mData.get(mData.size() - 1).add(area);
            }
            mSections = new String[mData.size()];
            for (int i = 0; i < mData.size(); i++) {
                // Each group's label comes from its first entry, so mSections[i] always lines up
                // with mData.get(i).
                Area area = mData.get(i).get(0);
                // A group headed by a negative-id entry gets an empty label.
                if (area.getId() >= 0)
                    mSections[i] = area.getName().substring(0, 1).toUpperCase(Locale.getDefault());
                else
                    mSections[i] = "";
            }
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions, so they change whenever the data is rebuilt.
            return groupPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses recycled header views and caches their text view in the tag to avoid a lookup
            // on every bind.
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.areas_header, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.text);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            viewHolder.textView.setText(mSections[groupPosition]);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mData.get(groupPosition).size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the area's own id, so the clicked row's id matches the database id,
            // or a negative id for a special entry.
            return ((Area) getChild(groupPosition, childPosition)).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.areas_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.text);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            Area area = (Area) getChild(groupPosition, childPosition);
            viewHolder.textView.setText(area.getName());
            return convertView;
        }
    }

    /**
     * Holds the text view of a recycled row; a single holder type serves both the group and the
     * child layouts.
     */
    private static class ViewHolder {
        public TextView textView;
    }
}
