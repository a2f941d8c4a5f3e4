/*
 * Lets the user pick a city from a list loaded from the database, grouped under initial-letter
 * headers in an expandable list whose groups stay expanded. The search bar filters the in-memory
 * list by case-insensitive substring after a pause in typing. reloadData rebuilds the groups
 * through the adapter and re-expands them all. Tapping a city returns it as the selection extra
 * with RESULT_OK and closes the screen. The list view, search bar, clear button, section labels,
 * query delay and database handler come from ExpandableListActivity.
 */
package com.solvebex.laso.activities;

import android.app.Activity;
import android.content.Intent;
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

import com.solvebex.laso.R;
import com.solvebex.laso.models.City;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class CitiesActivity extends ExpandableListActivity implements ExpandableListView.OnChildClickListener {
    
    /**
     * Holds the current groups as a list of city lists. mSections holds the matching header
     * labels.
     */
    class Adapter extends ExpandableListActivity.Adapter {
        private final List<List<City>> mData = new ArrayList<>();
        
        public Adapter() {
            super();
            
            // The search hint is set only when the base layout provides a search bar.
            if (mSearchBar != null) {
                mSearchBar.setHint(getString(R.string.search_city));
            }
        }
        
        /**
         * Expects every city name to be non-empty, since charAt(0) would throw otherwise. It also
         * expects cities with the same initial to sit next to each other, or a letter gets several
         * groups. For Alba, Avila, Burgos it builds groups [Alba, Avila] and [Burgos] with headers
         * A and B. An empty list gives no groups.
         */
        public void recreateData(List<City> list) {
            mData.clear();
            char marker = 0;
            
            for (City city : list) {
                char currentLetter = Character.toUpperCase(city.getName().charAt(0));
                
                // A new group starts on a new initial letter; cities with negative ids stay in the current group
                if ((marker == 0) || ((marker != currentLetter) && (city.getId() >= 0))) {
                    marker = currentLetter;
                    mData.add(new LinkedList<City>());
                }
                
                mData.get(mData.size() - 1).add(city);
            }

            mSections = new String[mData.size()];

            for (int i = 0; i < mData.size(); i++) {
                City item = mData.get(i).get(0);

                // A group led by a negative-id city gets an empty header.
                if (item.getId() >= 0) {
                    mSections[i] = item.getName().substring(0, 1).toUpperCase(Locale.getDefault());
                } else {
                    mSections[i] = "";
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The city's own id is used, so it can be negative.
            return ((City) getChild(groupPosition, childPosition)).getId();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.areas_item, parent, false);

                holder = new ViewHolder();
                holder.textView = view.findViewById(R.id.text);
                
                view.setTag(holder);
            } else {
                view = convertView;
                
                holder = (ViewHolder) view.getTag();
            }
            
            City item = (City) getChild(groupPosition, childPosition);
            holder.textView.setText(item.getName());

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mData.get(groupPosition).size();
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.areas_header, parent, false);
                
                holder = new ViewHolder();
                holder.textView = view.findViewById(R.id.text);
                
                view.setTag(holder);
            } else {
                view = convertView;
                
                holder = (ViewHolder) view.getTag();
            }

            holder.textView.setText(mSections[groupPosition]);

            return view;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
    }
    
    /**
     * Caches the row TextView in the view tag for both child and header rows.
     */
    private static class ViewHolder {
        public TextView textView;
    }
    
    private Adapter mAdapter;
    /**
     * Full city list loaded once in onCreate. Every filter pass starts from it.
     */
    private List<City> mAllData;
    /**
     * Bound to the main looper, so delayed filtering runs on the UI thread where the adapter may
     * be changed.
     */
    private Handler mQHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAdapter = new Adapter();
        
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnChildClickListener(this);
        // No expand arrow is shown, since groups are never left collapsed.
        mListView.setGroupIndicator(null);

        mQHandler = new Handler(Looper.getMainLooper());
        
        // Groups are kept expanded at all times
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            
            @Override
            public void onGroupCollapse(int groupPosition) {
                mListView.expandGroup(groupPosition);
            }
        });
        
        mAllData = mDBHandler.getCities();

        mSearchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                // The clear button shows only while there is text to clear.
                if (text.toString().isEmpty()) {
                    mSearchBarClear.setVisibility(View.GONE);
                } else {
                    mSearchBarClear.setVisibility(View.VISIBLE);
                }

                // Filtering is delayed until typing pauses
                mQHandler.removeCallbacksAndMessages(null);
                // Each keystroke drops the pending run first, so only the text present when typing
                // pauses for QUERY_DELAY gets filtered.
                mQHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Both sides are lowercased, so typing BUR matches Burgos anywhere in the
                        // name.
                        String constraint = text.toString().toLowerCase(Locale.getDefault());

                        List<City> filtered = new ArrayList<>(mAllData.size());

                        // An empty query shows every city again.
                        if (TextUtils.isEmpty(constraint)) {
                            filtered.addAll(mAllData);
                        } else {
                            for (City item : mAllData) {
                                if (item.getName().toLowerCase(Locale.getDefault()).contains(constraint)) {
                                    filtered.add(item);
                                }
                            }
                        }
                        
                        // The filter keeps mAllData's order, so matching cities stay adjacent
                        // under their letter.
                        reloadData(filtered);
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
                // Clearing the text fires onTextChanged, which hides the button and reloads the
                // full list after the delay.
                mSearchBar.setText("");
            }
        });
        
        reloadData(mAllData);
    }

    /**
     * Groups from recreateData start collapsed, so each one is expanded right after the rebuild.
     */
    private void reloadData(List<City> list) {
        mAdapter.recreateData(list);
        int groupCount = mAdapter.getGroupCount();
        

        for(int i = 0; i < groupCount; i++) {
            mListView.expandGroup(i);
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Turns the group and child pair into a flat list position and reads the City at that
        // position. This gives the same object as the adapter's getChild.
        City selection = (City) mListView.getItemAtPosition(mListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
        
        Intent result = new Intent();
        // putExtra accepts City here, which requires City to be Parcelable or Serializable.
        result.putExtra("selection", selection);
        setResult(Activity.RESULT_OK, result);
        finish();
        
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
