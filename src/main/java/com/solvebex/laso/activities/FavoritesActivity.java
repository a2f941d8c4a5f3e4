/*
 * Shows the logged-in user's favourite salons or favourite stylists in one list, with a radio
 * group switching between the two. onCreate builds a category-icon map and wires the list, and
 * onResume, a tab switch or a pull-to-refresh calls reload. reload either redraws from the lists
 * already held in memory or downloads them through Connection, stores them in mSalons or
 * mStylists, then calls refreshScreen to bind a new Adapter for the current mType. Row taps go to
 * goToDetails, while the booking button, rating bar and comments in each row are handled by
 * Adapter.onClick, which records the tapped item in mSelectedItem before navigating.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.ui.StylistServicesLayout;
import com.solvebex.laso.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FavoritesActivity extends BaseMenuActivity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	/**
	 * Values of mType; each one picks both the list that is shown and the row layout used to draw
	 * it.
	 */
	private static final int TYPE_SALONS = 0;
	private static final int TYPE_STYLISTS = 1;

	private ListView mListView;
	private SwipeRefreshLayout pullToRefresh;

	/**
	 * Both lists stay null until their first successful download; after that each is replaced as a
	 * whole, never edited in place.
	 */
	private List<Salon> mSalons;
	private List<Stylist> mStylists;
	/**
	 * Read by reload, onResume and refreshScreen, and changed only by onCheckedChanged.
	 */
	private int mType = TYPE_SALONS;
	/**
	 * Maps a service category id to its icon URL, for StylistServicesLayout.setServices in stylist
	 * rows; it is filled once here from the local database.
	 */
	private Map<Long, String> mCategories;

	// item whose button was last clicked in the list
	private Object mSelectedItem;

	private DisplayImageOptions mSalonImageOptions;
	private DisplayImageOptions mStylistImageOptions;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		List<ServiceCategory> serviceCategories = App.getInstance().getDatabase().getServiceCategories();
		mCategories = new HashMap<Long, String>();
		for (ServiceCategory sc : serviceCategories) {
			mCategories.put(sc.getId(), sc.getIconUrl());
		}

		RadioGroup radioGroup = findViewById(R.id.radio_group);
		// The check happens before the listener is attached, so this initial selection does not
		// fire onCheckedChanged or start a reload.
		radioGroup.check(R.id.radio_salons);
		radioGroup.setOnCheckedChangeListener(this);

		mListView = findViewById(R.id.list);
		// The empty view also appears before any data arrives, because getCount returns 0 while
		// the lists are null.
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnItemClickListener(this);

		// Binds an adapter over null lists, so only the empty view shows; the first download is
		// started by onResume, which finds the list null.
		refreshScreen();

		pullToRefresh = findViewById(R.id.pullToRefresh);
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull always forces a download, even when a list is already held in memory.
				reload(true);
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is enabled only while the first row is visible, so a downward
				// drag in the middle of the list scrolls it instead of reloading.
				pullToRefresh.setEnabled((firstVisibleItem == 0));
			}
		});

		// The placeholder is shown for an empty URI or a failed load, and resetViewBeforeLoading
		// clears a recycled row's previous picture while the new one loads.
		mSalonImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ContextCompat.getDrawable(this, R.drawable.placeholder_salon))
				.showImageOnFail(ContextCompat.getDrawable(this, R.drawable.placeholder_salon))
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		mStylistImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ContextCompat.getDrawable(this, R.drawable.placeholder_stylist))
				.showImageOnFail(ContextCompat.getDrawable(this, R.drawable.placeholder_stylist))
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();

		imageLoader = ImageLoader.getInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onItemClick disables the list before leaving, so it is enabled again here when the user
		// comes back.
		mListView.setEnabled(true);

		// Downloads only when the current list is null or empty, so returning from a details
		// screen keeps a loaded list but retries an empty one on every resume.
		switch (mType) {
			case TYPE_SALONS:
				if (mSalons == null || mSalons.isEmpty()) {
					reload(true);
				}
				break;

			case TYPE_STYLISTS:
				if (mStylists == null || mStylists.isEmpty()) {
					reload(true);
				}
				break;
		}
	}

	/**
	 * A new Adapter is needed on each call because Adapter fixes its type in the constructor.
	 */
	private void refreshScreen() {
		Adapter adapter = new Adapter(mType);
		mListView.setAdapter(adapter);
	}

	/**
	 * With forceDownload false and a non-empty list for mType, the list is only redrawn and a page
	 * event is logged, with no request. Otherwise the matching list is downloaded. The "user"
	 * parameter is used only by that page event.
	 */
	private void reload(boolean forceDownload) {
		Map<String, String> params = new HashMap<>();
		params.put("user", Integer.toString(mPrefs.getLoggedInUser().getId()));

		switch (mType) {
			case TYPE_SALONS:
				if (mSalons != null && !mSalons.isEmpty() && !forceDownload) {
					refreshScreen();
					Analytics.logEvent("page_favorites_salons", params);
					return;
				}
				break;

			case TYPE_STYLISTS:
				if (mStylists != null && !mStylists.isEmpty() && !forceDownload) {
					refreshScreen();
					Analytics.logEvent("page_favorites_stylists", params);
					return;
				}
				break;
		}

		if (mType == TYPE_SALONS || mType == TYPE_STYLISTS) {
			// The swipe spinner is stopped here because the loading dialog shows progress instead.
			if (pullToRefresh.isRefreshing())
				pullToRefresh.setRefreshing(false);
			showLoadingDialog();

			// Shared by both requests below.
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse (VolleyError error){
					dismissLoadingDialog();
					// A 401 goes to treat401Code; any other status, or no response at all,
					// shows a connection error.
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
			};

			switch (mType) {
				case TYPE_SALONS: {
					// Any exception while parsing is recorded and shown as a connection error, and
					// mSalons keeps its previous value.
					Connection.getFavoriteSalons(getApplicationContext(), new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray jsonArray) {
							dismissLoadingDialog();
							try {
								List<Salon> salons = new ArrayList<>(jsonArray.length());
								for (int i = 0; i < jsonArray.length(); i++) {
									Salon salon = Salon.parseSalonBasicFields(jsonArray.getJSONObject(i));
									salons.add(salon);
								}
								// Assigned only after every element has parsed, so a failure
								// partway through leaves the old list shown.
								mSalons = salons;
								// refreshScreen uses whatever mType is current when the response
								// arrives, not the type the request was made for.
								refreshScreen();
							} catch (Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								showConnectionError();
							}
						}
					}, errorListener);
				} break;

				case TYPE_STYLISTS: {
					Connection.getFavoriteStylists(getApplicationContext(), new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray jsonArray) {
							dismissLoadingDialog();
							try {
								List<Stylist> stylists = new ArrayList<>(jsonArray.length());
								for (int i = 0; i < jsonArray.length(); i++) {
									Stylist stylist = new Stylist(jsonArray.getJSONObject(i));
									stylists.add(stylist);
								}
								mStylists = stylists;
								refreshScreen();
							} catch (Exception e) {
								FirebaseCrashlytics.getInstance().recordException(e);
								showConnectionError();
							}
						}
					}, errorListener);
				} break;
			}
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialogFragment) {
		// A positive click on the dialog tagged "connectionErrorOnDialog" closes this screen; the
		// superclass still handles the click afterwards.
		String tag = dialogFragment.getTag();
		if (tag != null) {
			if ("connectionErrorOnDialog".equals(tag)) {
				this.finish();
			}
		}
		super.onDialogPositiveClick(dialogFragment);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Tab switches use reload(false), so a tab whose list is already loaded redraws from
		// memory and an empty one downloads.
		if (checkedId == R.id.radio_salons) {
			mType = TYPE_SALONS;
			reload(false);
		} else if (checkedId == R.id.radio_stylists) {
			mType = TYPE_STYLISTS;
			reload(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Disabled so a second tap cannot start another screen; it is enabled again in onResume,
		// or in goToDetails when a stylist cannot be opened.
		mListView.setEnabled(false);
		Object item = parent.getItemAtPosition(position);
		goToDetails(item);
	}

	/**
	 * Salons and active stylists both open SalonDetailsActivity with a salon id; for a stylist it
	 * is the id of the stylist's salon. A stylist whose status is 0 or lower opens nothing and
	 * enables the list again.
	 */
	public void goToDetails(Object item) {
		Map<String, String> params = new HashMap<>();
		if (item instanceof Salon) {
			Intent i = new Intent(this, SalonDetailsActivity.class);
			Salon salon = (Salon) item;
			i.putExtra("salon_id", salon.getId());

			params.put("salon", salon.getName());
			params.put("from_salon", Long.toString(salon.getId()));
			Analytics.logEvent("favorites_details", params);
			startActivity(i);
		} else if (item instanceof Stylist) {
			Stylist stylist = (Stylist) item;
			if (stylist.getStatus() > 0) {
				Intent i = new Intent(this, SalonDetailsActivity.class);
				i.putExtra("salon_id", stylist.getSalon().getId());

				params.put("salon", stylist.getSalon().getName());
				params.put("from_salon", Long.toString(stylist.getSalon().getId()));
				params.put("stylist", Long.toString(stylist.getId()));
				Analytics.logEvent("favorites_details", params);
				startActivity(i);
			} else {
				mListView.setEnabled(true);
			}
		}
	}

	/**
	 * Holds a fixed type but reads the outer lists live. getCount guards against null lists;
	 * getItem and getItemId do not, and the list only calls them for positions below getCount.
	 */
	private class Adapter extends BaseAdapter implements View.OnClickListener {
		private final int mType;

		public Adapter(int type) {
			mType = type;
		}

		@Override
		public int getCount() {
			switch (mType) {
				case TYPE_SALONS:
					return mSalons != null ? mSalons.size() : 0;

				case TYPE_STYLISTS:
					return mStylists != null ? mStylists.size() : 0;

				default:
					return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			switch (mType) {
				case TYPE_SALONS:
					return mSalons.get(position);

				case TYPE_STYLISTS:
					return mStylists.get(position);

				default:
					return null;
			}
		}

		@Override
		public long getItemId(int position) {
			switch (mType) {
				case TYPE_SALONS:
					return mSalons.get(position).getId();

				case TYPE_STYLISTS:
					return mStylists.get(position).getId();

				default:
					return 0;
			}
		}

		/**
		 * Views are reused. On inflate, the unused badge and program views are hidden and this
		 * adapter is attached as click listener once. On every bind, the tags are reset to the
		 * current salon, so onClick always gets the row's present item.
		 */
		private View getSalonView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.salon_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.avatar);
				convertView.findViewById(R.id.badge).setVisibility(View.GONE);
				convertView.findViewById(R.id.program).setVisibility(View.GONE);
				holder.title = convertView.findViewById(R.id.title);
				holder.address = convertView.findViewById(R.id.address);
				holder.distance = convertView.findViewById(R.id.distance);
				holder.nbReservations = convertView.findViewById(R.id.price);
				holder.reserveButton = convertView.findViewById(R.id.btnProg);
				holder.reserveButton.setOnClickListener(this);
				holder.rating = convertView.findViewById(R.id.ratingBar);
				holder.rating.setOnClickListener(this);
				holder.comments = convertView.findViewById(R.id.comments);
				holder.comments.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Salon item = (Salon) getItem(position);
			// An image string equal to "null", in any case, is treated the same as a missing
			// image.
			if (item.getImage() != null && !item.getImage().isEmpty() && !item.getImage().equalsIgnoreCase("null")) {
				imageLoader.displayImage(item.getImage(), holder.icon, mSalonImageOptions);
			} else {
				holder.icon.setImageResource(R.drawable.placeholder_salon);
				holder.icon.setAdjustViewBounds(true);
			}
			holder.title.setText(item.getName());
			holder.address.setText(item.getAddress());
			String distanceString = null;
			// Distance is treated as metres: 2500 is over 1000, so the kilometres text gets 2.5;
			// 800 uses the metres text; 0 or less hides the view but keeps its space.
			if (item.getDistance() > 1000.0) {
				distanceString = getResources().getString(R.string.kilometers, item.getDistance() / 1000.0);
				holder.distance.setVisibility(View.VISIBLE);
			} else if (item.getDistance() > 0) {
				distanceString = getResources().getString(R.string.meters, item.getDistance());
				holder.distance.setVisibility(View.VISIBLE);
			} else {
				holder.distance.setVisibility(View.INVISIBLE);
			}
			// When distanceString stays null, this clears text left on a recycled row.
			holder.distance.setText(distanceString);
			// The view with id price holds the appointment count; the plural form is chosen by
			// that count.
			holder.nbReservations.setText(getResources().getQuantityString(R.plurals.appointments, item.getNbAppointments(), item.getNbAppointments()));
			holder.reserveButton.setTag(item);
			holder.rating.setRating(item.getRating());
			holder.rating.setTag(item);
			String commentString = getResources().getQuantityString(R.plurals.comments, item.getNbComments(), item.getNbComments());
			holder.comments.setText(commentString);
			holder.comments.setTag(item);

			return convertView;
		}

		private View getStylistView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.stylist_list_item, parent, false);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.avatar);
				holder.title = convertView.findViewById(R.id.title);
				holder.salonName = convertView.findViewById(R.id.salon_name);
				holder.address = convertView.findViewById(R.id.address);
				// Stylist rows never show distance, and the appointments view is forced visible
				// whatever the layout's default is.
				convertView.findViewById(R.id.distance).setVisibility(View.GONE);
				holder.nbReservations = convertView.findViewById(R.id.appointments);
				holder.nbReservations.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.program).setVisibility(View.GONE);
				holder.services = convertView.findViewById(R.id.services);
				holder.reserveButton = convertView.findViewById(R.id.program_btn);
				holder.reserveButton.setOnClickListener(this);
				holder.rating = convertView.findViewById(R.id.ratingBar);
				holder.rating.setOnClickListener(this);
				holder.comments = convertView.findViewById(R.id.comments);
				holder.comments.setOnClickListener(this);
				holder.errorMessage = convertView.findViewById(R.id.errorMessage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Stylist item = (Stylist) getItem(position);
			if (item.getImage() != null && !item.getImage().isEmpty() && !item.getImage().equalsIgnoreCase("null")) {
				imageLoader.displayImage(item.getImage(), holder.icon, mStylistImageOptions);
			} else {
				holder.icon.setImageResource(R.drawable.placeholder_stylist);
				holder.icon.setAdjustViewBounds(true);
			}
			holder.title.setText(item.getName());
			holder.salonName.setText(item.getSalon().getName());

			// Status above 0 gives a full row. Otherwise only the name, image and a not-in-system
			// message show. Both branches set every visibility because a recycled view may carry
			// the other state. The hidden views keep stale tags, but they cannot be tapped.
			if (item.getStatus() > 0) {
				holder.address.setText(item.getSalon().getAddress());
				holder.nbReservations.setText(getResources().getQuantityString(R.plurals.appointments, item.getAppointments(), item.getAppointments()));
				holder.services.setServices(item.getSalon().getServices(), mCategories);
				holder.reserveButton.setTag(item);
				holder.rating.setRating(item.getRating());
				holder.rating.setTag(item);
				String commentString = getResources().getQuantityString(R.plurals.comments, item.getNbComments(), item.getNbComments());
				holder.comments.setText(commentString);
				holder.comments.setTag(item);

				holder.salonName.setVisibility(View.VISIBLE);
				holder.address.setVisibility(View.VISIBLE);
				holder.services.setVisibility(View.VISIBLE);
				holder.nbReservations.setVisibility(View.VISIBLE);
				holder.reserveButton.setVisibility(View.VISIBLE);
				holder.rating.setVisibility(View.VISIBLE);
				holder.comments.setVisibility(View.VISIBLE);
				holder.errorMessage.setVisibility(View.GONE);
			} else {
				holder.salonName.setVisibility(View.GONE);
				holder.services.setVisibility(View.GONE);
				holder.address.setVisibility(View.GONE);
				holder.nbReservations.setVisibility(View.GONE);
				holder.reserveButton.setVisibility(View.GONE);
				holder.rating.setVisibility(View.GONE);
				holder.comments.setVisibility(View.GONE);
				holder.errorMessage.setVisibility(View.VISIBLE);
				holder.errorMessage.setText(getString(R.string.stylist_not_in_system));
			}

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Dispatches on the adapter's own fixed type, not the activity's current mType.
			switch (mType) {
				case TYPE_SALONS:
					return getSalonView(position, convertView, parent);
				case TYPE_STYLISTS:
					return getStylistView(position, convertView, parent);
				default:
					return null;
			}
		}

		/**
		 * Onclick listener (reservation button, rating bar, comments)
		 * @param view the clicked view
		 */
		@Override
		public void onClick(View view) {
			// The tag is set while binding the row. It is kept in a field because the recommend
			// dialog's callback reads it later.
			mSelectedItem = view.getTag();
			Map<String, String> params = new HashMap<>();

			// btnProg is the booking button in salon rows and program_btn the one in stylist rows.
			if (view.getId() == R.id.program_btn || view.getId() == R.id.btnProg) {
				Salon salon = null;
				Stylist stylist = null;

				if (mSelectedItem instanceof Stylist) {
					stylist = (Stylist) mSelectedItem;
					salon = stylist.getSalon();
					params.put("salon", salon.getName());
					params.put("stylist", Long.toString(stylist.getId()));
					Analytics.logEvent("favorites_make_appointment", params);
				} else if (mSelectedItem instanceof Salon) {
					salon = (Salon) mSelectedItem;
					params.put("salon", salon.getName());
					Analytics.logEvent("favorites_make_appointment", params);
				}
				// A salon type other than TYPE_NO_PARTNER opens booking directly. Any other case,
				// including a null salon when the tag is neither type, goes to the recommend dialog.
				if (salon != null && salon.getType() != Salon.TYPE_NO_PARTNER) {
					Intent i = new Intent(FavoritesActivity.this, AppointmentActivity.class);
					i.putExtra("salon", salon);
					if (stylist != null)
						i.putExtra("stylist", stylist);
					startActivity(i);
				} else {
					// Choosing the dialog's first option opens the same details screen a row tap
					// would.
					Utils.showRecommendSalonDialog(FavoritesActivity.this, salon, new Utils.responseAlert() {
						@Override
						public void onChooseFirst() {
							goToDetails(mSelectedItem);
						}
					});
				}
			} else if (view.getId() == R.id.ratingBar || view.getId() == R.id.comments) {
				// -1 marks an id that was not found. For a Salon tag, salonId becomes its id and
				// stylistId stays -1, which is not 0, so details open with no stylist id.
				long salonId = -1;
				long stylistId = -1;
				if (mSelectedItem instanceof Stylist) {
					stylistId = ((Stylist) mSelectedItem).getId();
					salonId = ((Stylist) mSelectedItem).getSalon().getId();

					params.put("salon", ((Stylist) mSelectedItem).getSalon().getName());
					params.put("stylist", Long.toString(stylistId));
					Analytics.logEvent("favorites_comments", params);
				} else if (mSelectedItem instanceof Salon) {
					salonId = ((Salon) mSelectedItem).getId();

					params.put("salon", ((Salon) mSelectedItem).getName());
					Analytics.logEvent("favorites_comments", params);
				}

				// Navigation is skipped only when a stylist's id is 0.
				if (stylistId != 0) {
					Intent i = new Intent(FavoritesActivity.this, SalonDetailsActivity.class);
					i.putExtra("salon_id", salonId);
					i.putExtra("navigate_comments", true);
					// Only a Stylist tag gives a non-negative stylistId, so only stylist rows pass
					// "stylist_id".
					if (stylistId >= 0)
						i.putExtra("stylist_id", stylistId);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Shared by both row layouts; salonName, services and errorMessage are set only in stylist
	 * rows and stay null in salon rows.
	 */
	private static class ViewHolder {
		public TextView address;
		public TextView comments;
		public AppCompatTextView distance;
		public TextView errorMessage;
		public ImageView icon;
		public TextView nbReservations;
		public RatingBar rating;
		public Button reserveButton;
		public TextView salonName;
		public StylistServicesLayout services;
		public TextView title;
	}
}
