/*
 * Shows a salon's or a stylist's services as an expandable list of categories, with a debounced
 * text filter and pull-to-refresh. getServices loads the JSON categories through Connection,
 * stores the full set in mAllData and hands a copy to the inner Adapter, while the search runnable
 * rebuilds the adapter's list from mAllData without touching it. A chosen service reaches the host
 * through OnServiceSelectedListener, either on a child click or when a service set with
 * setNeededService turns up in the loaded data. Ids in mSelected only decide which rows get a
 * check mark, and error popups report back through onFragmentResult, which may pop this screen.
 */
package com.solvebex.laso.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.BaseActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ServicesFragment extends BaseDetailsFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, FragmentResultListener {
    /**
     * Debounce delay in milliseconds between the last keystroke and the filter run.
     */
    protected static final int QUERY_DELAY = 400;
    /**
     * Always true, so the filter looks inside each category's services as well as at its name.
     */
    public final boolean mUseServices = true;
    private ExpandableListView mListView;
    private Adapter mAdapter;
    private OnServiceSelectedListener mOnServiceSelectedListener;
    /**
     * Service to pick automatically once it is found among the loaded categories; see
     * checkNeededService.
     */
    private Service mNeededService;
    private Stylist mStylist;
    private SwipeRefreshLayout pullToRefresh;
    private EditText searchBar;
    private Handler mQHandler;
    private ImageLoader imageLoader;
    /**
     * Full unfiltered result of the last load; the adapter keeps its own list, so filtering never
     * changes this one.
     */
    private List<ServiceCategory> mAllData = new ArrayList<>();
    /**
     * Filters mAllData by the search text and pushes the result to the adapter; it runs on the
     * main looper through mQHandler.
     */
    private final Runnable mQRunnable = new Runnable() {
        @Override
        public void run() {
            // Both sides are lowercased with the default locale, so matching ignores case.
            String search = searchBar.getText().toString().toLowerCase(Locale.getDefault());
            List<ServiceCategory> list = new ArrayList<>();
            // An empty query restores every category unchanged.
            if (TextUtils.isEmpty(search)) {
                list.addAll(mAllData);
            } else {
                for (ServiceCategory serviceCategory : mAllData) {
                    // A category whose name matches is kept whole, with all its services; for
                    // example, searching "cut" keeps "Haircuts" in full.
                    if (serviceCategory.getName().toLowerCase(Locale.getDefault()).contains(search)) {
                        list.add(serviceCategory);
                    } else {
                        // Otherwise a clone of the category is made only when the first matching
                        // service is found, and each matching service is added to the clone's
                        // list; with no match the category is dropped.
                        ServiceCategory newCategory = null;
                        if (mUseServices && serviceCategory.getServices() != null) {
                            for (final Service service : serviceCategory.getServices()) {
                                if (service.getName().toLowerCase(Locale.getDefault()).contains(search)) {
                                    if (newCategory == null) {
                                        newCategory = (ServiceCategory) serviceCategory.clone();
                                    }
                                    newCategory.getServices().add(service);
                                }
                            }
                        }
                        if (newCategory != null) {
                            list.add(newCategory);
                        }
                    }
                }

            }
            mAdapter.recreateData(list);
        }
    };
    /**
     * Ids of services shown with a check mark; it may be null, which shows none.
     */
    private Set<Long> mSelected;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup error dialog listener
        getParentFragmentManager().setFragmentResultListener("connectionErrorOnDialog", this, this);
        getParentFragmentManager().setFragmentResultListener("noResultOnDialog", this, this);

        // set up list
        mAdapter = new Adapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_salon_services, container, false);

        mListView = v.findViewById(R.id.list);
        mListView.setEmptyView(v.findViewById(R.id.empty));

        // Place the group indicator at the right edge, inset by the indicator padding
        int dw = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelOffset(R.dimen.services_group_indicator_padding);
        Drawable groupIndicator = ContextCompat.getDrawable(requireContext(), R.drawable.group_indicator);
        int groupIndicatorSize = 0;
        if (groupIndicator != null)
            groupIndicatorSize = groupIndicator.getIntrinsicWidth();
        dw -= groupIndicatorSize;
        // Before API 18 the bounds are absolute left and right; from API 18 they are start and
        // end, which follow the layout direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            mListView.setIndicatorBounds(dw, dw + groupIndicatorSize);
        else mListView.setIndicatorBoundsRelative(dw, dw + groupIndicatorSize);
        mListView.setGroupIndicator(groupIndicator);

        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);

        mQHandler = new Handler(Looper.getMainLooper());
        searchBar = v.findViewById(R.id.search_bar);
        ImageView searchBarClear = v.findViewById(R.id.search_bar_clear);

        searchBar.setHint(getString(R.string.search_service));

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    searchBarClear.setVisibility(View.GONE);
                } else {
                    searchBarClear.setVisibility(View.VISIBLE);
                }
                // Each keystroke drops the pending filter run and schedules a new one, so the
                // filter runs only 400 ms after typing stops.
                mQHandler.removeCallbacksAndMessages(null);
                mQHandler.postDelayed(mQRunnable, QUERY_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchBarClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, which hides this button and reschedules
                // the filter, restoring all categories.
                searchBar.setText("");
            }
        });

        pullToRefresh = v.findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getServices turns the swipe spinner off at once and shows the activity's loading
                // dialog instead.
                getServices();
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Allow refresh only when the list is scrolled all the way up and the first item is fully visible
                // Disable refresh if any other list's item is visible or first item is not fully visible

                boolean enable = false;

                if (firstVisibleItem == 0) {
                    View firstItem = mListView.getChildAt(mListView.getFirstVisiblePosition());
                    if (firstItem != null) {
                        Rect rect = new Rect(0, 0, firstItem.getWidth(), firstItem.getHeight());
                        mListView.getChildVisibleRect(firstItem, rect, null);
                        // The visible part of the row is clipped by the list, so a height below
                        // the full height means the top row is partly scrolled off and refresh
                        // stays off.
                        if (rect.height() >= firstItem.getHeight()) {
                            enable = true;
                        }
                    }
                }

                pullToRefresh.setEnabled(enable);
            }
        });

        imageLoader = ImageLoader.getInstance();

        return v;
    }

    /**
     * Must be set before the first load to fetch that stylist's services instead of the salon's.
     */
    public void setStylist(Stylist stylist) {
        mStylist = stylist;
    }

    public List<ServiceCategory> getData() {
        return mAllData;
    }

    /**
     * Keeps the given list itself as the full data and shows a copy of it, without applying the
     * current search text.
     */
    public void setData(List<ServiceCategory> data) {
        mAllData = data;
        mAdapter.recreateData(data);
    }

    /**
     * If the service is already among the shown categories, the listener is told straight away;
     * otherwise getServices checks again after the next load.
     */
    public void setNeededService(Service service) {
        mNeededService = service;
        Service neededService = checkNeededService();
        if (neededService != null) {
            if (mOnServiceSelectedListener != null) {
                mOnServiceSelectedListener.onServiceSelected(neededService);
            }
        }
    }

    /**
     * Looks only in the adapter's current list, so a service hidden by the search filter is not
     * found. It returns null when no category has the service's category id, or when the matching
     * category lacks the service; on a hit it first copies the category icon URL onto the service.
     */
    public Service checkNeededService() {
        if (mNeededService != null) {
            for (ServiceCategory category : mAdapter.mData) {
                if (category.getId() == mNeededService.getCategoryId()) {
                    for (Service service : category.getServices()) {
                        if (service.equals(mNeededService)) {
                            service.setCategoryIcon(category.getIconUrl());
                            return service;
                        }
                    }
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads on each resume while no data is held, which includes resumes after an empty
        // result.
        if (mAllData.size() == 0) {
            getServices();
        }
    }

    private void getServices() {
        if (pullToRefresh.isRefreshing()) {
            pullToRefresh.setRefreshing(false);
        }
        FragmentActivity activity = requireActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoadingDialog();
        }
        // Responses without a network response, such as a null error, show no popup; only the
        // loading dialog is dismissed.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dismissLoadingDialog();
                }

                if (error != null && error.networkResponse != null) {

                    // A 401 is passed to the activity, and no connection popup is shown. Nor is
                    // one shown once the screen is left, as when it was turned and built again.
                    if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).treat401Code();
                        }
                    } else if (isAdded()) {
                        // The cast assumes the host activity is a BaseActivity whenever the
                        // fragment is still added.
                        BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
                    }

                }
            }
        };
        Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    List<ServiceCategory> categories = new ArrayList<>();
                    for (int i = 0; i < response.length(); i++) {
                        // Each array element becomes one category; any parse exception jumps to
                        // the catch, leaving the previous data in place if it is thrown before the
                        // assignment below.
                        categories.add(new ServiceCategory(response.getJSONObject(i)));
                    }

                    mAllData = categories;
                    mAdapter.recreateData(categories);

                    // A screen already left shows no popup.
                    if (categories.isEmpty() && isAdded()) {
                        BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "noResultOnDialog", getString(R.string.error_no_results), true);
                    }

                    // Done after recreateData, because checkNeededService searches the adapter's
                    // list.
                    Service neededService = checkNeededService();
                    if (neededService != null) {
                        if (mOnServiceSelectedListener != null) {
                            mOnServiceSelectedListener.onServiceSelected(neededService);
                        }
                    }

                    // A search typed before the load finished is applied to the new data at once,
                    // with no debounce delay.
                    if (searchBar.getText().length() > 0) {
                        mQHandler.removeCallbacksAndMessages(null);
                        mQHandler.post(mQRunnable);
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (isAdded()) {
                        BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
                    }
                }

                // Logged on every successful response, whether parsing worked or not; mSalon comes
                // from the base class.
                Map<String, String> map = new HashMap<>();
                map.put("salon", mSalon.getName());
                Analytics.logEvent("page_services", map);

                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).dismissLoadingDialog();
                }
            }
        };
        // A set stylist takes priority; otherwise the salon's id is used.
        if (mStylist != null) {
            Connection.getStylistServices(requireActivity().getApplicationContext(), mStylist.getId(), listener, errorListener);
        } else {
            Connection.getSalonServices(requireActivity().getApplicationContext(), mSalon.getId(), listener, errorListener);
        }
    }

    public void setOnServiceSelectedListener(OnServiceSelectedListener onServiceSelectedListener) {
        mOnServiceSelectedListener = onServiceSelectedListener;
    }

    /**
     * Only the check marks are redrawn; the data is not reloaded.
     */
    public void setSelected(Set<Long> selected) {
        mSelected = selected;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (mOnServiceSelectedListener != null) {
            // The child's flat position and its group's flat position are looked up separately, so
            // the service can be given its category's icon URL before the listener gets it.
            int position = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            Service service = (Service) parent.getItemAtPosition(position);
            int groupFlatPosition = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(groupPosition));
            ServiceCategory serviceCategory = (ServiceCategory) parent.getItemAtPosition(groupFlatPosition);
            service.setCategoryIcon(serviceCategory.getIconUrl());
            mOnServiceSelectedListener.onServiceSelected(service);
            // Returning true marks the click as handled; with no listener it returns false and the
            // list's default handling runs.
            return true;
        }
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
        // Runs 100 ms later, after the click has been handled, and returning false lets the list
        // expand or collapse the group as usual.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Scroll the clicked group to the top, unless its header is only partially visible.
                        int firstVisibleFlat = mListView.getFirstVisiblePosition();
                        long firstVisiblePacked = mListView.getExpandableListPosition(firstVisibleFlat);
                        int firstVisibleGroup = ExpandableListView.getPackedPositionGroup(firstVisiblePacked);

                        int lastVisibleFlat = mListView.getLastVisiblePosition();
                        long lastVisiblePacked = mListView.getExpandableListPosition(lastVisibleFlat);
                        int lastVisibleGroup = ExpandableListView.getPackedPositionGroup(lastVisiblePacked);

                        // Scrolls only when the clicked group is the first visible group or lies
                        // past the last one. For example, with groups 2 to 5 on screen, clicking
                        // group 3 leaves the list still, while clicking group 2 may bring it to
                        // the top.
                        if ((groupPosition <= firstVisibleGroup)
                                || (groupPosition > lastVisibleGroup)) {
                            long packedPos = ExpandableListView.getPackedPositionForGroup(groupPosition);
                            int groupFlatPos = mListView.getFlatListPosition(packedPos);
                            boolean fullyVisible = true;
                            // When the first visible row is a child, the group's header is already
                            // off screen, so fullyVisible stays true and the list scrolls.
                            if ((groupPosition == firstVisibleGroup)
                                    && (ExpandableListView.getPackedPositionType(firstVisiblePacked) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)) {

                                // The group header is the first visible item and may be partially scrolled off.
                                // Children are counted from the first visible row, not the list's top.
                                View groupView = mListView.getChildAt(groupFlatPos - firstVisibleFlat);
                                if (groupView != null) {
                                    Rect rect = new Rect(0, 0, groupView.getWidth(), groupView.getHeight());
                                    mListView.getChildVisibleRect(groupView, rect, null);
                                    if (rect.height() < groupView.getHeight()) {
                                        fullyVisible = false;
                                    }
                                }
                            }
                            if (fullyVisible) {
                                // Puts the group header 20 pixels below the list's top, animated
                                // over 200 ms.
                                mListView.smoothScrollToPositionFromTop(groupFlatPos, 20, 200);
                            }
                        }

                    }
                });
            }
        }, 100);
        return false;
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // An answer of 1 closes this screen after either popup; any other answer, or a missing
        // one, which reads as 0, leaves it open.
        int answer = result.getInt("answer");
        if (answer == 1) {
            switch (requestKey) {
                case "connectionErrorOnDialog":
                case "noResultOnDialog":
                    getParentFragmentManager().popBackStack();
                    break;
            }
        }
    }

    /**
     * Called from child clicks and when the needed service is found after setNeededService or a
     * load.
     */
    public interface OnServiceSelectedListener {
        void onServiceSelected(Service service);
    }

    /**
     * Shared by group and child rows; priceView is filled only for child rows.
     */
    private static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
        private TextView priceView;
    }

    class Adapter extends BaseExpandableListAdapter {
        private final List<ServiceCategory> mData = new ArrayList<>();
        /**
         * Index of the one open group, or -1 when none is open.
         */
        private int mExpandedGroup = -1;

        /**
         * Copies the given list, so later changes to the caller's list do not reach the adapter
         * until the next call.
         */
        public void recreateData(List<ServiceCategory> data) {
            mData.clear();
            mData.addAll(data);
            notifyDataSetChanged();
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            if (mExpandedGroup >= 0) {
                mListView.collapseGroup(mExpandedGroup);
            }
            mExpandedGroup = groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            // Only the tracked group clears the field, so collapsing some other index leaves it as
            // it is.
            if (groupPosition == mExpandedGroup) {
                mExpandedGroup = -1;
            }
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids come from category and service ids, so the list relies on them being
            // unique within the shown data.
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getGroup(groupPosition).getServices().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((Service) getChild(groupPosition, childPosition)).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = requireActivity().getLayoutInflater().inflate(R.layout.services_item_price, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.title);
                holder.priceView = convertView.findViewById(R.id.price);
                holder.priceView.setVisibility(View.VISIBLE);
                holder.imageView = convertView.findViewById(R.id.checkIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Service child = (Service) getChild(groupPosition, childPosition);
            holder.textView.setText(child.getName());
            // The icon is cleared in the else branch because recycled rows may still show an
            // earlier check mark.
            if (mSelected != null && mSelected.contains(child.getId())) {
                holder.imageView.setImageResource(R.drawable.check_mark);
            } else {
                holder.imageView.setImageDrawable(null);
            }
            // Price and duration are combined through the service_price_format string resource.
            holder.priceView.setText(getString(R.string.service_price_format, child.getPriceString(), child.getTimeString()));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ServiceCategory group = getGroup(groupPosition);
            // A category with no services list counts as having no children.
            return group.getServices() != null ? group.getServices().size() : 0;
        }

        @Override
        public ServiceCategory getGroup(int i) {
            return mData.get(i);
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public long getGroupId(int i) {
            return getGroup(i).getId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = requireActivity().getLayoutInflater().inflate(R.layout.services_header, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.title);
                holder.imageView = convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ServiceCategory group = getGroup(groupPosition);
            holder.textView.setText(group.getName());

            // The icon is loaded through the shared ImageLoader instance fetched in onCreateView,
            // so this needs the view to have been created.
            imageLoader.displayImage(group.getIconUrl(), holder.imageView);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every service row is clickable, which lets onChildClick receive the clicks.
            return true;
        }
    }
}
