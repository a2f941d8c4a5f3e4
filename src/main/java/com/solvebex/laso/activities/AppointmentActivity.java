/*
 * Lets a user build an appointment at one salon from services picked on a separate screen, choose
 * a date, and submit it to the server. Each pick comes back through the mGetService launcher, is
 * added to mAppointment, and triggers updateUI, which rebuilds one AppointmentGroupFragment per
 * group plus a trailing AppointmentNewService fragment. mAppointment, mSelectedIntervals and
 * mCalendarDate are shared state, read and changed through the public methods isReserved,
 * updateReservedHour, getCalendarDate, setExpandedGroup and selectNewService. When an existing
 * appointment is passed in, doConvert first fetches the salon catalogue and rebuilds mAppointment
 * from it asynchronously. The category list the picker returns is kept and sent back when the
 * picker is opened for an extra service.
 */
package com.solvebex.laso.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.AppointmentGroupFragment;
import com.solvebex.laso.fragments.AppointmentNewService;
import com.solvebex.laso.fragments.dialogs.DateDialogFragment;
import com.solvebex.laso.models.Appointment;
import com.solvebex.laso.models.AppointmentGroup;
import com.solvebex.laso.models.Interval;
import com.solvebex.laso.models.MyAppointment;
import com.solvebex.laso.models.MyAppointmentGroup;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentActivity extends BaseMenuActivity implements DateDialogFragment.OnDateChangedListener {

    private static final String TAG = "AppointmentActivity";
    public static final String EXTRA_MODIFY_APPOINTMENT = "modify_appointment";
    public static final String EXTRA_SALON = "salon";
    public static final String EXTRA_STYLIST = "stylist";

    private static final int DIALOG_DATE = 1;

    /**
     * The appointment being built. doConvert replaces it wholesale in modify mode, and updateUI
     * prunes its group list in place.
     */
    private Appointment mAppointment;
    /**
     * Set only when an existing appointment is being modified. Its presence stops onCreate from
     * opening the picker, because doConvert rebuilds the groups instead.
     */
    private MyAppointment mMyAppointment;
    private Salon mSalon;
    private Stylist mStylist;
    /**
     * The most recently picked service, or the one passed in the "service" extra. updateUI expands
     * every group fragment that contains it.
     */
    private Service mService;
    /**
     * Busy time ranges of all dated groups. updateReservedHour rebuilds them and isReserved reads
     * them.
     */
    private List<Interval> mSelectedIntervals;

    private ScrollView mScrollView;
    private TextView mDateView;

    /**
     * The date chosen in the date dialog. It is null until one is picked or passed in the "date"
     * extra.
     */
    private Date mCalendarDate;

    /**
     * The group fragments currently added, in the order of mAppointment's groups. Each updateUI
     * clears and refills it.
     */
    private final List<AppointmentGroupFragment> mFragmentsList = new ArrayList<>();
    /**
     * Categories the picker last returned. They are passed back to the picker only when it is
     * opened for an extra service.
     */
    private List<ServiceCategory> mCachedServices;

    private AppointmentNewService mNewServiceFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appointment);

        mAppointment = new Appointment();
        mSelectedIntervals = new ArrayList<>();

        mScrollView = findViewById(R.id.scroll_view);

        // In modify mode the salon is built from the appointment's id and name. doConvert then
        // starts a catalogue request whose callback later replaces mAppointment and rebuilds the
        // UI.
        mMyAppointment = (MyAppointment) getIntent().getSerializableExtra(EXTRA_MODIFY_APPOINTMENT);
        if (mMyAppointment != null) {
            mSalon = new Salon(mMyAppointment.getSalonId(), mMyAppointment.getSalonName());
            doConvert();
        }

        // The EXTRA_SALON extra is only read when no appointment to modify was given.
        if (mSalon == null) {
            mSalon = (Salon) getIntent().getSerializableExtra(EXTRA_SALON);
        }

        // Without a salon nothing can be loaded or saved, so the screen closes before any views
        // are wired.
        if (mSalon == null) {
            Log.wtf(TAG, "Should never happen. No salon given");
            finish();
            return;
        }

        mDateView = findViewById(R.id.btn_pick_date);

        mDateView.setOnClickListener(this);
        findViewById(R.id.btn_new_service).setOnClickListener(this);
        findViewById(R.id.btn_new_appointment).setOnClickListener(this);

        // This must run after mDateView is found, because selectDate writes the date text into it.
        // A missing extra shows the pick-date prompt instead.
        selectDate((Date) getIntent().getSerializableExtra("date"));

        mService = (Service) getIntent().getSerializableExtra("service");

        mStylist = (Stylist) getIntent().getSerializableExtra(EXTRA_STYLIST);

        // A new appointment opens the service picker straight away, forwarding mService if one was
        // passed. mService and mStylist are read just above because getServices uses both.
        if (mMyAppointment == null && mAppointment.getGroups().isEmpty()) {
            getServices(true);
        }


        Map<String, String> params = new HashMap<>();
        if (mSalon != null) {
            params.put("salon", mSalon.getName());
        }
        if(mStylist != null){
            params.put("stylist", Long.toString(mStylist.getId()));
        }
        // Logs the page view. In modify mode, doConvert logs the same event a second time when its
        // request finishes.
        Analytics.logEvent("page_make_appointment", params);
    }

    /**
     * Opens the service picker with the salon, the ids of services already in the appointment as
     * the selection, and the stylist if there is one. With includeService true it forwards
     * mService. With false it forwards the cached categories when they exist. The result arrives
     * in mGetService.
     */
    private void getServices(boolean includeService) {
        Intent intent = new Intent(this, AppointmentServicesActivity.class);
        intent.putExtra(AppointmentServicesActivity.EXTRA_SALON, mSalon);
        intent.putExtra(AppointmentServicesActivity.EXTRA_SELECTION, mAppointment.getListOfServicesIds());
        if (!includeService && mCachedServices != null) {
            intent.putExtra(AppointmentServicesActivity.EXTRA_CACHED_DATA, (Serializable) mCachedServices);
        }
        if (mStylist != null) {
            intent.putExtra(AppointmentServicesActivity.EXTRA_STYLIST, mStylist);
        }
        if (includeService && mService != null) {
            intent.putExtra(AppointmentServicesActivity.EXTRA_SERVICE, (Serializable) mService);
        }
        mGetService.launch(intent);
    }

    /**
     * Returns true when the interval overlaps any busy range. With an empty list, every interval
     * is free.
     */
    public boolean isReserved(Interval interval) {
        for (Interval i : mSelectedIntervals) {
            if (interval.isOvelappingInteval(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the busy ranges from every group that has a selected date, skipping the given group
     * so its own slot does not block itself; passing null includes all groups. A group ends at its
     * start plus the sum of its service times in minutes, times 60000 ms. For example, services of
     * 30 and 45 minutes starting at t give the range t to t + 4,500,000.
     */
    public void updateReservedHour(AppointmentGroup group) {
        // Clearing first means an early return, when there are no groups, leaves no stale ranges
        // behind.
        mSelectedIntervals.clear();

        if (mAppointment == null || mAppointment.getGroups().isEmpty()) {
            return;
        }

        for (AppointmentGroup g : mAppointment.getGroups()) {
            if (group != null && group.equals(g)) {
                continue;
            }

            Date date = g.getSelectedDate();
            if (date != null) {
                long startTime = date.getTime();
                int duration = 0;
                for (Service service : g.getServices()) {
                    duration += service.getTime();
                }
                long endTime = duration * 60000 + startTime;
                mSelectedIntervals.add(new Interval(startTime, endTime));
            }
        }
    }

    /**
     * Forwards to the scroll view so a child handling its own drag can stop the scroll view from
     * taking over the gesture.
     */
    public void requestDisallowInterceptTouchEvent(boolean interceptTouch) {
        mScrollView.requestDisallowInterceptTouchEvent(interceptTouch);
    }

    /**
     * Stores the date and shows it as day plus full month name in the device locale, for example
     * "05 March" in English. Only expanded group fragments receive the new date; collapsed ones
     * keep theirs. Null restores the pick-date prompt.
     */
    private void selectDate(Date date) {
        mCalendarDate = date;
        if (mCalendarDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM", Locale.getDefault());
            mDateView.setText(format.format(mCalendarDate));

            for (AppointmentGroupFragment groupFragment : mFragmentsList) {
                if (groupFragment.isExpanded()) {
                    groupFragment.setCurrentDate(date);
                }
            }
        } else {
            mDateView.setText(R.string.pick_date);
        }
    }

    public Date getCalendarDate() {
        return mCalendarDate;
    }

    public void selectNewService() {
        getServices(false);
    }

    @Override
    public void onClick(View view) {
        // Opens the date dialog at the chosen date, or at today when none was chosen. Today is
        // stored in mCalendarDate before the dialog shows, even if the user then leaves without
        // picking.
        if (view.getId() == R.id.btn_pick_date) {
            Date date = mCalendarDate;
            if (date == null) {
                date = new Date();
            }
            mCalendarDate = date;
            DateDialogFragment.newInstance(DIALOG_DATE, getString(R.string.pick_date), mCalendarDate, new Date(), null, false)
                    .show(getSupportFragmentManager(), null);
        } else if (view.getId() == R.id.btn_new_service) {
            selectNewService();
        } else if (view.getId() == R.id.btn_new_appointment) {
            Map<String, String> params = new HashMap<>();
            if (mSalon != null) {
                params.put("salon", mSalon.getName());
            }
            if (mStylist != null) {
                params.put("stylist", Long.toString(mStylist.getId()));
            }
            // There are three outcomes, each logged as "make_appointment_final". No groups shows
            // an empty warning. An appointment that is not ready shows a not-ready warning.
            // Otherwise the request is sent and "complete" is logged as yes as soon as it starts,
            // before the server answers.
            if (mAppointment.getGroups().size() == 0) {
                Snackbar.make(mScrollView, R.string.appointment_empty, Snackbar.LENGTH_LONG).setBackgroundTint(getResources().getColor(R.color.browser_actions_title_color)).show();
                params.put("complete", "no");
                Analytics.logEvent("make_appointment_final", params);
            } else if (mAppointment.isReadyToSubmit()) {
                saveAppointment();
                params.put("complete", "yes");
                Analytics.logEvent("make_appointment_final", params);
            } else {
                params.put("complete", "no");
                Analytics.logEvent("make_appointment_final", params);
                Snackbar.make(mScrollView, R.string.appointment_not_ready, Snackbar.LENGTH_LONG).setBackgroundTint(getResources().getColor(R.color.browser_actions_title_color)).show();
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Collapses every group fragment except the one showing the given group, but does not expand
     * that one itself. A null group collapses all of them, since equals(null) is false.
     */
    public void setExpandedGroup(AppointmentGroup group) {
        for (AppointmentGroupFragment appointmentGroupFragment : mFragmentsList) {
            if (!appointmentGroupFragment.getGroup().equals(group)) {
                appointmentGroupFragment.setExpanded(false);
            }
        }
    }

    /**
     * Rebuilds the whole list from mAppointment. It removes all group fragments and views, drops
     * groups left without services, adds a fresh fragment per remaining group, and finally adds a
     * new-service fragment. That last fragment goes in a second transaction so it is added after
     * the groups in the same container.
     */
    public void updateUI() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : mFragmentsList) {
            transaction.remove(fragment);
        }
        mFragmentsList.clear();
        ViewGroup contentView = findViewById(R.id.content);
        contentView.removeAllViews();

        // Removing through the iterator edits mAppointment's own group list, so empty groups are
        // deleted rather than just hidden.
        Iterator<AppointmentGroup> groupIterator = mAppointment.getGroups().iterator();
        while (groupIterator.hasNext()) {
            if (groupIterator.next().getServices().isEmpty()) {
                groupIterator.remove();
            }
        }

        // If no groups remain, the picker opens again. Cancelling it then closes this screen, as
        // handled in mGetService.
        if (mAppointment != null && mAppointment.getGroups().isEmpty()) {
            getServices(false);
        }


        for (AppointmentGroup group : mAppointment.getGroups()) {

            AppointmentGroupFragment groupFragment = AppointmentGroupFragment.newInstance(group, mStylist, mSalon, group.getSelectedDate());
            transaction.add(R.id.content, groupFragment);
            mFragmentsList.add(groupFragment);
        }

        // commitAllowingStateLoss lets this rebuild run from network and result callbacks even
        // after the activity state has been saved.
        transaction.commitAllowingStateLoss();

        transaction = getSupportFragmentManager().beginTransaction();
        if (mNewServiceFragment != null) {
            transaction.remove(mNewServiceFragment);
        }
        // The old new-service fragment is always removed. A new one is added only when at least
        // one group exists.
        if (mFragmentsList.size() > 0) {
            mNewServiceFragment = new AppointmentNewService();
            transaction.add(R.id.content, mNewServiceFragment);
        }
        transaction.commitAllowingStateLoss();

        // Expands each group holding the last picked service, so the group that just received it
        // is open.
        for (AppointmentGroupFragment fragment : mFragmentsList) {
            List<Service> services = fragment.getGroup().getServices();
            for (Service s : services) {
                if (s.equals(mService)) {
                    fragment.setExpanded(true);
                }
            }
        }
    }

    @Override
    public void onDateChanged(Date date) {
        selectDate(date);
    }


    /**
     * Handles the picker result. It is registered as a field initializer because launchers must be
     * registered before the activity starts. A service with zero duration is rejected with a
     * popup, posted to the main looper so it shows after this callback returns. Otherwise the
     * service is added, its date cleared and the returned categories cached. updateUI runs for
     * every RESULT_OK, even without data.
     */
    final ActivityResultLauncher<Intent> mGetService = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    mService = (Service) data.getSerializableExtra(AppointmentServicesActivity.EXTRA_SERVICE);
                    if (mService.getTime() == 0) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showPopUpDialog(null, getString(R.string.error_time_zero));
                            }
                        });
                    } else {
                        // With a stylist, an empty appointment first gets a group numbered 0 tied
                        // to the appointment id, created before addService is called.
                        if (mStylist != null) {
                            if (mAppointment.getGroups().isEmpty()) {
                                mAppointment.getGroups().add(new AppointmentGroup(0, mAppointment.getId()));
                            }
                        }

                        mAppointment.addService(mService);

                        // Once the service is found in a group, its date is set to null, so a
                        // freshly added service starts without a chosen time.
                        for (AppointmentGroup group : mAppointment.getGroups()) {
                            for (Service s : group.getServices()) {
                                if (s.equals(mService)) {
                                    mAppointment.setServiceDate(mService, null);
                                }
                            }
                        }

                        Serializable serializable = data.getSerializableExtra(AppointmentServicesActivity.EXTRA_CACHED_DATA);
                        // Only an exact ArrayList is accepted, and only its ServiceCategory
                        // elements are kept. Anything else leaves the previous cache as it was.
                        if (serializable != null && serializable.getClass() == ArrayList.class) {
                            List list = (List) serializable;
                            mCachedServices = new ArrayList<>();
                            for (Object o : list) {
                                if (o instanceof ServiceCategory) {
                                    mCachedServices.add((ServiceCategory) o);
                                }
                            }
                        }
                    }
                }
                updateUI();
            } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                if (mAppointment != null && mAppointment.getGroups().isEmpty()) {
                    finish();
                }
            }
        }
    });

    /**
     * A loading dialog stays up until one of the two callbacks runs.
     */
    private void saveAppointment() {
        showLoadingDialog();

        Connection.saveAppointment(getApplicationContext(), mAppointment, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissLoadingDialog();

                try {
                    // On "ok", the confirmation names the earliest selected date among all groups,
                    // in the Romanian locale with the quoted literal between date and time. Its
                    // tag makes onDialogPositiveClick close the screen. Any other status, or any
                    // exception while reading or formatting, shows a connection error.
                    String status = response.getString("status");
                    if (status.equals("ok")) {
                        SimpleDateFormat format = new SimpleDateFormat("EEEE, dd MMMM yyyy' la ora 'HH:mm", new Locale("ro"));

                        Date firstDate = null;

                        for (AppointmentGroup g : mAppointment.getGroups()) {
                            if (firstDate == null) {
                                firstDate = g.getSelectedDate();
                            } else {
                                Date d = g.getSelectedDate();
                                if (d.before(firstDate)) {
                                    firstDate = d;
                                }
                            }
                        }

                        // If no group carries a date, no confirmation is shown and the screen
                        // stays open.
                        if (firstDate != null) {
                            showPopUpDialog("saveAppointmentOnDialog", getString(R.string.appointment_saved, format.format(firstDate), mSalon.getName()));
                        }
                    } else {
                        showConnectionError();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    showConnectionError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                // Only HTTP errors that carry a response are reported. A failure without one just
                // dismisses the loading dialog.
                if (error != null && error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            treat401Code();
                            break;
                        // A 400 body is parsed as UTF-8 JSON. A "stylist" field equal to "booked",
                        // ignoring case, shows the already-booked message. A missing field is
                        // recorded and falls through to the generic error.
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            try {
                                JSONObject errorObj = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8.name()));
                                String reason = null;
                                try {
                                    reason = errorObj.getString("stylist");
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                if (reason != null && reason.equalsIgnoreCase("booked")) {
                                    showPopUpDialog(null, getString(R.string.error_stylist_already_booked));
                                } else {
                                    showConnectionError();
                                }
                            } catch (JSONException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                showConnectionError();
                            } catch (UnsupportedEncodingException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                showConnectionError();
                            }
                            break;
                        default:
                            showConnectionError();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds an editable appointment from mMyAppointment. It loads the salon's categories into a
     * map by id, and for each booked service finds its catalogue entry. It copies the category
     * icon, group id, price text and duration onto the service, then adds it to a new Appointment
     * that keeps the original id. Services with no catalogue match are left out.
     */
    private void doConvert() {
        showLoadingDialog();

        Connection.getSalonServices(getApplicationContext(), mSalon.getId(), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    Map<Long, ServiceCategory> map = new HashMap<>();
                    for (int i = 0; i < response.length(); i++) {
                        ServiceCategory category = new ServiceCategory(response.getJSONObject(i));
                        map.put(category.getId(), category);
                    }
                    Appointment appointment = new Appointment();
                    if (mMyAppointment != null) {
                        appointment.setId(mMyAppointment.getId());
                        for (MyAppointmentGroup group : mMyAppointment.getGroups()) {
                            for (Service service : group.getServices()) {
                                long categoryId = 0;
                                Service catalogueService = null;
                                // A linear search over all categories. categoryId stays 0 when no
                                // category holds the service, which skips that service below.
                                for (long id : map.keySet()) {
                                    ServiceCategory c = map.get(id);
                                    if (c != null) {
                                        boolean found = false;
                                        for (Service s : c.getServices()) {
                                            // When found, the loop breaks right after this
                                            // assignment, so catalogueService is the matching
                                            // one.
                                            catalogueService = s;
                                            if (s.getId() == service.getId()) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            categoryId = id;
                                            break;
                                        }
                                    }
                                }
                                if (categoryId != 0) {
                                    ServiceCategory category = map.get(categoryId);
                                    if (category != null) {
                                        service.setCategoryIcon(category.getIconUrl());
                                        service.setGroupId(catalogueService.getGroupId());
                                        for (Service s : category.getServices()) {
                                            if (s.getId() == service.getId()) {
                                                catalogueService = s;
                                                break;
                                            }
                                        }
                                        // Price and duration are taken from the catalogue,
                                        // replacing the values stored with the booked service.
                                        service.setPriceString(catalogueService.getPriceString());
                                        service.setTime(catalogueService.getTime());
                                        appointment.addService(service);
                                    }
                                }
                            }
                        }
                    }

                    Map<String, String> params = new HashMap<>();
                    if (mSalon != null) {
                        params.put("salon", mSalon.getName());
                    }
                    if(mStylist != null){
                        params.put("stylist", Long.toString(mStylist.getId()));
                    }
                    // Success and failure both log the page view and dismiss the loading dialog.
                    // Failures show an error popup whose tag closes the screen.
                    Analytics.logEvent("page_make_appointment", params);

                    dismissLoadingDialog();
                    // mAppointment is swapped only after the whole conversion succeeds. If an
                    // exception occurs, the empty appointment from onCreate stays.
                    mAppointment = appointment;
                    updateUI();

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Map<String, String> params = new HashMap<>();
                    if (mSalon != null) {
                        params.put("salon", mSalon.getName());
                    }
                    if(mStylist != null){
                        params.put("stylist", Long.toString(mStylist.getId()));
                    }
                    Analytics.logEvent("page_make_appointment", params);
                    dismissLoadingDialog();
                    showPopUpDialog("serverErrorOnDialog", getString(R.string.error_connection));
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Map<String, String> params = new HashMap<>();
                if (mSalon != null) {
                    params.put("salon", mSalon.getName());
                }
                if(mStylist != null){
                    params.put("stylist", Long.toString(mStylist.getId()));
                }
                Analytics.logEvent("page_make_appointment", params);

                dismissLoadingDialog();
                showPopUpDialog("serverErrorOnDialog", getString(R.string.error_connection));
            }
        });
    }

    /**
     * The server-error and saved popups both close the screen on their positive button. The base
     * class handler still runs for every tag.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag != null) {
            switch (tag) {
                case "serverErrorOnDialog":
                case "saveAppointmentOnDialog":
                    finish();
                    break;
            }
        }
        super.onDialogPositiveClick(dialog);
    }
}
