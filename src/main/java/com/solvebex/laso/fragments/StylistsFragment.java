/*
 * Shows the stylists of the salon held in mSalon as a pull-to-refresh list. onCreate builds a map
 * from service category id to icon URL and the image options, onCreateView wires the list, adapter
 * and refresh gesture, and onResume fetches only while the list is empty. getStylists asks
 * Connection for the salon's stylists, parses the JSON into Stylist objects and hands them to the
 * adapter. Failures raise a popup keyed "connectionErrorOnDialog", whose answer comes back through
 * onFragmentResult. Taps on a row open booking, login, a salon recommendation dialog or the
 * comments screen, depending on the view tapped and the login state.
 */
package com.solvebex.laso.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.BaseActivity;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.ui.StylistProgramLayout;
import com.solvebex.laso.ui.StylistServicesLayout;
import com.solvebex.laso.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class StylistsFragment extends BaseDetailsFragment implements FragmentResultListener {
	
	private ListView mListView;
    	private SwipeRefreshLayout pullToRefresh;
	private Adapter mAdapter;
	
	private DisplayImageOptions mStylistImageOptions;
	private ImageLoader imageLoader;
	/**
	 * Category id to icon URL, filled once in onCreate and handed to every row's services layout;
	 * if the database returns two categories with one id, the later icon wins.
	 */
	private Map<Long, String> mCategories;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		List<ServiceCategory> categories = App.getInstance().getDatabase().getServiceCategories();
		mCategories = new HashMap<>();
		for(ServiceCategory category: categories)
			mCategories.put(category.getId(), category.getIconUrl());
		
		// The same placeholder covers both an empty URI and a failed load. resetViewBeforeLoading
		// clears a recycled row's old avatar before the new one arrives.
		mStylistImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
				.showImageOnFail(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.build();
		imageLoader = ImageLoader.getInstance();
		// Registered on the parent manager and tied to this fragment's lifecycle, so the popup's
		// answer reaches onFragmentResult only while this fragment is at least started.
		getParentFragmentManager().setFragmentResultListener("connectionErrorOnDialog", this, this);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_salon_stylists, container, false);

		mListView = rootView.findViewById(R.id.list);
		// The empty view shows whenever the adapter has no rows, including before the first
		// response arrives.
		mListView.setEmptyView(rootView.findViewById(R.id.empty));
		mAdapter = new Adapter();
		mListView.setAdapter(mAdapter);
		pullToRefresh = rootView.findViewById(R.id.pullToRefresh);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getStylists();
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Refresh is allowed only when the first row is fully visible, so a downward swipe
				// in a scrolled list scrolls instead of refreshing. Example: a 200px first row
				// with 30px scrolled off gives a visible height of 170, which is less than 200, so
				// refresh is disabled.
				boolean enabled = false;
				if(firstVisibleItem == 0) {
					final View child = mListView.getChildAt(mListView.getFirstVisiblePosition());
					if (child != null) {
						Rect rect = new Rect(0, 0, child.getWidth(), child.getHeight());
						mListView.getChildVisibleRect(child, rect, null);
						enabled = rect.height() >= child.getHeight();
					}
				}
				pullToRefresh.setEnabled(enabled);
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Coming back from booking or comments keeps the loaded rows. A salon with no stylists
		// fetches again on every resume.
		if(mAdapter.getCount() == 0)
			getStylists();
	}

	private void getStylists() {
		// The swipe spinner is hidden at once because the activity's loading dialog takes its
		// place.
		if(pullToRefresh.isRefreshing()) {
			pullToRefresh.setRefreshing(false);
		}

		// Captured once so that both callbacks dismiss the dialog on the activity that showed it.
		// A host that is not a BaseActivity gets no dialog at all.
		final FragmentActivity activity = requireActivity();
		if(activity instanceof BaseActivity) {
			((BaseActivity)activity).showLoadingDialog();
		}
		
		Connection.getSalonStylists(requireActivity().getApplicationContext(), mSalon.getId(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray json) {
				try {
					// Any parse failure throws away the whole response, and the adapter keeps its
					// previous rows.
					List<Stylist> stylists = new ArrayList<>(json.length());
					for(int index=0; index<json.length(); index++) {
						Stylist stylist = new Stylist(json.getJSONObject(index));
						// Each stylist's salon type is set from the salon shown here, so the
						// TYPE_NO_PARTNER check in onClick follows this screen's salon.
						stylist.getSalon().setType(mSalon.getType());
						stylists.add(stylist);
					}
					// Replaces the list as a whole, so a refresh never appends duplicates.
					mAdapter.recreateData(stylists);
					Map<String, String> params = new HashMap<>();
					params.put("salon", mSalon.getName());
					Analytics.logEvent("page_stylists", params);
				} catch(Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					BaseActivity.showPopUpDialog((BaseActivity)requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
				}
				if(activity instanceof BaseActivity) {
					((BaseActivity)activity).dismissLoadingDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors without a network response, such as a timeout or no connection, show no
				// popup. They only dismiss the loading dialog below.
				if(error != null && error.networkResponse != null) {
					// A 401 is passed to the activity and shows no connection popup. Nor does an
					// error that comes once the screen is left, as when it was turned and built again.
					if(error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						if(activity instanceof BaseActivity)
							((BaseActivity)activity).treat401Code();
					}
					else if(isAdded()){
						BaseActivity.showPopUpDialog((BaseActivity)requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
					}
				}
				if(activity instanceof BaseActivity) {
					((BaseActivity)activity).dismissLoadingDialog();
				}
			}
		});
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle bundle) {
		// A missing "answer" reads as 0. Only answer 1 on the error key pops this fragment off the
		// parent back stack, and any other answer leaves the screen as it is.
		int answer = bundle.getInt("answer");
		if(answer == 1 && requestKey.equals("connectionErrorOnDialog")){
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Only the salon id is passed, so the details screen must look the salon up itself.
	 */
	public void goToDetails(Salon salon) {
		Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
		intent.putExtra("salon_id", salon.getId());
		startActivity(intent);
	}
	
	/**
	 * Acts as the click listener for the booking button, rating bar and comments text of every
	 * row. Each of those views carries its row's Stylist in its tag, so onClick needs no position.
	 */
	class Adapter extends BaseAdapter implements View.OnClickListener{
		/**
		 * Owned by the adapter. recreateData copies into it, so later changes to the caller's list
		 * do not affect the rows.
		 */
		private final List<Stylist> mData = new ArrayList<Stylist>();

		public void recreateData(List<Stylist> data) {
			mData.clear();
			mData.addAll(data);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflation, hiding the salon-level fields and attaching listeners happen once per new
			// row, because none of them depend on the position.
			if(convertView == null) {
				convertView = requireActivity().getLayoutInflater().inflate(R.layout.stylist_list_item, parent, false);
				holder = new ViewHolder();
				
				convertView.findViewById(R.id.salon_name).setVisibility(View.GONE);
				convertView.findViewById(R.id.address).setVisibility(View.GONE);
				convertView.findViewById(R.id.distance).setVisibility(View.GONE);
				convertView.findViewById(R.id.appointments).setVisibility(View.GONE);
				
				holder.icon = convertView.findViewById(R.id.avatar);
				holder.title = convertView.findViewById(R.id.title);
				holder.services = convertView.findViewById(R.id.services);
				holder.program = convertView.findViewById(R.id.program);
				
				holder.reserveButton = convertView.findViewById(R.id.program_btn);
				holder.reserveButton.setOnClickListener(this);
				
				holder.rating = convertView.findViewById(R.id.ratingBar);
				holder.rating.setOnClickListener(this);

				holder.comments = convertView.findViewById(R.id.comments);
				holder.comments.setOnClickListener(this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			Stylist stylist = (Stylist)getItem(position);
			
			// A null, empty or literal "null" string counts as having no image.
			if(stylist.getImage() != null && !stylist.getImage().isEmpty() && !stylist.getImage().equalsIgnoreCase("null")){
				imageLoader.displayImage(stylist.getImage(), holder.icon, mStylistImageOptions);
			}
			else{
				// A load still running for the stylist this row showed before would otherwise
				// replace the placeholder when it ends.
				imageLoader.cancelDisplayTask(holder.icon);
				holder.icon.setImageResource(R.drawable.placeholder_stylist);
				holder.icon.setAdjustViewBounds(true);
			}
			
			holder.title.setText(stylist.getName());
			holder.program.setProgram(stylist.getWorking(), stylist.getServerDate());
			holder.services.setServices(stylist.getSalon().getServices(), mCategories);

			// Tags are set again on every bind so that a recycled row's buttons point to the
			// stylist now shown, not the one shown before.
			holder.reserveButton.setTag(stylist);
			holder.rating.setRating(stylist.getRating());

			holder.rating.setTag(stylist);
			// The count picks the plural form and also fills the number in the text.
			String commentsString = getResources().getQuantityString(R.plurals.comments, stylist.getNbComments(),  stylist.getNbComments());
			holder.comments.setText(commentsString);
			holder.comments.setTag(stylist);

			return convertView;
		}

		@Override
		public void onClick(View view) {
			// Shared by both branches. Analytics are logged only after the screen change has
			// started.
			Map<String, String> params = new HashMap<>();
			params.put("salon", mSalon.getName());

			if(view.getId() == R.id.program_btn){
				Stylist stylist = (Stylist)view.getTag();
				if(App.getInstance().getPreferences().isLoggedIn()) {
					// TYPE_NO_PARTNER salons cannot be booked here. The dialog offers the salon
					// details instead.
					if(stylist.getSalon().getType() != Salon.TYPE_NO_PARTNER) {
						Intent intent = new Intent(getActivity(), AppointmentActivity.class);
						intent.putExtra("salon", mSalon);
						intent.putExtra("stylist", stylist);

						// Every extra of the host activity's intent is copied onto the booking
						// intent. Because this comes after the puts above, a host extra named
						// "salon" or "stylist" would replace them.
						Intent activityIntent = requireActivity().getIntent();
						if(activityIntent != null) {
							Bundle activityIntentExtras = activityIntent.getExtras();
							if (activityIntentExtras != null) {
								intent.putExtras(activityIntentExtras);
							}
						}

						startActivity(intent);
						params.put("stylist", Long.toString(stylist.getId()));
						Analytics.logEvent("stylists_make_appointment", params);
					} else {
						Utils.showRecommendSalonDialog(requireActivity(), mSalon, new Utils.responseAlert() {
							@Override
							public void onChooseFirst() {
								goToDetails(mSalon);
							}});
					}
				} else {
					// Logged-out users go to login and no event is logged, so booking needs
					// another tap after signing in.
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
				}
			} else if(view.getId() == R.id.ratingBar || view.getId() == R.id.comments) {
				Stylist stylist = (Stylist)view.getTag();

				// The comments screen replaces R.id.content in the parent manager. It is added to
				// the back stack so that Back returns to this list.
				CommentsFragment fragment = CommentsFragment.newInstance(mSalon, stylist.getId());

				FragmentTransaction currentTransaction = getParentFragmentManager().beginTransaction();
				currentTransaction.addToBackStack(null);
				currentTransaction.replace(R.id.content, fragment);
				currentTransaction.commit();
				params.put("stylist", Long.toString(stylist.getId()));
				Analytics.logEvent("stylists_comments", params);
			}
		}

	}

	/**
	 * Caches a row's subviews in the convertView tag. Being static, it holds no reference to the
	 * fragment.
	 */
	private static class ViewHolder{
		public ImageView icon;
		public TextView title;
		public StylistServicesLayout services;
		public StylistProgramLayout program;
		public TextView reserveButton;
		public RatingBar rating;
		public TextView comments;
	}
}
