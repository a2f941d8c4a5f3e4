/*
 * Lists the signed-in user's appointments in an expandable list: each group is one appointment and
 * its children are the MyAppointmentGroup entries it holds. A radio group picks future or past
 * appointments, and that choice sets mType, which getUserAppointments turns into an "active" or
 * "old" request through Connection. The parsed response goes to the inner Adapter, which replaces
 * its data and expands every group. Tapping a header, child or status button stores
 * mSelectedAppointment and opens an options dialog. The dialog's choice then either opens
 * AppointmentActivity to modify the appointment or asks for confirmation, and a confirmed request
 * calls cancelUserAppointment, which reloads the list on success.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.fragments.dialogs.PickDialogFragment;
import com.solvebex.laso.models.MyAppointment;
import com.solvebex.laso.models.MyAppointmentGroup;
import com.solvebex.laso.models.Service;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAppointmentsActivity extends BaseMenuActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String ACTIVE = "active";
    private static final String OLD = "old";

    /**
     * Values for mType. The field starts at 0, which equals FUTURE, so the first load asks for
     * "active" appointments even before any radio change fires.
     */
    private static final int FUTURE = 0;
    private static final int PAST = 1;

    private ExpandableListView mListView;
    private Adapter mAdapter;
    /**
     * Set by Adapter.onClick and read later by the dialog callbacks, so it always refers to the
     * last appointment tapped.
     */
    private MyAppointment mSelectedAppointment;
    private int mType;
    private static final int DIALOG_OPTIONS = 1;
    private static final String DIALOG_TAG_OPTIONS = "options";
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_appoiments);
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        // The radio group is checked before the listener is attached, so this call does not
        // trigger a load; onResume does the first fetch instead.
        radioGroup.check(R.id.radio_future);
        radioGroup.setOnCheckedChangeListener(this);

        mAdapter = new Adapter();
        mListView = findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        // Returning true consumes group clicks, so groups stay expanded as recreateData leaves
        // them and cannot be collapsed by tapping.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;
            }
        });
        mListView.setEmptyView(findViewById(R.id.empty));
        Analytics.logEvent("page_appointments", null);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserAppointments();
            }
        });
        // Pull-to-refresh is allowed only while the first row is at index 0, so a downward swipe
        // in a scrolled list scrolls back up instead of reloading.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                /* ignored */            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                pullToRefresh.setEnabled(firstVisibleItem == 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mListView.setEnabled(true);
        // Fetches only when the adapter is empty: on first start, or after option 0 cleared the
        // data before opening AppointmentActivity. Coming back from that screen therefore reloads
        // the list.
        if (mAdapter.getGroupCount() == 0) {
            getUserAppointments();
        }
    }

    @Override
    public void onDialogDismiss(int id, int choice) {
        switch (id) {
            case DIALOG_OPTIONS:
                switch (choice) {
                    case 0:
                        // Clearing the adapter here makes onResume see zero groups on return and
                        // fetch fresh data that reflects the modification.
                        mAdapter.recreateData(new ArrayList<MyAppointment>());
                        Intent intent = new Intent(MyAppointmentsActivity.this, AppointmentActivity.class);
                        intent.putExtra("modify_appointment", mSelectedAppointment);
                        startActivity(intent);
                        break;
                    case 1:
                        ActionDialogFragment actionDialogFragment = new ActionDialogFragment();
                        Bundle fragmentArguments = new Bundle();
                        fragmentArguments.putString("title", getString(R.string.my_appointments_confirm_title));
                        fragmentArguments.putString("message", getString(R.string.my_appointments_confirm_message));
                        fragmentArguments.putString("buttonNeutralText", getString(R.string.my_appointments_confirm_cancel));
                        fragmentArguments.putString("buttonPositiveText", getString(R.string.my_appointments_confirm_ok));
                        // The confirmation cannot be dismissed by tapping outside, so the user
                        // must pick either the neutral or the positive button.
                        fragmentArguments.putBoolean("cancelable", false);
                        fragmentArguments.putBoolean("buttonWithBorder", false);
                        actionDialogFragment.setArguments(fragmentArguments);
                        // This tag is what onDialogPositiveClick matches to start the
                        // cancellation.
                        actionDialogFragment.show(getSupportFragmentManager(), "cancelAppointmentOnDialog");
                        break;

                    default:
                        /* ignored */
                }
                break;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        // A null tag is mapped to an empty string, because switching on a null String throws a
        // NullPointerException.
        switch (tag != null ? tag : "") {
            case "connectionErrorOnDialog":
                finish();
                break;
            case "cancelAppointmentOnDialog":
                // Uses the appointment stored by the last tap, so the confirmation dialog acts on
                // the row that opened the options.
                cancelUserAppointment(mSelectedAppointment.getId());
                break;
        }
        super.onDialogPositiveClick(dialog);
    }

    /**
     * Loads the list for the current mType and hands it to the adapter. The guard exits early when
     * mType is anything other than FUTURE or PAST.
     */
    private void getUserAppointments() {
        if (mType != FUTURE && mType != PAST) {
            return;
        }

        // Stops the swipe spinner, since the modal loading dialog takes over as the progress
        // indicator.
        if (pullToRefresh.isRefreshing()) {
            pullToRefresh.setRefreshing(false);
        }
        showLoadingDialog();
        Connection.getUserAppointments(getApplicationContext(), mType == FUTURE ? ACTIVE : OLD,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dismissLoadingDialog();
                        try {
                            List<MyAppointment> data = new ArrayList<>();
                            // Each array element becomes one MyAppointment. An exception from
                            // parsing any element drops the whole batch, records the exception and
                            // shows the connection error, so the adapter keeps its previous data.
                            for (int i = 0; i < response.length(); i++) {
                                data.add(new MyAppointment(response.getJSONObject(i)));
                            }
                            mAdapter.recreateData(data);
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            showConnectionError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        // Only failures that carry an HTTP response are handled further. A 401
                        // goes to treat401Code and any other status shows the connection error.
                        // Without a network response, the loading dialog is just dismissed.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                treat401Code();
                            } else {
                                showConnectionError();
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to cancel the given appointment. On success the loading dialog stays up
     * because getUserAppointments opens a new one and replaces the list, so the cancelled entry
     * shows its new status or moves out of view.
     */
    private void cancelUserAppointment(long appointmentId) {
        showLoadingDialog();
        Connection.cancelAppointment(getApplicationContext(), appointmentId,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getUserAppointments();
                    }
                },
                new Response.ErrorListener() {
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
                });
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (i == R.id.radio_future) {
            mType = FUTURE;
            getUserAppointments();
        } else if (i == R.id.radio_past) {
            mType = PAST;
            getUserAppointments();
        }
    }

    /**
     * Holds the appointments in mData and builds header and child rows. It also acts as the click
     * listener for both row kinds, and every click resolves to its group through
     * ViewHolder.position.
     */
    private class Adapter extends BaseExpandableListAdapter implements View.OnClickListener {

        private final List<MyAppointment> mData = new ArrayList<>();
        /**
         * The pattern puts day and short month on one line and the 24-hour time on the next. For
         * example, 14:05 on 3 March renders as "03 Mar," then "14:05", with the month name
         * following the device locale.
         */
        private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("dd MMM,\nHH:mm", Locale.getDefault());

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getGroup(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child and group ids are just positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.my_appointment_child, parent, false);
                holder = new ViewHolder();
                holder.service = convertView.findViewById(R.id.services);
                holder.employe = convertView.findViewById(R.id.employe);
                holder.date = convertView.findViewById(R.id.date);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MyAppointmentGroup appointment = (MyAppointmentGroup) getChild(groupPosition, childPosition);
            holder.position = groupPosition;
            StringBuilder builder = new StringBuilder();
            // Every service name is followed by ", ", so the text for two services reads "Cut,
            // Color, " including the trailing separator.
            for (Service service : appointment.getServices()) {
                builder.append(service.getName()).append(", ");
            }
            holder.service.setText(builder.toString());
            // A missing stylist may arrive as a real null or as the literal text "null", and both
            // show the "not in system" string.
            if (appointment.getEmployeName() == null || appointment.getEmployeName().equalsIgnoreCase("null")) {
                holder.employe.setText(getString(R.string.stylist_not_in_system));
            } else {
                holder.employe.setText(getString(R.string.at_the_stylist_name, appointment.getEmployeName()));
            }
            MyAppointment parentAppointment = (MyAppointment) getGroup(groupPosition);
            holder.statusId = parentAppointment.getStatusId();
            // The start time is in seconds and is scaled to milliseconds in long arithmetic. For
            // example, 1,700,000,000 becomes 1,700,000,000,000 ms for Date.
            holder.date.setText(mDateFormatter.format(new Date(appointment.getTimeStart() * 1000L)));
            // Even groups use white rounded shapes and odd groups use grey ones, matching the
            // header colours. A single child gets a full outline. With three children, the rows
            // get top, middle and bottom shapes in that order.
            if (groupPosition % 2 == 0) {
                if (getChildrenCount(groupPosition) == 1) {
                    convertView.setBackgroundResource(R.drawable.round_outline);
                } else {
                    if (childPosition == 0) {
                        convertView.setBackgroundResource(R.drawable.round_top);
                    } else if (isLastChild) {
                        convertView.setBackgroundResource(R.drawable.round_bottom);
                    } else {
                        convertView.setBackgroundResource(R.drawable.round_middle);
                    }
                }
            } else {
                if (getChildrenCount(groupPosition) == 1) {
                    convertView.setBackgroundResource(R.drawable.round_outline_grey);
                } else {
                    if (childPosition == 0) {
                        convertView.setBackgroundResource(R.drawable.round_top_grey);
                    } else if (isLastChild) {
                        convertView.setBackgroundResource(R.drawable.round_bottom_grey);
                    } else {
                        convertView.setBackgroundResource(R.drawable.round_middle_grey);
                    }
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Children come from the appointment's own group list, so an appointment with no
            // groups still shows its header but has no child rows.
            return mData.get(groupPosition).getGroups().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.my_appointment_header, parent, false);
                holder = new ViewHolder();
                holder.salon = convertView.findViewById(R.id.salonName);
                holder.status = convertView.findViewById(R.id.status);
                holder.address = convertView.findViewById(R.id.address);
                holder.status.setTag(holder);
                convertView.setOnClickListener(this);
                holder.status.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MyAppointment appointment = (MyAppointment) getGroup(groupPosition);
            holder.position = groupPosition;
            holder.salon.setText(appointment.getSalonName());
            holder.address.setText(appointment.getSalonAddress());
            holder.status.setText(appointment.getStatus());
            holder.statusId = appointment.getStatusId();
            // Background
            if (groupPosition % 2 != 0) {
                convertView.setBackgroundResource(R.drawable.list_header_grey_bg);
                convertView.setPadding(getResources().getDimensionPixelSize(R.dimen.parent_padding_left),
                        getResources().getDimensionPixelSize(R.dimen.parent_padding_left),
                        getResources().getDimensionPixelSize(R.dimen.parent_padding_left),
                        getResources().getDimensionPixelSize(R.dimen.parent_padding_left));
            } else {
                convertView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Replaces the whole list, then expands every group. The loop counts from 1 to
         * getGroupCount and expands index i - 1, so with three appointments it expands groups 0, 1
         * and 2.
         */
        public void recreateData(List<MyAppointment> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();

            for (int i = 1; i <= getGroupCount(); ++i) {
                mListView.expandGroup(i - 1);
            }
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            mSelectedAppointment = mData.get(holder.position);

            boolean isValid = true;
            List<MyAppointmentGroup> myAppointmentGroups = mSelectedAppointment.getGroups();

            Date now = new Date();
            // One past start is enough to block the options. For example, groups at now+1h and
            // now-10min give isValid false, and the loop stops at the second group.
            for (MyAppointmentGroup myAppointmentGroup : myAppointmentGroups) {
                long appointmentMiliseconds = myAppointmentGroup.getTimeStart() * 1000L;
                if (appointmentMiliseconds < now.getTime()) {
                    isValid = false;
                    break;
                }
            }

            if (isValid) {

                // Reuses a dialog already registered under the same tag, so repeated taps do not
                // stack several option dialogs.
                PickDialogFragment dialog = (PickDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_OPTIONS);
                if (dialog == null) {
                    // Appointments cancelled by either the client or the salon get the reschedule
                    // array. Every other status gets the regular options array, whose indexes
                    // onDialogDismiss interprets.
                    int arrayResId = holder.statusId != MyAppointment.STATUS_CANCELED_BY_CLIENT && holder.statusId != MyAppointment.STATUS_CANCELED_BY_SALON ?
                            R.array.my_appointments_options : R.array.my_appointments_options_reschedule;
                    dialog = PickDialogFragment.newInstance(DIALOG_OPTIONS, R.string.my_appointments,
                            arrayResId);
                }
                if (!dialog.isShowing()) {
                    dialog.show(getSupportFragmentManager(), DIALOG_TAG_OPTIONS);
                }
            } else {
                showPopUpDialog(null, getString(R.string.cant_reprogram));
            }
        }
    }

    /**
     * Caches the views of one row. Headers fill salon, address and status, and children fill
     * service, employe and date. position is always the group index, and statusId is always the
     * owning appointment's status.
     */
    private static class ViewHolder {
        TextView salon;
        TextView service;
        TextView employe;
        TextView date;
        TextView address;
        Button status;
        int position;
        int statusId;
    }
}
