/*
 * Shows the user's notifications in a list that can be loaded, pulled to refresh, re-sorted and
 * acted on. Rows come from Connection.getNotifications and are held by the inner Adapter, which
 * keeps the server order beside the displayed order. Tapping a row's icon adds it to mSelection, a
 * set shared by the activity and the adapter. While that set is non-empty, refreshActionBar swaps
 * the title bar for a custom bar with delete, mark and cancel buttons. Those buttons and each
 * row's checkbox go through setReadStatus, which updates the server, then the local items and the
 * unread count job, and can reload the list.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.dialogs.PickDialogFragment;
import com.solvebex.laso.models.Notification;
import com.solvebex.laso.services.UnreadNotificationsJob;
import com.solvebex.laso.ui.ShrinkableTextLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyNotificationsActivity extends BaseMenuActivity {
    /**
     * Request code passed to PickDialogFragment and checked in onDialogDismiss to recognise the
     * sort dialog's result.
     */
    private static final int DIALOG_SORT = 1;
    private static final String DIALOG_TAG_SORT = "sort";

    /**
     * Sort choices received from the sort dialog; resortData matches the selected index against
     * these values.
     */
    private static final int SORT_DEFAULT = 0;
    private static final int SORT_RECENT = 1;
    private static final int SORT_UNREAD = 2;

    private TextView mSelectedCount;
    private View mMarkButton;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Notifications picked through their icons. The action bar, the menu and the adapter all read
     * it, and it is emptied after cancel or after a successful status change.
     */
    private HashSet<Notification> mSelection;

    private Adapter mAdapter;
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_notifications);

        mSelection = new HashSet<>();

        mAdapter = new Adapter();
        ListView listView = findViewById(R.id.list);
        // The empty view shows whenever the adapter has no rows, including before the first load
        // returns.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setAdapter(mAdapter);

        // Rows without an image, or whose image fails to load, fall back to the list logo. Loaded
        // images are kept in memory so recycled rows can redraw them.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(this, R.drawable.ic_logo_list))
                .showImageOnFail(ContextCompat.getDrawable(this, R.drawable.ic_logo_list))
                .cacheInMemory(true)
                .build();

        initCustomActionBar();


        Analytics.logEvent("page_notifications", null);

        pullToRefresh = findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotificationList();
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only while the first row is visible, so a downward
                // drag further down the list scrolls instead of reloading.
                pullToRefresh.setEnabled(firstVisibleItem == 0);
            }
        });
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Builds the selection-mode bar once and wires its buttons to this activity's onClick. The bar
     * stays hidden until refreshActionBar turns on DISPLAY_SHOW_CUSTOM.
     */
    private void initCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            View customNav = LayoutInflater.from(this).inflate(R.layout.notifications_selected_ab, null);
            customNav.setLayoutParams(lp);
            actionBar.setCustomView(customNav);

            View customView = actionBar.getCustomView();

            mSelectedCount = customView.findViewById(R.id.selection_text);

            customView.findViewById(R.id.btn_delete).setOnClickListener(this);
            customView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            mMarkButton = customView.findViewById(R.id.btn_mark);
            mMarkButton.setOnClickListener(this);
        }
    }

    /**
     * Switches between normal mode (home, title, up arrow) and selection mode (only the custom
     * bar), depending on whether mSelection is empty, so it must run after every selection change.
     * The mask covers all three display flags, so each branch turns off the flags it leaves out.
     */
    private void refreshActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (!mSelection.isEmpty()) {
            mSelectedCount.setText(getResources().getQuantityString(R.plurals.selected_count,
                    mSelection.size(), mSelection.size()));
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }


            // The mark button shows as selected only when no picked item is unread, which matches
            // onClick. With one unread and one read item picked, hasUnread is true, the button is
            // unselected, and a tap marks both as read.
            boolean hasUnread = false;

            for (Notification notification : mSelection) {
                if (notification.getStatus() == Notification.STATUS_UNREAD) {
                    hasUnread = true;
                    break;
                }
            }

            mMarkButton.setSelected(!hasUnread);
        } else {
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE,
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // Rebuilds the options menu so onCreateOptionsMenu hides the sort item during selection
        // and shows it again afterwards.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notifications, menu);
        menu.findItem(R.id.menu_notification_sort).setVisible(mSelection.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_notification_sort) {
            // Looks up an existing sort dialog by its tag first, so repeated taps or a dialog
            // restored by the fragment manager do not open a second copy.
            PickDialogFragment dialog = (PickDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_SORT);
            if (dialog == null) {
                dialog = PickDialogFragment.newInstance(DIALOG_SORT, R.string.sort, R.array.notification_sort_items);
            }
            if (!dialog.isShowing()) {
                dialog.show(getSupportFragmentManager(), DIALOG_TAG_SORT);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Cancel only drops the selection. The full redraw is needed because every selected row is
        // showing the selection icon.
        if (view.getId() == R.id.btn_cancel) {
            mSelection.clear();
            refreshActionBar();
            mAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.btn_mark || view.getId() == R.id.btn_delete) {
            if (!mSelection.isEmpty()) {
                // Collects every selected id into one array so a single request covers the whole
                // selection.
                long[] ids = new long[mSelection.size()];
                int statusToSet = 0;
                int i = 0;
                boolean hasUnread = false;

                for (Notification notification : mSelection) {
                    ids[i++] = notification.getId();
                    if (notification.getStatus() == Notification.STATUS_UNREAD) {
                        hasUnread = true;
                    }
                }

                if (view.getId() == R.id.btn_delete) {
                    statusToSet = Notification.STATUS_DELETED;
                } else {
                    // Mark works on the group as a whole: if any selected item is unread, all of
                    // them become read; otherwise all become unread. Delete sends STATUS_DELETED
                    // through the same endpoint.
                    statusToSet = hasUnread ? Notification.STATUS_READ : Notification.STATUS_UNREAD;
                }
                // refresh is true here, so after success the list is reloaded and the server's
                // current list replaces the local rows.
                setReadStatus(ids, statusToSet, true);

            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the list is empty, so returning to the screen keeps the current rows and
        // sort order. A user with no notifications triggers a new request on each resume.
        if (mAdapter.getCount() == 0) {
            getNotificationList();
        }
    }

    private void getNotificationList() {
        // Stops the swipe spinner at once, because progress is shown by the loading dialog
        // instead.
        if (pullToRefresh.isRefreshing()) {
            pullToRefresh.setRefreshing(false);
        }

        showLoadingDialog();
        Connection.getNotifications(getApplicationContext(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        dismissLoadingDialog();

                        try {
                            // Any parse failure throws out the whole batch: the adapter is
                            // replaced only after every element has become a Notification.
                            List<Notification> notifications =
                                    new ArrayList<>(response.length());

                            for (int i = 0; i < response.length(); i++) {
                                Notification notification = new Notification(response.getJSONObject(i));
                                notifications.add(notification);
                            }

                            // Resets both the displayed order and the server order, so a reload
                            // clears any sort chosen earlier.
                            mAdapter.recreateData(notifications);

                        } catch (Exception exc) {
                            FirebaseCrashlytics.getInstance().recordException(exc);
                            showConnectionError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        // An HTTP 401 goes to treat401Code. Other statuses, and errors with no
                        // network response, show the connection error.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                treat401Code();
                            } else {
                                showConnectionError();
                            }
                        } else {
                            showConnectionError();
                        }
                    }
                });
    }

    /**
     * Sends the new status for the given ids. On success it applies the status to the matching
     * local items, clears the selection, enqueues UnreadNotificationsJob and, if refresh is set,
     * reloads the list. The selection is kept if the request fails. Row checkboxes call this with
     * one id and refresh false; the action bar buttons call it with refresh true.
     */
    void setReadStatus(final long[] ids, final int status, final boolean refresh) {
        showLoadingDialog();
        Connection.markNotifications(getApplicationContext(), ids, status,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissLoadingDialog();

                        // The local statuses are updated before notifyDataSetChanged, so the
                        // redrawn rows show the new checkbox state even without a reload.
                        for (long id : ids) {
                            mAdapter.updateItemStatus(id, status);
                        }

                        mSelection.clear();
                        refreshActionBar();
                        mAdapter.notifyDataSetChanged();

                        // Enqueued after each successful change, since any status change can alter
                        // the unread total.
                        Intent notificationCountIntent = new Intent(MyNotificationsActivity.this,
                                UnreadNotificationsJob.class);
                        UnreadNotificationsJob.enqueueWork(MyNotificationsActivity.this, notificationCountIntent);

                        if (refresh) {
                            getNotificationList();
                        }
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
                        } else {
                            showConnectionError();
                        }
                    }
                });
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        if (dialogTag != null) {
            // A dialog tagged connectionErrorOnDialog closes the screen on OK; other tags only
            // reach the base handling.
            if (dialogTag.equals("connectionErrorOnDialog")) {
                finish();
            }
        }

        super.onDialogPositiveClick(dialog);
    }

    @Override
    public void onDialogDismiss(int requestCode, int selection) {
        // Results from other request codes are ignored here.
        if (requestCode == DIALOG_SORT) {
            mAdapter.resortData(selection);
        }
    }

    /**
     * Backs the list with two lists that hold the same Notification objects: mDataInitial keeps
     * the server order, and mData is what is shown and re-sorted. Because the objects are shared,
     * a status set through mData is also seen in mDataInitial. The adapter also handles icon taps
     * for selection and the expanding and collapsing of messages.
     */
    private class Adapter extends BaseAdapter implements View.OnClickListener, ShrinkableTextLayout.OnStateChangedListener {

        private final List<Notification> mDataInitial = new ArrayList<>();
        private final List<Notification> mData = new ArrayList<>();
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMMM yyyy",
                Locale.getDefault());
        /**
         * Position of the single expanded message, or -1 when all are collapsed.
         */
        private int mOpenPosition = -1;

        /**
         * Listener for a row's read checkbox. Checked sends STATUS_READ and unchecked sends
         * STATUS_UNREAD, for that row's id only and without reloading.
         */
        private final CompoundButton.OnCheckedChangeListener mReadUnreadListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ViewHolder holder = (ViewHolder) buttonView.getTag();
                long[] ids = new long[]{getItemId(holder.position)};
                int status = holder.readUnread.isChecked() ? Notification.STATUS_READ : Notification.STATUS_UNREAD;
                setReadStatus(ids, status, false);
            }
        };

        public void recreateData(List<Notification> data) {
            mData.clear();
            mData.addAll(data);
            mDataInitial.clear();
            mDataInitial.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mData.get(position).getId();
        }

        /**
         * Linear search that stops at the first item with a matching id; ids not found in mData
         * are ignored.
         */
        public void updateItemStatus(long id, int status) {
            for (Notification notification : mData) {
                if (notification.getId() == id) {
                    notification.setStatus(status);
                    break;
                }
            }
        }

        /**
         * A sort rearranges mData in place using the comparators on Notification, while
         * SORT_DEFAULT restores the server order from mDataInitial. An index that matches no case
         * leaves the order unchanged but still redraws.
         */
        public void resortData(int selection) {
            switch (selection) {
                case SORT_RECENT:
                    Collections.sort(mData, Notification.ByDate);
                    break;
                case SORT_UNREAD:
                    Collections.sort(mData, Notification.ByStatus);
                    break;
                case SORT_DEFAULT:
                    mData.clear();
                    mData.addAll(mDataInitial);
                    break;
            }

            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row wires its listeners once and stores the holder as the tag on each view
            // that fires events, so handlers can find the row's current position.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.my_notifications_list_item, parent,
                        false);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.icon);
                holder.title = convertView.findViewById(R.id.title);
                holder.date = convertView.findViewById(R.id.date);
                holder.msg = convertView.findViewById(R.id.text_section);
                holder.msg.setOnStateChangedListener(this);
                holder.msg.setTag(holder);
                holder.readUnread = convertView.findViewById(R.id.read_unread_chkbox);
                holder.icon.setTag(holder);
                holder.readUnread.setTag(holder);
                holder.icon.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Notification notification = (Notification) getItem(position);
            // Recycled views keep their holder, so the position is refreshed on every bind, before
            // updateIcon and the listeners read it.
            holder.position = position;
            updateIcon(holder);
            holder.title.setText(notification.getFrom());
            // getCreated is in seconds and Date expects milliseconds; for example, 86400 becomes
            // 86,400,000.
            holder.date.setText(mDateFormat.format(new Date(notification.getCreated() * 1000L)));
            holder.msg.getTextView().setText(notification.getMessage());
            // The listener is detached while the checkbox is set from the data. Otherwise, binding
            // a recycled row would fire a status change to the server.
            holder.readUnread.setOnCheckedChangeListener(null);
            holder.readUnread.setChecked(notification.getStatus() == Notification.STATUS_READ);
            holder.readUnread.setOnCheckedChangeListener(mReadUnreadListener);
            // Only the row at mOpenPosition is expanded, so a recycled view never keeps another
            // row's expanded state.
            holder.msg.setExpanded(position == mOpenPosition);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Toggles the tapped row in mSelection, then redraws only that row's icon and the
            // action bar instead of the whole list.
            if (v.getId() == R.id.icon) {
                ViewHolder holder = (ViewHolder) v.getTag();
                Notification notification = (Notification) getItem(holder.position);
                if (!mSelection.contains(notification)) {
                    mSelection.add(notification);
                } else {
                    mSelection.remove(notification);
                }

                updateIcon(holder);
                refreshActionBar();
            }
        }

        @Override
        public void onStateChanged(ShrinkableTextLayout layout, boolean open) {
            ViewHolder holder = (ViewHolder) layout.getTag();
            // Opening one message records its position, and closing any message clears it. The
            // full redraw collapses the row that was open before.
            mOpenPosition = open ? holder.position : -1;
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The selected icon takes priority over the notification image. For a remote image the
         * view is cleared first, so a recycled row does not show the previous item's picture while
         * the new one loads.
         */
        private void updateIcon(ViewHolder holder) {
            Notification notification = (Notification) getItem(holder.position);
            if (mSelection.contains(notification)) {
                holder.icon.setImageResource(R.drawable.ic_selected);
            } else {
                if (TextUtils.isEmpty(notification.getImage())) {
                    holder.icon.setImageResource(R.drawable.ic_logo_list);
                } else {
                    holder.icon.setImageDrawable(null);
                    imageLoader.displayImage(notification.getImage(), holder.icon, options);
                }
            }
        }
    }

    /**
     * Holds one row's view references plus the position the row is currently bound to.
     */
    static class ViewHolder {
        public int position;
        public ImageView icon;
        public TextView title;
        public TextView date;
        public ShrinkableTextLayout msg;
        public CheckBox readUnread;
    }
}
