/*
 * Search form for salons or stylists, in one of three modes taken from the launching intent, where
 * the user picks a city, an area or the device location, a service category and a date, or types a
 * name. Pickers run as separate activities through result launchers, and their callbacks feed
 * select methods that keep each chosen field and its button label in step. search() checks the
 * inputs for the current mode and starts SearchResultsActivity with the choices as extras. The
 * chosen city id is written to preferences in onStop and chosen again in onCreate, while the other
 * choices survive recreation through the instance state. The my-location path runs from a
 * permission check to the last known location, then to live updates until a fix is stored, and
 * ends in setMyLocation.
 */
package com.solvebex.laso.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.fragments.dialogs.DateDialogFragment;
import com.solvebex.laso.models.Area;
import com.solvebex.laso.models.City;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.utils.Utils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is the listener for clicks, the date dialog, keyboard actions and action dialogs,
 * and the dialog callbacks tell dialogs apart only by their fragment tag.
 */
public class SearchActivity extends BaseMenuActivity implements View.OnClickListener,
        DateDialogFragment.OnDateChangedListener, TextView.OnEditorActionListener,
        ActionDialogFragment.ActionDialogListener {

    /**
     * Preference key for the last chosen city id. It lives in a preferences file named after this
     * class, is written in onStop and is read in onCreate.
     */
    public static final String SAVED_CITY_ID = "saved_city_id";

    /**
     * The three search modes read from EXTRA_TYPE. Each one sets the visible fields in onCreate,
     * the search method in search() and the label logged for the my-location button.
     */
    public final static int TYPE_SERVICE = 0;
    public final static int TYPE_NAME = 1;
    public final static int TYPE_STYLIST = 2;
    public final static String EXTRA_TYPE = "type";
    private final static int DIALOG_DATE = 1;
    private Button mBtnArea;
    private Button mBtnCity;
    private Button mBtnDate;
    private Button mBtnSearch;
    private ImageButton mBtnMyLoc;
    private Button mBtnService;
    private EditText mSalonName;
    private EditText mStylistName;
    private int mType;
    private City mSelectedCity;
    private Area mSelectedArea;
    private ServiceCategory mSelectedCategory;
    private Service mSelectedService;
    private Date mSelectedDate;
    private Context mContext;
    /**
     * These keys are used both for the saved instance state and for the extras handed to
     * SearchResultsActivity, so a restored screen and the results screen read the same names.
     */
    private static final String EXTRA_CITY = "city";
    private static final String EXTRA_AREA = "area";
    private static final String EXTRA_SERVICE = "service";
    private static final String EXTRA_DATE = "date";
    private static final String EXTRA_CATEGORY = "service_category";
    public static final int EXTRA_ANY_SERVICE = -1;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * After trimming, a name shorter than this is accepted only when a concrete area is chosen.
     * The value is also passed into the error message.
     */
    public static final int VALIDATION_NAME_MIN_CHARS = 3;

    /**
     * The launchers are registered as field initializers, during construction, because the
     * Activity Result API requires registration before the activity is started. Each callback
     * re-enables its picker button whatever the result code, since onClick disabled the button
     * before launching.
     */
    final ActivityResultLauncher<Intent> mGetCity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            mBtnCity.setEnabled(true);

            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    City selection = (City) data.getSerializableExtra("selection");
                    selectCity(selection);
                }
            }
        }
    });
    final ActivityResultLauncher<Intent> mGetArea = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            mBtnArea.setEnabled(true);

            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Area selection = (Area) data.getSerializableExtra("selection");
                    selectArea(selection);
                }
            }
        }
    });
    final ActivityResultLauncher<Intent> mGetService = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            mBtnService.setEnabled(true);

            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    ServiceCategory selection = (ServiceCategory) data.getSerializableExtra("selection");
                    selectCategory(selection);
                    // A nonzero "header" means the "any service" row was picked. It is stored as a
                    // Service with id 0 labelled "any service", and its name replaces the category
                    // name on the button.
                    if (data.getIntExtra("header", 0) != 0) {
                        Service service = new Service();
                        service.setId(0L);
                        service.setName(getString(R.string.any_service));
                        selectService(service);
                    }
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        mContext = this;

        // One client serves both the one-shot last-location query and the continuous updates, so
        // onDestroy can remove updates through it.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mBtnSearch = findViewById(R.id.btn_search);
        mBtnSearch.setOnClickListener(this);
        mBtnMyLoc = findViewById(R.id.btn_my_location);
        mBtnMyLoc.setOnClickListener(this);
        mBtnArea = findViewById(R.id.btn_area);
        mBtnArea.setOnClickListener(this);
        mBtnCity = findViewById(R.id.btn_city);
        mBtnCity.setOnClickListener(this);
        mBtnDate = findViewById(R.id.btn_pick_date);
        mBtnDate.setOnClickListener(this);
        mBtnService = findViewById(R.id.btn_pick_service);
        mBtnService.setOnClickListener(this);
        mSalonName = findViewById(R.id.edit_saloon);
        mSalonName.setOnEditorActionListener(this);
        mStylistName = findViewById(R.id.edit_stylist);
        mStylistName.setOnEditorActionListener(this);

        // A type value outside the three constants matches no case, so pageName stays null and the
        // fields keep their layout visibility.
        mType = getIntent().getIntExtra(EXTRA_TYPE, TYPE_SERVICE);
        String pageName = null;

        switch (mType) {
            case TYPE_SERVICE:
                pageName = "page_salons_by_service";
                mBtnDate.setVisibility(View.VISIBLE);
                mSalonName.setVisibility(View.GONE);
                mStylistName.setVisibility(View.GONE);
                break;
            case TYPE_NAME:
                pageName = "page_salons_by_name";
                mBtnDate.setVisibility(View.GONE);
                mSalonName.setVisibility(View.VISIBLE);
                mStylistName.setVisibility(View.GONE);
                break;
            case TYPE_STYLIST:
                pageName = "page_stylists_by_name";
                mBtnDate.setVisibility(View.GONE);
                mSalonName.setVisibility(View.GONE);
                mStylistName.setVisibility(View.VISIBLE);
                break;
        }

        Analytics.logEvent(pageName, null);

        List<City> cities = mDBHandler.getCities();
        // The state restored here can be overridden below: the saved preference city is selected
        // again, and only a city with another id clears the restored area.
        if (savedInstanceState != null) {
            selectCity((City) savedInstanceState.getSerializable(EXTRA_CITY));
            selectArea((Area) savedInstanceState.getSerializable(EXTRA_AREA));
            selectDate((Date) savedInstanceState.getSerializable(EXTRA_DATE));
            selectCategory((ServiceCategory) savedInstanceState.getSerializable(EXTRA_CATEGORY));
            selectService((Service) savedInstanceState.getSerializable(EXTRA_SERVICE));
        }

        SharedPreferences prefs = getSharedPreferences(SearchActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The default id is 1, so before any city was saved, the city with id 1 is chosen if the
        // database has one.
        long cityId = prefs.getLong(SAVED_CITY_ID, 1L);

        // With no cities the screen closes, though any selections restored above have already been
        // applied by then.
        if (cities.isEmpty()) {
            finish();
        } else {
            // Each city whose id matches is passed to selectCity, which ignores a repeat of the
            // current id and so does not clear the area again.
            for (int i = 0; i < cities.size(); i++) {
                if (cities.get(i).getId() == cityId) {
                    selectCity(cities.get(i));
                }
            }
            // The city picker is only useful when there is a second city to choose.
            mBtnCity.setEnabled(cities.size() > 1);

            // No city matched the saved id. A lone city is taken automatically; otherwise
            // selectCity(null) returns at once, because nothing is selected, and leaves the labels
            // as they are.
            if (mSelectedCity == null) {
                if (cities.size() == 1) {
                    selectCity(cities.get(0));
                } else {
                    selectCity(null);
                }
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // When no city is chosen the previously saved id is left untouched. apply() writes in the
        // background without blocking the stop.
        SharedPreferences prefs = getSharedPreferences(SearchActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (mSelectedCity != null) {
            editor.putLong(SAVED_CITY_ID, mSelectedCity.getId());
        }

        editor.apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only non-null choices are stored. A missing key comes back as null in onCreate, and the
        // matching select method then changes nothing because the field is already null.
        if (mSelectedCity != null) {
            outState.putSerializable(EXTRA_CITY, mSelectedCity);
        }
        if (mSelectedArea != null) {
            outState.putSerializable(EXTRA_AREA, mSelectedArea);
        }
        if (mSelectedService != null) {
            outState.putSerializable(EXTRA_SERVICE, mSelectedService);
        }
        if (mSelectedCategory != null) {
            outState.putSerializable(EXTRA_CATEGORY, mSelectedCategory);
        }
        if (mSelectedDate != null) {
            outState.putSerializable(EXTRA_DATE, mSelectedDate);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // search() disables this button. Re-enabling it here makes it usable again on return from
        // the results screen.
        mBtnSearch.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Updates still waiting for a first fix end with the screen.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     * Switching city resets the area and reloads the area list. For example, going from city 4 to
     * city 7 clears the area, and if city 7 has exactly one area that area is selected with the
     * area button disabled.
     */
    private void selectCity(City city) {
        // Cities are compared by id, so a City loaded again from the database or restored after a
        // recreation is the same choice and keeps the current area.
        if (mSelectedCity == city || (mSelectedCity != null && city != null && mSelectedCity.getId() == city.getId())) {
            return;
        }
        mSelectedCity = city;
        mBtnCity.setText(city != null ? city.getName() : getString(R.string.city));
        // The area is cleared before the new city's areas are loaded, so an area of the old city
        // never stays paired with the new one.
        selectArea(null);

        if (mSelectedCity == null) {
            selectArea(null);
            mBtnArea.setEnabled(false);
        } else {
            // One area is selected automatically and the button is disabled. Zero areas leave
            // nothing selected and the button disabled. Three areas enable the button and leave
            // the choice to the user.
            List<Area> areas = mDBHandler.getAreas(mSelectedCity.getId());
            if (areas.size() == 1) {
                selectArea(areas.get(0));
            }
            mBtnArea.setEnabled(areas.size() > 1);
        }
    }

    /**
     * The comparison is by reference, so a new Area object, such as the one setMyLocation builds
     * for each fix, always passes and relabels the button.
     */
    private void selectArea(Area area) {
        if (mSelectedArea == area) {
            return;
        }
        mSelectedArea = area;
        mBtnArea.setText(area != null ? area.getName() : getString(R.string.pick_zone));
        // id -2 marks the "any area" entry
        if (area != null && area.getId() == Area.ID_ANY_AREA) {
            mSelectedArea = area;
            mBtnArea.setText(getString(R.string.any_area));
        }
    }

    /**
     * Service and category share mBtnService for their label, so whichever select call runs last
     * sets the text. Neither method clears the other field.
     */
    private void selectService(Service service) {
        if (mSelectedService == service) {
            return;
        }
        mSelectedService = service;
        mBtnService.setText(service != null ? service.getName() : getString(R.string.pick_service));
    }

    private void selectCategory(ServiceCategory category) {
        if (mSelectedCategory == category) {
            return;
        }
        mSelectedCategory = category;
        mBtnService.setText(category != null ? category.getName() : getString(R.string.pick_service));
    }

    /**
     * The tag chosen here decides what the positive button does in onDialogPositiveClick:
     * "RequestPermissionRationaleDialog" opens the app settings, and "RequestPermissionDialog"
     * runs the system request again. These strings must match the cases there.
     */
    private void showRequestPermissionsUI() {
        // Android reports no rationale for either permission before the first request and after
        // the user has asked not to be asked again. In that case the message adds the extra
        // sentence and points to settings.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putString("message",
                    getResources().getString(R.string.ai_ales_sa_nu_mai_fi_intrebat_legat_de_optiunea_)
                            + " " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION
                            + System.getProperty("line.separator")
                            + getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale)
            );
            fragmentArguments.putString("buttonPositiveText",
                    getResources().getString(R.string.settings)
            );
            fragmentArguments.putString("buttonNeutralText",
                    getResources().getString(R.string.close)
            );

            fragmentArguments.putBoolean("cancelable", true);
            fragmentArguments.putBoolean("buttonWithBorder",
                    false
            );
            dialogFragment.setArguments(fragmentArguments);
            dialogFragment.show(getSupportFragmentManager(), "RequestPermissionRationaleDialog");
        } else {
            // At least one rationale flag is true here, so a new system request can still show its
            // prompt.
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            Bundle fragmentArguments = new Bundle();
            fragmentArguments.putString("message",
                    getResources().getString(R.string.permisiune_necesara_pentru_identificare_locatiei_tale)
                            + ": " + Manifest.permission.ACCESS_FINE_LOCATION + "/" + Manifest.permission.ACCESS_COARSE_LOCATION
            );
            fragmentArguments.putString("buttonPositiveText",
                    getResources().getString(R.string.settings)
            );
            fragmentArguments.putString("buttonNeutralText",
                    getResources().getString(R.string.close)
            );
            fragmentArguments.putBoolean("cancelable", true);
            fragmentArguments.putBoolean("buttonWithBorder",
                    false
            );
            dialogFragment.setArguments(fragmentArguments);
            dialogFragment.show(getSupportFragmentManager(), "RequestPermissionDialog");
        }
    }

    /**
     * Holding either permission is enough. Without one, the explanation dialog comes first only
     * when both rationale flags are true; otherwise the system request goes out directly and its
     * answer arrives in requestPermissionLauncher.
     */
    private void myLocationClick() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            trySetMyLocation();
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showRequestPermissionsUI();
            } else {
                // The button is re-enabled before the system prompt so that it never stays
                // disabled, whatever the answer.
                mBtnMyLoc.setEnabled(true);
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            }
        }
    }

    /**
     * Receives the live updates requested in trySetMyLocation. It stores the newest usable fix and
     * stops the updates once a stored location exists.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }

            Location myLocation = mPrefs.getLocation();
            for (Location location : locationResult.getLocations()) {
                // A fix at exactly latitude 0 and longitude 0 is treated as no fix and skipped.
                if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
                    continue;
                }
                // Each fix is compared with the value read before the loop, not with what the loop
                // last stored. For example, with a stored time of 100 and a batch of 150 then 120,
                // both are newer than 100, so 150 is written and then 120 overwrites it.
                if (myLocation == null || myLocation.getTime() < location.getTime()) {
                    mPrefs.setLocation(location);
                }
            }

            // The stop test reads the stored location rather than this batch, so a location stored
            // before this request also ends the updates. Stopping here keeps a single my-location
            // area from being applied again and again.
            if (mPrefs.getLocation() != null) {
                mFusedLocationClient.removeLocationUpdates(locationCallback);
                setMyLocation();
            }
        }

    };

    /**
     * Permission is checked again because this method is also reached from the permission result.
     * Without a grant it falls back to myLocationClick.
     */
    private void trySetMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            myLocationClick();
            return;
        }
        Task<Location> locationTask = mFusedLocationClient.getLastLocation();
        // The listener is bound to this activity, so the Task API drops it when the activity stops
        // and a late result does not touch a stopped screen.
        locationTask.addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A fix is used only when it is present and not exactly (0, 0). It is stored only
                // if it is newer than the stored one, and setMyLocation then applies whichever
                // stored location is newer.
                if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                    Location savedLocation = mPrefs.getLocation();
                    if (savedLocation == null || savedLocation.getTime() < location.getTime()) {
                        mPrefs.setLocation(location);
                    }
                    setMyLocation();
                } else {
                    // requestLocationUpdates below needs a granted location permission, so the
                    // grant is confirmed again before asking for updates.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        myLocationClick();
                        return;
                    } else {
                        // The dialog only offers the location settings, and updates are requested
                        // anyway, so a fix can still arrive once the user turns location on.
                        if (Utils.isLocationDisabled(mContext)) {
                            ActionDialogFragment dialogFragment = new ActionDialogFragment();
                            Bundle fragmentArguments = new Bundle();
                            fragmentArguments.putString("message",
                                    getResources().getString(R.string.pentru_obtinerea_locatiei_trebuie_pornita_localizarea)
                            );
                            fragmentArguments.putString("buttonPositiveText",
                                    getResources().getString(R.string.settings)
                            );
                            fragmentArguments.putString("buttonNeutralText",
                                    getResources().getString(R.string.close)
                            );
                            fragmentArguments.putBoolean("cancelable", true);
                            fragmentArguments.putBoolean("buttonWithBorder",
                                    false
                            );
                            dialogFragment.setArguments(fragmentArguments);
                            dialogFragment.show(getSupportFragmentManager(), "RequestLocalisationOnDialog");
                        }
                        LocationRequest locationRequest = LocationRequest.create();
                        // Updates arrive about every 1 s, or as often as every 0.5 s, and stop
                        // once locationCallback stores a location or the screen is destroyed.
                        locationRequest.setInterval(1000);
                        locationRequest.setFastestInterval(500);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        // Delivery on the main looper lets locationCallback update views directly.
                        mFusedLocationClient.requestLocationUpdates(locationRequest,
                                locationCallback,
                                Looper.getMainLooper());
                    }
                }
            }
        });
    }

    private void setMyLocation() {
        // Re-enabling the button here ends the my-location flow that onClick began by disabling
        // it.
        mBtnMyLoc.setEnabled(true);
        Location location = mPrefs.getLocation();
        if (location != null) {
            // The area built here carries ID_MY_LOCATION and the coordinates, so it passes the
            // concrete-area check in searchName and searchStylist as well as the area check in
            // searchService.
            selectArea(new Area(Area.ID_MY_LOCATION, getString(R.string.my_location),
                    location.getLatitude(), location.getLongitude()));
        } else {
            Toast.makeText(this, R.string.error_location, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The clicked view is disabled at once to block double taps. Each branch re-enables it in
        // its own way: pickers in their result callbacks, the date button after a delay, the
        // location button through setMyLocation or a dialog, and any other view straight away.
        v.setEnabled(false);
        if (v.getId() == R.id.btn_search) {
            search();
        } else if (v.getId() == R.id.btn_city) {
            mBtnCity.setEnabled(false);
            Intent intent = new Intent(this, CitiesActivity.class);
            mGetCity.launch(intent);
        } else if (v.getId() == R.id.btn_area) {
            mBtnArea.setEnabled(false);
            if (mSelectedCity != null) {
                Intent intent = new Intent(this, AreasActivity.class);
                // The any-area entry is offered only in the name and stylist modes, whose
                // validation treats it like having no area.
                if (mType != TYPE_SERVICE) {
                    intent.putExtra("any_area_activated", true);
                }
                intent.putExtra("city_id", mSelectedCity.getId());
                mGetArea.launch(intent);
            } else {
                // Without a city the area list cannot be loaded, so the button is restored and an
                // error is shown instead.
                mBtnArea.setEnabled(true);
                showPopUpDialog(null, getString(R.string.error_pick_city_first));
            }
        } else if (v.getId() == R.id.btn_my_location) {
            mBtnMyLoc.setEnabled(false);

            Map<String, String> params = new HashMap<>();
            String from = "";
            // The analytics label follows the mode. An unknown type logs an empty string.
            switch (mType) {
                case TYPE_SERVICE:
                    from = "Cauta saloane dupa serviciu";
                    break;
                case TYPE_NAME:
                    from = "Cauta saloane dupa nume";
                    break;
                case TYPE_STYLIST:
                    from = "Cauta stilisti";
                    break;
            }
            params.put("from", from);
            Analytics.logEvent("search_my_location", params);

            myLocationClick();
        } else if (v.getId() == R.id.btn_pick_service) {
            mBtnService.setEnabled(false);
            Intent intent = new Intent(this, ServicesActivity.class);
            // already_selected is a one-element array: the service id in service mode and the
            // category id in the other modes. It is omitted when nothing is chosen.
            if (mType == TYPE_SERVICE) {
                if (mSelectedService != null) {
                    intent.putExtra("already_selected",
                            new long[]{mSelectedService.getId()});
                }
            } else {
                if (mSelectedCategory != null) {
                    intent.putExtra("already_selected",
                            new long[]{mSelectedCategory.getId()});
                }
            }
            intent.putExtra("show_services", true);
            mGetService.launch(intent);
        } else if (v.getId() == R.id.btn_pick_date) {
            mBtnDate.setEnabled(false);
            DateDialogFragment.newInstance(DIALOG_DATE, getString(R.string.pick_date_hour),
                    new Date(), new Date(), null, true)
                    .show(getSupportFragmentManager(), null);

            // The date button comes back after 500 ms rather than on the dialog result, which
            // blocks a second tap from opening another dialog in that window.
            mBtnDate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnDate.setEnabled(true);
                }
            }, 500);
        } else {
            v.setEnabled(true);
            super.onClick(v);
        }
    }

    /**
     * Each search method re-enables the button itself, both when validation fails and after
     * starting the results screen.
     */
    private void search() {
        mBtnSearch.setEnabled(false);
        switch (mType) {
            case TYPE_SERVICE: {
                searchService();
                break;
            }
            case TYPE_NAME: {
                searchName();
                break;
            }
            case TYPE_STYLIST: {
                searchStylist();
                break;
            }
        }
    }

    /**
     * For example, "ab" with no area, or with the any-area entry, shows the error; "ab" with the
     * my-location area proceeds.
     */
    private void searchName() {
        String saloonName = mSalonName.getText().toString().trim();
        if (saloonName.length() < VALIDATION_NAME_MIN_CHARS && (mSelectedArea == null || mSelectedArea.getId() == Area.ID_ANY_AREA)) {
            showPopUpDialog(null, getString(R.string.name_or_location_needed, VALIDATION_NAME_MIN_CHARS));
            mBtnSearch.setEnabled(true);
            return;
        }
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra(EXTRA_TYPE, mType);
        // The city is added even when it is null.
        intent.putExtra(EXTRA_CITY, mSelectedCity);
        if (mSelectedArea != null) {
            intent.putExtra(EXTRA_AREA, mSelectedArea);
        }
        // The name is sent only when it is non-empty, so a one- or two-character name still goes
        // out when an area is set.
        if (!TextUtils.isEmpty(saloonName)) {
            intent.putExtra("name", saloonName);
        }
        if (mSelectedCategory != null) {
            intent.putExtra("service_category", (Serializable) mSelectedCategory);
        }
        startActivity(intent);
        mBtnSearch.setEnabled(true);
    }

    /**
     * Same rules and extras as searchName, using the stylist field and the same "name" key.
     */
    private void searchStylist() {
        String stylistName = mStylistName.getText().toString().trim();
        if (stylistName.length() < VALIDATION_NAME_MIN_CHARS && (mSelectedArea == null || mSelectedArea.getId() == Area.ID_ANY_AREA)) {
            showPopUpDialog(null, getString(R.string.name_or_location_needed, VALIDATION_NAME_MIN_CHARS));
            mBtnSearch.setEnabled(true);
            return;
        }
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra(EXTRA_TYPE, mType);
        intent.putExtra(EXTRA_CITY, mSelectedCity);
        if (mSelectedArea != null) {
            intent.putExtra(EXTRA_AREA, mSelectedArea);
        }
        if (!TextUtils.isEmpty(stylistName)) {
            intent.putExtra("name", stylistName);
        }
        if (mSelectedCategory != null) {
            intent.putExtra("service_category", (Serializable) mSelectedCategory);
        }
        startActivity(intent);
        mBtnSearch.setEnabled(true);
    }

    /**
     * Service mode needs some area, including my location or any area, and a category. The date is
     * optional and its extra is left out when none was picked.
     */
    private void searchService() {
        if (mSelectedArea == null) {
            showPopUpDialog(null, getString(R.string.error_no_area));
            mBtnSearch.setEnabled(true);
            return;
        }
        if (mSelectedCategory == null) {
            showPopUpDialog(null, getString(R.string.error_no_service));
            mBtnSearch.setEnabled(true);
            return;
        }
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra(EXTRA_TYPE, mType);
        intent.putExtra(EXTRA_CITY, mSelectedCity);
        intent.putExtra(EXTRA_AREA, mSelectedArea);
        if (mSelectedCategory != null) {
            intent.putExtra("service_category", (Serializable) mSelectedCategory);
        }
        if (mSelectedDate != null) {
            intent.putExtra(EXTRA_DATE, mSelectedDate);
        }
        startActivity(intent);
        mBtnSearch.setEnabled(true);
    }

    @Override
    public void onDateChanged(Date date) {
        selectDate(date);
    }

    /**
     * With an English locale a date prints as, for example, "05 March, 14:30". Null restores the
     * placeholder label, which also happens on recreation when no date was saved.
     */
    private void selectDate(Date date) {
        mSelectedDate = date;
        SimpleDateFormat dateFmt = new SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault());
        if (mSelectedDate != null) {
            mBtnDate.setText(dateFmt.format(mSelectedDate));
        } else {
            mBtnDate.setText(R.string.pick_date_hour);
        }
    }

    /**
     * The search key on either name field's keyboard runs the same search as the button. Returning
     * true consumes the action; any other action is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search();
            return true;
        }
        return false;
    }

    /**
     * A grant counts if any entry is true, so a coarse-only grant is enough, which matches
     * myLocationClick. A null or empty map counts as a denial and shows the dialog.
     */
    private final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> map) {
                    boolean isGranted = false;
                    if (map != null && !map.isEmpty()) {
                        isGranted = map.containsValue(true);
                    }
                    if (isGranted) {
                        trySetMyLocation();
                    } else {
                        showRequestPermissionsUI();
                    }
                }
            });

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        // A null tag becomes the empty string, which matches no case. super is called after every
        // case.
        switch (dialogFragment.getTag() != null ? dialogFragment.getTag() : "") {
            case "RequestPermissionDialog": {
                mBtnMyLoc.setEnabled(true);
                requestPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                break;
            }
            case "RequestPermissionRationaleDialog": {
                mBtnMyLoc.setEnabled(true);
                // The app details screen opens in its own task, with no history and excluded from
                // recents, so it is not kept on the back stack or listed in recents.
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(i);
                break;
            }
            case "RequestLocalisationOnDialog": {
                // The location button is not re-enabled here: updates were already requested in
                // trySetMyLocation, and setMyLocation re-enables it when a fix arrives.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            }
        }
        super.onDialogPositiveClick(dialogFragment);
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialogFragment) {
        // For the three location dialogs, dismissing them only brings back the my-location button;
        // any other tag goes straight to super.
        switch (dialogFragment.getTag() != null ? dialogFragment.getTag() : "") {
            case "RequestPermissionDialog":
            case "RequestPermissionRationaleDialog":
            case "RequestLocalisationOnDialog": {
                mBtnMyLoc.setEnabled(true);
                break;
            }
        }
        super.onDialogNegativeClick(dialogFragment);
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialogFragment) {
        switch (dialogFragment.getTag() != null ? dialogFragment.getTag() : "") {
            case "RequestPermissionDialog":
            case "RequestPermissionRationaleDialog":
            case "RequestLocalisationOnDialog": {
                mBtnMyLoc.setEnabled(true);
                break;
            }
        }
        super.onDialogNeutralClick(dialogFragment);
    }
}
