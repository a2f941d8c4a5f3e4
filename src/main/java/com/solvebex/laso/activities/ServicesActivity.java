/*
 * Lets the user pick a service, or only a service category when EXTRA_DO_NOT_SHOW_SERVICES is
 * true, from an expandable list, and returns the choice with setResult. onCreate takes categories
 * from the intent or from mDBHandler into mAllData, restores previous selections into mSelection
 * and attaches a debounced search watcher. Every change of the shown data goes through reloadData,
 * which rebuilds the Adapter and expands the group that holds a selected service. The Adapter
 * keeps at most one group open at a time, and a group or child click ends the activity with the
 * picked item in "selection".
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvebex.laso.R;
import com.solvebex.laso.models.Service;
import com.solvebex.laso.models.ServiceCategory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ServicesActivity extends ExpandableListActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    public static final String EXTRA_ALREADY_SELECTED = "already_selected";
    /**
     * True switches to category mode: no child services, no search bar, no group indicator, plus
     * an "any service" header row.
     */
    public static final String EXTRA_DO_NOT_SHOW_SERVICES = "show_services";
    public static final String EXTRA_CATEGORIES = "categories";
    private ImageLoader imageLoader;
    /**
     * Keys are ids cast to int, as true flags; only check marks and the initial expansion read it.
     */
    private SparseBooleanArray mSelection;
    /**
     * Main-thread handler used only to debounce search input.
     */
    private Handler mQHandler;
    private boolean mUseServices;
    private Adapter mAdapter;
    /**
     * Unfiltered categories; every search result is built from this list, never from the filtered
     * one.
     */
    private List<ServiceCategory> mAllData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();

        mUseServices = !getIntent().getBooleanExtra(EXTRA_DO_NOT_SHOW_SERVICES, false);

        mAdapter = new Adapter();
        // The "any service" row returns "header" = -1 with RESULT_OK, and it is added to the list
        // only in category mode.
        View v = getLayoutInflater().inflate(R.layout.services_item, mListView, false);
        ((TextView) v.findViewById(R.id.title)).setText(R.string.any_service);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear current selection
                Intent intent = new Intent();
                intent.putExtra("header", -1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        if (!mUseServices) {
            findViewById(R.id.search_bar).setVisibility(View.GONE);
            mListView.addHeaderView(v, null, true);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnChildClickListener(this);
        mListView.setOnGroupClickListener(this);

        Resources resources = getResources();
        DisplayMetrics displaymetrics = resources.getDisplayMetrics();
        // Indicator bounds from the right edge: for a 1080 px wide screen, 48 px padding and a 36
        // px wide indicator, the indicator spans x 996 to 1032.
        int width = displaymetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.services_group_indicator_padding);
        Drawable indicator = ContextCompat.getDrawable(this, R.drawable.group_indicator);
        int left = width;
        if (indicator != null) {
            left -= indicator.getIntrinsicWidth();
        }
        // Devices below JELLY_BEAN_MR2 get absolute bounds; newer ones get start/end bounds, which
        // follow layout direction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mListView.setIndicatorBounds(left, width);
        } else {
            mListView.setIndicatorBoundsRelative(left, width);
        }

        mQHandler = new Handler(Looper.getMainLooper());

        // Category mode has no children to expand, so no indicator is drawn.
        if (mUseServices) {
            mListView.setGroupIndicator(indicator);
        } else {
            mListView.setGroupIndicator(null);
        }
        // restore selection
        long[] prevSelected = getIntent().getLongArrayExtra(EXTRA_ALREADY_SELECTED);
        mSelection = new SparseBooleanArray();
        if (prevSelected != null) {
            for (long selectedId : prevSelected) {
                // The cast keeps only the low 32 bits of the id, the same cast the adapter uses
                // when it reads the selection.
                mSelection.put((int) selectedId, true);
            }
        }

        // load the categories
        if (getIntent().hasExtra(EXTRA_CATEGORIES)) {
            // The array comes back as a Parcelable[], so its items are copied into a
            // ServiceCategory[]; each must be a ServiceCategory.
            Parcelable[] parcelables = getIntent().getParcelableArrayExtra(EXTRA_CATEGORIES);
            ServiceCategory[] categories = Arrays.copyOf(parcelables, parcelables.length, ServiceCategory[].class);
            mAllData = new ArrayList<>(categories.length);
            Collections.addAll(mAllData, categories);
        } else {
            // Without the extra, categories come from the local database handler.
            mAllData = mDBHandler.getServiceCategories();
        }

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {
                // The clear button is shown only while there is text to clear.
                if (s.toString().isEmpty()) {
                    mSearchBarClear.setVisibility(View.GONE);
                } else {
                    mSearchBarClear.setVisibility(View.VISIBLE);
                }
                // Dropping the pending filter run means only the last text within QUERY_DELAY is
                // filtered, for example one run after typing "cut" quickly.
                mQHandler.removeCallbacksAndMessages(null);
                mQHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Both the query and the names are lowercased with the default locale, so
                        // "Cut" matches "haircut".
                        String input = s.toString().toLowerCase(Locale.getDefault());
                        List<ServiceCategory> data = new ArrayList<>(mAllData.size());
                        if (TextUtils.isEmpty(input)) {
                            data.addAll(mAllData);
                        } else {
                            // filter data
                            for (ServiceCategory cat : mAllData) {
                                // A matching category name keeps the whole category with its full
                                // service list.
                                if (cat.getName().toLowerCase(Locale.getDefault()).contains(input)) {
                                    data.add(cat);
                                } else if (mUseServices && cat.getServices() != null) {
                                    // search inside the services
                                    ServiceCategory matchedCategory = null;
                                    for (Service s : cat.getServices()) {
                                        if (s.getName().toLowerCase(Locale.getDefault()).contains(input)) {
                                            if (matchedCategory == null) {
                                                // A clone is used, so the matched services are added
                                                // to a copy and mAllData is not changed by the
                                                // search.
                                                matchedCategory = (ServiceCategory) cat.clone();
                                            }
                                            matchedCategory.getServices().add(s);
                                        }
                                    }
                                    if (matchedCategory != null) {
                                        data.add(matchedCategory);
                                    }
                                }
                            }
                        }
                        reloadData(data);
                    }
                }, QUERY_DELAY);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mSearchBarClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear search
                mSearchBar.setText("");
            }
        });
        // Shows the full list first, before any text is typed.
        reloadData(mAllData);
    }

    private void reloadData(List<ServiceCategory> data) {
        mAdapter.recreateData(data);
        // Only in service mode, and only when something was selected before.
        if (mUseServices && mSelection.size() > 0) {
            // expand the group containing the selected service
            int i = mSelection.indexOfValue(true);
            if (i >= 0) {
                int key = mSelection.keyAt(i);
                for (int index = 0; index < data.size(); index++) {
                    ServiceCategory cat = data.get(index);
                    if (cat.getServices() != null) {
                        for (Service s : cat.getServices()) {
                            if (s.getId() == key) {
                                // expandGroup is called for each group whose services contain that
                                // id.
                                mListView.expandGroup(index);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {

        if (mUseServices) {
            // Group and child positions are packed and then flattened, so the item is read at its
            // real row, which counts any header.
            long pos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
            int flatPos = parent.getFlatListPosition(pos);
            Service service = (Service) parent.getItemAtPosition(flatPos);
            Intent intent = new Intent();
            // The Service is sent as a Serializable in the "selection" extra.
            intent.putExtra("selection", (Serializable) service);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // In category mode child clicks are not handled here, though no children exist there.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition,
                                long id) {
        // Category mode: a tap on a group returns that category at once and never expands it.
        if (!mUseServices) {
            // return user selection
            long pos = ExpandableListView.getPackedPositionForGroup(groupPosition);
            int flatPos = parent.getFlatListPosition(pos);
            ServiceCategory category = (ServiceCategory) parent.getItemAtPosition(flatPos);
            Intent intent = new Intent();
            intent.putExtra("selection", (Serializable) category);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        // Service mode: the default expand or collapse still runs, since false is returned, and
        // 100 ms later the list is scrolled when needed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int firstVisible = mListView.getFirstVisiblePosition();
                        int firstGroup = ExpandableListView.getPackedPositionGroup(mListView.getExpandableListPosition(firstVisible));
                        int lastVisible = mListView.getLastVisiblePosition();
                        int lastGroup = ExpandableListView.getPackedPositionGroup(mListView.getExpandableListPosition(lastVisible));
                        // With groups 3 to 7 visible, tapping 2 scrolls and tapping 5 does not;
                        // when only group 4 fills the screen, tapping it scrolls too, so its row
                        // moves 20 px below the top over 200 ms.
                        if (groupPosition < firstGroup || groupPosition > lastGroup || (groupPosition == firstGroup && groupPosition == lastGroup)) {
                            long pos = ExpandableListView.getPackedPositionForGroup(groupPosition);
                            int flatPos = mListView.getFlatListPosition(pos);
                            mListView.smoothScrollToPositionFromTop(flatPos, 20, 200);
                        }
                    }
                });
            }
        }, 100);
        return false;
    }

    static private class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    /**
     * Base adapter also serves as the list's scroll listener and holds mSections for section
     * indexing.
     */
    class Adapter extends ExpandableListActivity.Adapter {
        private final List<ServiceCategory> mData = new ArrayList<>();
        /**
         * Position of the single open group, -1 when none is open.
         */
        private int mExpandedGroup = -1;

        public Adapter() {
            super();
            if (mSearchBar != null)
                mSearchBar.setHint(getString(R.string.search_service));
        }

        public void recreateData(List<ServiceCategory> data) {
            mData.clear();
            mData.addAll(data);
            // Each section label is the first letter of a category name, uppercased, so "nails"
            // gives "N".
            this.mSections = new String[mData.size()];
            for (int i = 0; i < mData.size(); i++) {
                ServiceCategory category = mData.get(i);
                this.mSections[i] = category.getName().substring(0, 1).toUpperCase(Locale.getDefault());
            }
            notifyDataSetChanged();
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
            if (mExpandedGroup >= 0) {
                // Closing the previous group keeps at most one group open.
                mListView.collapseGroup(mExpandedGroup);
            }
            mExpandedGroup = groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            // Collapsing another group leaves the tracked open group as it is.
            if (groupPosition == mExpandedGroup) {
                mExpandedGroup = -1;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // getChildrenCount returns 0 for a null service list, so the list asks for no children
            // of such a group.
            return mData.get(groupPosition).getServices().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((Service) getChild(groupPosition, childPosition)).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.services_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Then setup each view in the convertView, based on its data item
            Service service = (Service) getChild(groupPosition, childPosition);
            holder.textView.setText(service.getName());
            // update selection
            if (mSelection.get((int) service.getId(), false)) {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.check_mark), null);
            } else {
                // Clearing the drawable matters because a recycled row may still show an earlier
                // check mark.
                holder.textView.setCompoundDrawables(null, null, null, null);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Category mode reports no children, so groups cannot expand.
            if (!mUseServices) return 0;
            ServiceCategory cat = (ServiceCategory) getGroup(groupPosition);
            return cat.getServices() != null ? cat.getServices().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return ((ServiceCategory) getGroup(groupPosition)).getId();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The layout is picked only when inflating; mUseServices does not change after
                // onCreate, so recycled views always match the mode.
                if (!mUseServices) {
                    convertView = getLayoutInflater().inflate(R.layout.services_header_no_services, parent, false);
                } else {
                    convertView = getLayoutInflater().inflate(R.layout.services_header, parent, false);
                }
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.textView = convertView.findViewById(R.id.title);
                holder.imageView = convertView.findViewById(R.id.icon);
            }
            ServiceCategory cat = (ServiceCategory) getGroup(groupPosition);
            holder = (ViewHolder) convertView.getTag();
            holder.textView.setText(cat.getName());
            // load the image
            imageLoader.displayImage(cat.getIconUrl(), holder.imageView);
            // Group check marks appear only in category mode, where the selected ids are category
            // ids.
            if (!mUseServices && mSelection.get((int) cat.getId(), false)) {
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.check_mark), null);
            } else {
                holder.textView.setCompoundDrawables(null, null, null, null);
            }
            return convertView;
        }
    }
}
