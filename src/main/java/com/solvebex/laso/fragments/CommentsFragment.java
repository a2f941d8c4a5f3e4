/*
 * Shows a pull-to-refresh list of comments for a salon, or for one stylist when a nonzero stylist
 * id is set, fetched from the server through Connection. onCreateView builds the list, adapter and
 * refresh and scroll listeners, and onResume triggers getComments while the adapter is still
 * empty. getComments picks the salon or stylist request by mStylistId, fills the adapter and logs
 * one analytics page event per created view. The add-comment menu item opens AddCommentActivity
 * when logged in, otherwise LoginActivity. Error popups report back under the
 * "connectionErrorOnDialog" key, and an answer of 1 pops the back stack.
 */
package com.solvebex.laso.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.AddCommentActivity;
import com.solvebex.laso.activities.BaseActivity;
import com.solvebex.laso.activities.CommentsAdapter;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Comment;
import com.solvebex.laso.models.Salon;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends BaseDetailsFragment implements
		FragmentResultListener {
	/**
	 * Bundle keys under which onSaveInstanceState stores the stylist id and the have-stylists flag
	 * and from which onCreate restores them.
	 */
	private final static String KEY_STYLIST_ID = "stylist_id";
	private final static String KEY_HAVE_STYLISTS = "have_stylists";
	private CommentsAdapter mAdapter;
	private ListView mListView;
	private SwipeRefreshLayout pullToRefresh;
	/**
	 * Zero selects the salon comment request and the salon analytics event; any other value
	 * selects the stylist request and the stylist event.
	 */
	protected long mStylistId;
	/**
	 * Defaults to true and is forwarded to AddCommentActivity as the have_stylists extra.
	 */
	private boolean mHaveStylists = true;
	/**
	 * Cleared in onCreateView and set after the first successful load, so the page event fires
	 * once per created view and not on every refresh.
	 */
	private boolean hasLoggedOnCreate;

	/**
	 * Leaves mStylistId at 0, so this instance shows salon comments.
	 */
	public static CommentsFragment newInstance(Salon salon) {
		CommentsFragment fragment = new CommentsFragment();
		fragment.setSalon(salon);
		return fragment;
	}

	public static CommentsFragment newInstance(Salon salon, long stylistId) {
		CommentsFragment fragment = new CommentsFragment();
		fragment.setSalon(salon);
		fragment.setStylistId(stylistId);
		return fragment;
	}

	public void setStylistId(long stylistId) {
		mStylistId = stylistId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hasLoggedOnCreate = false;
		View rootView = inflater.inflate(R.layout.fragment_salon_comments, container, false);

		mListView = rootView.findViewById(R.id.list);
		TextView emptyView = rootView.findViewById(R.id.empty);
		mListView.setEmptyView(emptyView);

		// The adapter starts empty, which makes onResume issue the first load.
		mAdapter = new CommentsAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			// List View Listener when the refresh action is fired
			@Override
			public void onRefresh() {
				// getComments stops the swipe spinner at once and shows the activity's loading
				// dialog in its place.
				getComments();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// if the list is at the top we can enable the pull to refresh
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

				// Pull to refresh is enabled only while the first row is fully visible, so a
				// downward swipe in the middle of the list scrolls instead of reloading. An empty
				// list has no row, and pulling it retries the load.
				boolean enable = false;

				if (firstVisibleItem == 0) {
					View child = mListView.getChildAt(mListView
							.getFirstVisiblePosition());
					// With no child view at that position, pull to refresh is enabled only when
					// the adapter holds no items.
					enable = totalItemCount == 0;

					if (child != null) {
						Rect visibleRect = new Rect(0, 0, child.getWidth(),
								child.getHeight());
						mListView.getChildVisibleRect(child, visibleRect, null);

						// Example: a first row 120 px tall with 10 px scrolled off has a visible
						// height of 110, so the swipe is disabled.
						enable = visibleRect.height() >= child.getHeight();

					}
				}

				pullToRefresh.setEnabled(enable);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stylist and the have-stylists flag are set by the factory and setters, so they are
		// kept across recreation like the salon.
		if (savedInstanceState != null) {
			mStylistId = savedInstanceState.getLong(KEY_STYLIST_ID);
			mHaveStylists = savedInstanceState.getBoolean(KEY_HAVE_STYLISTS, true);
		}
		setHasOptionsMenu(true);
		// This fragment is both lifecycle owner and listener, so popup answers reach
		// onFragmentResult only while it is at least started.
		getParentFragmentManager().setFragmentResultListener("connectionErrorOnDialog", this, this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(KEY_STYLIST_ID, mStylistId);
		outState.putBoolean(KEY_HAVE_STYLISTS, mHaveStylists);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.comments, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();

		// Returning true consumes the tap so the superclass does not handle it as well.
		if (id == R.id.menu_add_comment) {

			// if logged in move user to add comment screen
			if (App.getInstance().getPreferences().isLoggedIn()) {
				Intent addCommentIntent = new Intent(requireActivity(),
						AddCommentActivity.class);
				// A stylist id of 0 here means the comment is for the salon as a whole.
				addCommentIntent.putExtra("stylist_id", mStylistId);
				addCommentIntent.putExtra("salon", mSalon);
				addCommentIntent.putExtra("have_stylists", mHaveStylists);
				startActivity(addCommentIntent);
			} else {
				// send user to login page
				Intent loginIntent = new Intent(requireActivity(),
						LoginActivity.class);
				startActivity(loginIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads only when the list is empty, so coming back to a filled list keeps its rows until
		// the user pulls to refresh.
		if (mAdapter.getCount() == 0) {
			getComments();
		}
	}

	/**
	 * Load comments from the server
	 */
	private void getComments() {

		if (pullToRefresh.isRefreshing()) {
			pullToRefresh.setRefreshing(false);
		}

		// Captured once, so each callback dismisses the loading dialog on the activity that showed
		// it, even if the fragment has detached in the meantime.
		final FragmentActivity activity = requireActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoadingDialog();
		}

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors without a network response, such as timeouts, show no popup but still
				// fall through to dismiss the loading dialog.
				if (error != null && error.networkResponse != null) {
					// A screen already left, as when it was turned and built again, shows no popup.
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						if (activity instanceof BaseActivity) {
							((BaseActivity) activity).treat401Code();
						}
					} else if (isAdded()) {
						// The popup's answer comes back through onFragmentResult under the same
						// key.
						BaseActivity.showPopUpDialog((BaseActivity) requireActivity(),
								"connectionErrorOnDialog", getString(R.string.error_connection), true);
					}
				}
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).dismissLoadingDialog();
				}
			}
		};

		Response.Listener<JSONArray> listener = new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				try {
					List<Comment> arrayList = new ArrayList<>(
							response.length());
					for (int i = 0; i < response.length(); i++) {
						JSONObject jsonObject = response.getJSONObject(i);
						Comment comment = new Comment(jsonObject);
						arrayList.add(comment);
					}

					// Replaces the whole adapter contents with the freshly parsed list.
					mAdapter.recreateData(arrayList);

					if (!hasLoggedOnCreate) {
						Map<String, String> paramsPage = new HashMap<>();
						if (mStylistId == 0) {
							paramsPage.put("salon", mSalon.getName());
							Analytics.logEvent("page_salon_comments", paramsPage);
						} else {
							paramsPage.put("stylist", Long.toString(mStylistId));
							Analytics.logEvent("page_stylist_comments", paramsPage);
						}
						hasLoggedOnCreate = true;
					}
				} catch (Exception ex) {
					FirebaseCrashlytics.getInstance().recordException(ex);
					BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "connectionErrorOnDialog",
							getString(R.string.error_connection), true);
				}
				// Reached on both the success and the parse-failure path, so the dialog closes
				// either way.
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).dismissLoadingDialog();
				}
			}
		};

		if (mStylistId == 0) {
			Connection.getSalonComments(requireActivity().getApplicationContext(),
					mSalon.getId(), listener, errorListener);
		} else {
			Connection.getStylistComments(requireActivity().getApplicationContext(),
					mStylistId, listener, errorListener);
		}
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle result) {
		// Bundle.getInt returns 0 when "answer" is absent, so a result without it does nothing.
		int answer = result.getInt("answer");
		if (answer == 1 && requestKey.equals("connectionErrorOnDialog")) {
			// Leaves the comments screen.
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Stored in saved state, so the value set before the fragment is shown survives recreation.
	 */
	public void setHasStylists(boolean hasStylists){
		mHaveStylists = hasStylists;
	}
}
