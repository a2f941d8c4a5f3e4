/*
 * Abstract base for screens showing an ExpandableListView with fast scrolling, an empty view and a
 * search bar with a clear button. Its inner Adapter maps fast-scroll sections to groups: section
 * numbers equal group numbers, and the adapter also follows scroll state so that during a fling it
 * turns a group into the flat list position of its header.
 */
package com.solvebex.laso.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.solvebex.laso.R;

public abstract class ExpandableListActivity extends BaseMenuActivity implements View.OnFocusChangeListener {
	
	public static final String EXTRA_HEADER="header";
	public static final String EXTRA_SELECTION="selection";
	protected static final int QUERY_DELAY = 400;

	protected ExpandableListView mListView;
	protected EditText mSearchBar;
	protected ImageView mSearchBarClear;

	abstract class Adapter extends BaseExpandableListAdapter implements SectionIndexer, AbsListView.OnScrollListener {

		private boolean mManualScroll;
		/**
		 * Labels for the fast-scroll index; empty until a subclass fills them.
		 */
		protected String [] mSections = new String[0];

		public Adapter() {}

		@Override
		public int getPositionForSection(int section) {
			if (!mManualScroll) {
				return section;
			} else {
				// Expanded groups above the target make flat positions differ from group numbers,
				// so the header's flat position is looked up.
				return mListView.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(section));
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			// Converts the flat position to a packed one and takes its group, which is the
			// section.
			return ExpandableListView.getPackedPositionGroup(mListView.getExpandableListPosition(position));
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

		@Override
		public void onScrollStateChanged(AbsListView v, int state) {
			// Set only while flinging; every other scroll state switches getPositionForSection
			// back to returning the section itself.
			mManualScroll = state == AbsListView.OnScrollListener.SCROLL_STATE_FLING;
		}

		@Override
		public void onScroll(AbsListView v, int firstVisible, int visibleCount, int total) { }

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_expandable_list);

		mListView = findViewById(R.id.listview);
		mListView.setFastScrollEnabled(true);
		mListView.setEmptyView(findViewById(R.id.empty));
		
		mSearchBar = findViewById(R.id.search_bar);
		mSearchBarClear = findViewById(R.id.search_bar_clear);
	}
}
