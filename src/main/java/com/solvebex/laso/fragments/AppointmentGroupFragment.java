/*
 * Shows one appointment group as a collapsible card: the header lists the group's services with
 * delete buttons and, once a stylist and hour are chosen, a summary of that choice. When expanded,
 * it shows a calendar and, for each stylist, the free hours fetched from the server. Expanding the
 * card or changing the date calls reloadFromServer; its listener stores the parsed stylists in
 * mStylists and calls populateStylists. Tapping an hour stores the selection in the group and
 * collapses the card. Deleting a service needs a yes from a confirmation dialog, whose answer
 * comes back through the fragment result listener registered in onCreate under a key built from
 * the group id.
 */
package com.solvebex.laso.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.models.AppointmentGroup;
import com.solvebex.laso.models.Interval;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.ui.CalendarView;
import com.solvebex.laso.ui.EvenlyDistributedLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for header, delete, comment and rating clicks, for calendar date and
 * scroll events, and for the delete dialog's result.
 */
public class AppointmentGroupFragment extends Fragment implements View.OnClickListener, CalendarView.OnDateChangedListener, CalendarView.OnScrollListener, FragmentResultListener{

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; stylist, date and
     * selected service are only written when non-null, so they restore as null otherwise.
     */
    private static final String SAVE_GROUP = "group";
    private static final String SAVE_STYLIST = "stylist";
    private static final String SAVE_SALON = "salon";
    private static final String SAVE_DATE= "date";
    private static final String SAVE_SELECTED_SERVICE= "SelectedService";

    private TextView mMessageView;
    private ProgressBar mProgressBar;
    private View mExpandIndicator;
    private View mCollapseIndicator;
    private LinearLayout mHeaderServices;
    private LinearLayout mStylistsLayout;

    /**
     * Stylists from the last server load. Null means there is no data, either because nothing was
     * loaded, the load failed or a service was just deleted, and populateStylists then shows the
     * salon-closed text; an empty list means the server returned no stylists.
     */
    private List<Stylist> mStylists;

    private TextView mStatusText;

    private AppointmentGroup mGroup;

    /**
     * Not saved in the bundle, so a recreated fragment starts collapsed when onCreateView calls
     * refreshUI.
     */
    private boolean mExpanded;

    /**
     * Optional fixed stylist; when set, availability is requested for this stylist instead of the
     * whole salon, and an empty result shows the stylist-unavailable text.
     */
    private Stylist mStylist;

    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());

    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Scratch calendar reused by updateHeader to compute the end time of the selected slot.
     */
    private final Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());

    private AppointmentActivity mActivity;
    private Salon mSalon;

    private CalendarView mCalendarView;

    private ViewGroup mSelectionLayout;

    private TextView mStylistName;

    private ImageView mStylistIcon;

    private TextView mStylistDate;

    private TextView mStylistHour;

    private DisplayImageOptions mStylistImageOptions;
    private ImageLoader imageLoader;
    private Service mSelectedService;

    /**
     * Day shown by the calendar; may stay null until the first expansion, when setExpanded takes
     * it from the activity.
     */
    private Date mCurrentDate;

    /**
     * Values are stored in fields, not in arguments, so after recreation they come only from
     * onSaveInstanceState; a null date leaves mCurrentDate unset.
     */
    public static AppointmentGroupFragment newInstance(final AppointmentGroup group, final Stylist stylist, final Salon salon, final Date date) {
        AppointmentGroupFragment fragment = new AppointmentGroupFragment();
        fragment.mStylist = stylist;
        fragment.mGroup = group;
        fragment.mSalon = salon;
        if(date!=null){
            fragment.mCurrentDate =date;
        }
        return fragment;
    }

    /**
     * Writes to mCalendarView, so the view must already exist; reloads only when expanded, because
     * a collapsed card shows no hours.
     */
    public void setCurrentDate(final Date currentDate) {
        mCurrentDate = currentDate;
        mCalendarView.setCurrentDate(currentDate);
        if(isExpanded()){
            reloadFromServer();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save app's state
        outState.putSerializable(SAVE_GROUP, mGroup);
        if(mStylist !=null){
            outState.putSerializable(SAVE_STYLIST, mStylist);
        }
        outState.putSerializable(SAVE_SALON, mSalon);
        if(mCurrentDate !=null){
            outState.putSerializable(SAVE_DATE, mCurrentDate);
        }
        if(mSelectedService!=null){
            outState.putSerializable(SAVE_SELECTED_SERVICE, mSelectedService);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * State is restored before mGroup is read for the listener key. The host activity is cast to
     * AppointmentActivity, so this fragment must live in that activity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null){
            mGroup = (AppointmentGroup) savedInstanceState.getSerializable(SAVE_GROUP);
            mStylist = (Stylist) savedInstanceState.getSerializable(SAVE_STYLIST);
            mSalon = (Salon) savedInstanceState.getSerializable(SAVE_SALON);
            mCurrentDate = (Date) savedInstanceState.getSerializable(SAVE_DATE);
            mSelectedService = (Service) savedInstanceState.getSerializable(SAVE_SELECTED_SERVICE);
        }
        mActivity = (AppointmentActivity) getActivity();
        mStylistImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
                .showImageOnFail(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        imageLoader =ImageLoader.getInstance();

        // Key must match the requestCode given to the dialog in onClick and the check in
        // onFragmentResult, so each group card only gets answers from its own delete dialogs; with
        // a null group the id part is empty.
        getParentFragmentManager().setFragmentResultListener("RequestDeleteServiceOnDialog" + (mGroup != null ? mGroup.getId() : ""), this, this);
    }

    /**
     * Setting the calendar's minimum date to now keeps past days from being picked; refreshUI then
     * draws the header and applies the current expand state.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @NonNull final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.appointment_group_fragment, container, false);
        mHeaderServices =  view.findViewById(R.id.header_services);
        view.findViewById(R.id.header).setOnClickListener(this);
        mExpandIndicator = view.findViewById(R.id.expand_indicator);
        mCollapseIndicator = view.findViewById(R.id.colapse_indicator);
        mStylistsLayout = view.findViewById(R.id.stylists);
        mMessageView = view.findViewById(R.id.message);
        mProgressBar = view.findViewById(R.id.progressbar);
        mStatusText = view.findViewById(R.id.status_text);
        mStatusText.setOnClickListener(this);
        mCalendarView = view.findViewById(R.id.calendar);
        mCalendarView.setOnDateChangedListener(this);
        mCalendarView.setOnScrollListener(this);
        mCalendarView.setMinDate(new Date());
        mCalendarView.setCurrentDate(mCurrentDate);
        mSelectionLayout = view.findViewById(R.id.stylist_selection);
        mStylistName = view.findViewById(R.id.stylist_name);
        mStylistIcon = view.findViewById(R.id.stylist_icon);
        mStylistDate = view.findViewById(R.id.stylist_date);
        mStylistHour = view.findViewById(R.id.stylist_hour);
        refreshUI();
        return view;
    }

    public AppointmentGroup getGroup() {
        return mGroup;
    }

    /**
     * A group with no services left draws nothing here and asks the activity to update instead;
     * otherwise header, services, stylists and expand state are redrawn in that order.
     */
    private void refreshUI() {
        if (mGroup.getServices().isEmpty()) {
            mActivity.updateUI();
        } else {
            updateHeader();
            populateServices();
            populateStylists();
            setExpanded(mExpanded);
        }
    }

    /**
     * Rebuilds the header rows from scratch; each delete button carries its Service as tag so
     * onClick knows which one to remove.
     */
    private void populateServices() {
        mHeaderServices.removeAllViews();
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        for (final Service service : mGroup.getServices()) {
            final View serviceView = inflater.inflate(R.layout.appointment_service_row, mHeaderServices, false);
            final ImageView icon = serviceView.findViewById(R.id.icon);
            imageLoader.displayImage(service.getCategoryIcon(), icon);

            final View btnDelete = serviceView.findViewById(R.id.btn_delete);
            btnDelete.setOnClickListener(this);
            btnDelete.setTag(service);

            TextView txtName = serviceView.findViewById(R.id.title);
            txtName.setText(service.getName());
            TextView txtPrice = serviceView.findViewById(R.id.price);
            txtPrice.setText(service.getPriceString());

            mHeaderServices.addView(serviceView);
        }
    }

    /**
     * Calls mActivity.updateReservedHour for this group before the hours below are filtered
     * through mActivity.isReserved.
     */
    private void populateStylists() {
        mActivity.updateReservedHour(mGroup);
        mStylistsLayout.removeAllViews();
        final LayoutInflater inflater = mActivity.getLayoutInflater();
        // Three cases: a non-empty list draws one row per stylist, null shows the salon-closed
        // text, and an empty list shows the no-stylists or stylist-unavailable text depending on
        // whether a fixed stylist was given.
        if (mStylists != null && !mStylists.isEmpty()) {
            final int serviceDuration = getGroupDuration();
            for (final Stylist stylist : mStylists) {

                final View stylistView = inflater.inflate(R.layout.appointment_stylist_layout, mStylistsLayout, false);
                // Image strings that are null, empty or the literal "null" get the placeholder
                // drawable instead of a load.
                if (stylist.getImage() != null && !stylist.getImage().isEmpty() && !stylist.getImage().equalsIgnoreCase("null")) {
                    imageLoader.displayImage(stylist.getImage(), (ImageView) stylistView.findViewById(R.id.icon),mStylistImageOptions);
                } else {
                    final ImageView icon = stylistView.findViewById(R.id.icon);
                    icon.setImageResource(R.drawable.placeholder_stylist);
                }
                final TextView stylistTitle = stylistView.findViewById(R.id.title);
                stylistTitle.setText(stylist.getName());

                TextView textView = stylistView.findViewById(R.id.comments);
                textView.setText(getResources().getQuantityString(R.plurals.comments, stylist.getNbComments(), stylist.getNbComments()));
                textView.setOnClickListener(this);
                textView.setTag(stylist);
                RatingBar ratingBar = stylistView.findViewById(R.id.ratingBar);
                ratingBar.setRating(stylist.getRating());
                // The comments text and rating bar both carry the Stylist as tag so onClick can
                // open that stylist's comments in the salon details.
                ratingBar.setOnClickListener(this);
                ratingBar.setTag(stylist);

                final EvenlyDistributedLayout hourLayout = stylistView.findViewById(R.id.hour_table);
                final TextView statusText = stylistView.findViewById(R.id.stylist_status);
                // A stylist with no hours shows its status text instead of the hour table.
                if (stylist.getHours().length > 0) {
                    hourLayout.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.GONE);
                    final List<View> hourViews = new ArrayList<View>(stylist.getHours().length);
                    for (String hour : stylist.getHours()) {
                        // Hours that fail to parse come back null and are skipped. Each other hour
                        // becomes a timestamp on the calendar's day and is kept only if an
                        // interval of the group's total duration starting there is not reserved.
                        // For example, services of 30 and 45 minutes test 14:00 as a 75-minute
                        // interval.
                        final Calendar checkCalendar = convertHourToDate(hour);
                        if (checkCalendar != null) {
                            final long checkTimestamp = checkCalendar.getTimeInMillis();
                            if (!mActivity.isReserved(new Interval(checkTimestamp, serviceDuration))) {
                                final View hourView = inflater.inflate(R.layout.app_hour_button, hourLayout, false);
                                final TextView hourText = hourView.findViewById(R.id.title);
                                hourText.setText(hour);
                                final ViewHolder holder = new ViewHolder();
                                holder.hour = hour;
                                holder.stylist = stylist;
                                hourView.setTag(holder);
                                hourView.setOnClickListener(mHourClickListener);
                                hourViews.add(hourView);
                            }
                        }
                    }
                    // If every hour was filtered out, the table stays visible but empty.
                    hourLayout.addItems(hourViews);
                } else {
                    hourLayout.setVisibility(View.GONE);
                    statusText.setVisibility(View.VISIBLE);

                }
                mStylistsLayout.addView(stylistView);
            }
        } else if (mStylists == null) {
            mStatusText.setText(R.string.salon_closed);
            mStatusText.setVisibility(View.VISIBLE);
        } else {
            if (mStylist == null) {
                mStatusText.setText(R.string.no_stylists_available);

            } else {
                mStatusText.setText(R.string.stylist_not_available);
            }
            mStatusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sum of the services' times; updateHeader adds the same values as minutes. Example: 30 and 45
     * give 75.
     */
    private int getGroupDuration() {
        int result = 0;
        for (final Service service : mGroup.getServices()) {
            result += service.getTime();
        }
        return result;
    }

    /**
     * Only an answer of 1 under this group's key deletes. mSelectedService was set when the delete
     * button was tapped and survives recreation. Setting mStylists to null makes the stylist area
     * show the no-data state, since the old hours were computed for the old total duration.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        int answer = result.getInt("answer");
        if (answer == 1) {
            if (requestKey.equals("RequestDeleteServiceOnDialog" + (mGroup != null ? mGroup.getId() : ""))) {
                if(mGroup != null) {
                    mGroup.removeService(mSelectedService);
                }
                mStylists = null;
                refreshUI();
            }
        }
    }

    /**
     * Parses "HH:mm", then copies only the hour and minute onto the calendar's current day, or
     * today if it has none, with seconds and milliseconds zeroed. Example: "09:30" on the shown
     * day gives that day at 09:30:00.000 in the default time zone. A parse failure is recorded and
     * returns null.
     */
    private Calendar convertHourToDate(final String hour) {
        final Calendar result = GregorianCalendar.getInstance();
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        try {
            Date hourDate = format.parse(hour);
            if (hourDate != null) {
                result.setTime(hourDate);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        // Read before setTime below replaces the parsed time with the target day.
        final int hour_hours = result.get(Calendar.HOUR_OF_DAY);
        final int hour_minutes = result.get(Calendar.MINUTE);

        result.setTime(mCalendarView.getCurrentDate() != null ? mCalendarView.getCurrentDate() : new Date());
        result.set(Calendar.HOUR_OF_DAY, hour_hours);
        result.set(Calendar.MINUTE, hour_minutes);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /**
     * The flag is set even when the fragment is detached; only the view changes are skipped then.
     */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;

        //Don't refresh if activity was destroyed
        if(getActivity() == null){
            return;
        }
        // Collapsed: hides the calendar and stylists, and shows the header message plus the
        // selection summary if the group has one.
        if (!mExpanded) {
            mExpandIndicator.setVisibility(View.VISIBLE);
            mCollapseIndicator.setVisibility(View.GONE);
            mStylistsLayout.setVisibility(View.GONE);
            mMessageView.setVisibility(View.VISIBLE);
            mCalendarView.setVisibility(View.GONE);
            mSelectionLayout.setVisibility(mGroup.hasSelection() ? View.VISIBLE : View.GONE);
            mStatusText.setVisibility(View.GONE);
        } else {
            ((AppointmentActivity) getActivity()).setExpandedGroup(mGroup);
            if (mCurrentDate == null) {
                mCurrentDate = mActivity.getCalendarDate();
                mCalendarView.setCurrentDate(mCurrentDate);
            }
            mExpandIndicator.setVisibility(View.GONE);
            mCollapseIndicator.setVisibility(View.VISIBLE);
            mStylistsLayout.setVisibility(View.VISIBLE);
            mMessageView.setVisibility(View.INVISIBLE);
            mCalendarView.setVisibility(View.VISIBLE);
            mSelectionLayout.setVisibility(View.GONE);
            reloadFromServer();
        }
    }

    /**
     * End time is the selected start plus each service's minutes. For example, a 10:00 start with
     * services of 30 and 45 minutes is shown through date_range_format as 10:00 to 11:15.
     */
    private void updateHeader() {
        if (mGroup.hasSelection()) {
            mMessageView.setText(R.string.change_selection);
            final Stylist stylist = mGroup.getSelectedStylist();
            final Date selectedDate = mGroup.getSelectedDate();
            mStylistName.setText(getString(R.string.stylist_selected_format, stylist.getName()));
            if (stylist.getImage() != null && !stylist.getImage().isEmpty() && !stylist.getImage().equalsIgnoreCase("null")) {
                imageLoader.displayImage(stylist.getImage(), mStylistIcon,mStylistImageOptions);
            } else {
                mStylistIcon.setImageResource(R.drawable.placeholder_stylist);
            }
            mStylistDate.setText(mDateFormat.format(selectedDate));
            mCalendar.setTime(selectedDate);
            for (final Service service : mGroup.getServices()) {
                mCalendar.add(Calendar.MINUTE, service.getTime());
            }
            mStylistHour.setText(getString(R.string.date_range_format, mTimeFormat.format(selectedDate), mTimeFormat.format(mCalendar.getTime())));
        } else {
            mMessageView.setText(R.string.pick_appointment_date);
        }
    }

    @Override
    public void onClick(View v) {
        // Header taps toggle expansion, delete buttons open a confirmation dialog, and the
        // comments text or rating bar opens the stylist's comments.
        if(v.getId()==R.id.header){
            setExpanded(!mExpanded);
        } else if(v.getId()==R.id.btn_delete) {
            // Remembered for onFragmentResult, which removes this service once the user confirms.
            mSelectedService = (Service) v.getTag();
            ActionDialogFragment actionDialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            args.putString("title",getResources().getString(R.string.appointment_confirm_remove_service_message));
            args.putString("message",getResources().getString(R.string.appointment_confirm_remove_service_title)+" "+ mSelectedService.getName());
            args.putString("buttonPositiveText",getResources().getString(R.string.appointment_confirm_remove_service_ok));
            args.putString("buttonNeutralText",getResources().getString(R.string.appointment_confirm_remove_service_cancel));
            args.putBoolean("cancelable",true);
            args.putBoolean("buttonWithBorder",false);
            // Same key as the listener registered in onCreate, so the answer reaches this
            // fragment's onFragmentResult.
            args.putString("requestCode", "RequestDeleteServiceOnDialog"+ (mGroup != null ? mGroup.getId() : ""));
            actionDialogFragment.setArguments(args);
            actionDialogFragment.show(mActivity.getSupportFragmentManager(),"RequestDeleteServiceOnDialog"+ mSelectedService.getId());

        }
        else if (v.getId()== R.id.comments || v.getId()==R.id.ratingBar){
            Stylist selectedStylist = (Stylist)v.getTag();
            Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
            // SalonDetailsActivity receives the salon id, the stylist id and a flag telling it to
            // go straight to comments.
            intent.putExtra("salon_id",mSalon.getId());
            intent.putExtra("navigate_comments",true);
            intent.putExtra("stylist_id",selectedStylist.getId());
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the timestamp from the tapped hour, stores it with the stylist as the group's
     * selection, then clears mExpanded before refreshUI, so setExpanded(false) collapses the card
     * and shows the new selection.
     */
    private final View.OnClickListener mHourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            final Calendar calendar = convertHourToDate(holder.hour);
            if (calendar != null) {
                mGroup.setSelection(calendar.getTime(), holder.stylist);
                mExpanded = false;
                refreshUI();
            }
        }
    };

    /**
     * Tag for each hour button, pairing the displayed hour text with its stylist.
     */
    private static class ViewHolder {
        public String hour;
        public Stylist stylist;
    }

    /**
     * Shows the progress bar, then asks the server for availability starting at the beginning of
     * mCurrentDate's day.
     */
    private void reloadFromServer() {
        showLoading();
        final Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                (AppointmentGroupFragment.this).hideLoading();
                mStylistsLayout.setVisibility(View.VISIBLE);
                // Errors without a network response only hide the progress bar and leave the old
                // content; a 401 goes to the activity, and any other status shows the error text.
                if (error != null && error.networkResponse != null) {
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        mActivity.treat401Code();
                    } else {
                        (AppointmentGroupFragment.this).showConnectionError();
                    }
                }
            }
        };
        final Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                (AppointmentGroupFragment.this).hideLoading();
                try {
                    // Only the first array element is used. A "group" id different from this
                    // group's is treated as an error, while a missing id passes because the
                    // default is the group's own id. A missing "employes" array gives an empty
                    // list. Any exception, such as an empty response array, is recorded and shows
                    // the error text.
                    final JSONObject object = response.getJSONObject(0);
                    if (object.optLong("group", mGroup.getId()) != mGroup.getId()) {
                        throw new RuntimeException("different group id");
                    }
                    final JSONArray stylistsArray = object.optJSONArray("employes");
                    final List<Stylist> stylists;
                    if (stylistsArray != null) {
                        stylists = new ArrayList<Stylist>(stylistsArray.length());
                        for (int i=0; i< stylistsArray.length(); i++) {
                            stylists.add(Stylist.parseStylistAppointment(stylistsArray.getJSONObject(i)));
                        }
                    } else {
                        stylists = new ArrayList<>();
                    }
                    mStylists = stylists;
                    mStylistsLayout.setVisibility(View.VISIBLE);
                    (AppointmentGroupFragment.this).populateStylists();
                    // An empty list is shown as a load error; showConnectionError replaces the
                    // no-stylists text set by populateStylists.
                    if (mStylists.isEmpty()) {
                        (AppointmentGroupFragment.this).showConnectionError();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    (AppointmentGroupFragment.this).showConnectionError();
                }
            }
        };
        final Date fromDate;
        if (mCurrentDate != null) {
            // Takes midnight in UTC of the mCurrentDate instant, not local midnight; a null date
            // is sent as null.
            final Calendar fromCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            fromCalendar.setTime(mCurrentDate);
            fromCalendar.set(Calendar.SECOND, 0);
            fromCalendar.set(Calendar.MINUTE, 0);
            fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
            fromCalendar.set(Calendar.MILLISECOND, 0);
            fromDate = fromCalendar.getTime();
        } else {
            fromDate = null;
        }

        // With a fixed stylist the stylist variant of the request is used, otherwise the whole
        // salon's.
        if (mStylist != null) {
            Connection.getAvailableDates(mActivity.getApplicationContext(), mStylist, mGroup.getServices(), fromDate, mGroup.getAppointmentId(), listener, errorListener );
        } else {
            Connection.getAvailableDates(mActivity.getApplicationContext(), mSalon, mGroup.getServices(), fromDate, mGroup.getAppointmentId(), listener, errorListener );
        }
    }


    /**
     * INVISIBLE keeps the stylist list's space while it is hidden during the request; the status
     * text is cleared.
     */
    private void showLoading() {
        mProgressBar.setVisibility(View.VISIBLE);
        mStylistsLayout.setVisibility(View.INVISIBLE);
        mStatusText.setVisibility(View.GONE);
    }

    private void hideLoading() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void showConnectionError() {
        // Setting null makes populateStylists remove the old rows.
        mStylists = null;
        populateStylists();
        // Set after populateStylists, whose message for no data would replace it.
        mStatusText.setVisibility(View.VISIBLE);
        mStatusText.setText(R.string.error_appointment_stylists);
    }

    /**
     * A new day picked on the calendar is kept and its availability is loaded at once.
     */
    @Override
    public void onDateChanged(CalendarView view, Date currentDate) {
        mCurrentDate = currentDate;
        reloadFromServer();
    }

    @Override
    public void onScroll() {
        // Keeps the activity's parent views from taking touches while the calendar scrolls;
        // onScrollDone releases this again.
        mActivity.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onScrollDone() {
        mActivity.requestDisallowInterceptTouchEvent(false);
    }
}
