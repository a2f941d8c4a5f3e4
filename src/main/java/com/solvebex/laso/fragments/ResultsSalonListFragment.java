/*
 * Shows salon search results in a pull-to-refresh list. The host activity sets the data through
 * setData, and the mode field chooses both the row layout and the analytics event names. onCreate
 * builds the category id-to-name map and the image options that getView reads, so it must run
 * before any row is bound. onCreateView hands the refresh gesture to the host, which must be a
 * SearchResultsActivity or the cast throws. Tapping a row calls the host's gotoSalon. The reserve
 * button, rating bar and comment count each carry the row's Salon as a tag, which the adapter's
 * click handler reads to open booking, login, a recommendation dialog or the salon's comments.
 */
package com.solvebex.laso.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;
import com.solvebex.laso.activities.SearchActivity;
import com.solvebex.laso.activities.SearchResultsActivity;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResultsSalonListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Captured in onCreate and used by the adapter to inflate rows, so the adapter depends on
     * onCreate having run first.
     */
    Activity activity;

    /**
     * Stored as each row view's tag, so a recycled row gets its child views back from getTag.
     */
    static class ViewHolder {
        public ImageView icon;
        public View badgeBar;
        public View badgeFavorite;
        public View badgePartner;
        public TextView title;
        public TextView address;
        public AppCompatTextView distance;
        public TextView price;
        public TextView program;
        public Button reserveButton;
        public RatingBar rating;
        public TextView comments;
    }

    private ImageLoader imageLoader;

    /**
     * The element type is not checked here; the adapter casts each element to Salon, so any other
     * element throws ClassCastException when bound or clicked. Null shows an empty list.
     */
    private List<?> mData;

    private DisplayImageOptions mSalonImageOptions;

    private Adapter mAdapter;

    /**
     * Set on every button click. The recommendation dialog's callback reads this field when the
     * user chooses, so it sees whichever salon was clicked last, not necessarily the one the
     * dialog was opened for.
     */
    private Salon mSelectedSalon;

    /**
     * Compared with SearchActivity.TYPE_SERVICE and TYPE_NAME in getView and in every analytics
     * switch; any other value logs no event.
     */
    private int mType; // 0 for service, 1 for "name-based" search

    /**
     * Maps category id to display name and is passed to Salon.getServicesString to label each
     * row's services.
     */
    private Map<Long, String> mCategories;

    // Pull-to-refresh
    public SwipeRefreshLayout pullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get service categories
        List<ServiceCategory> savedCategories = App.getInstance().getDatabase().getServiceCategories();
        // If two categories share an id, the one read later replaces the earlier name.
        mCategories = new HashMap<>();
        for (ServiceCategory category : savedCategories) {
            mCategories.put(category.getId(), category.getName());
        }

        activity = getActivity();
        // The image options below need a Context for ContextCompat.getDrawable, so creating the
        // fragment while detached fails here with a clear message rather than later with a null
        // dereference.
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }

        // The same placeholder covers both an empty URI and a failed load. resetViewBeforeLoading
        // clears the image a recycled row showed before, so the previous salon's picture does not
        // linger while the new one loads.
        mSalonImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(activity, R.drawable.placeholder_salon))
                .showImageOnFail(ContextCompat.getDrawable(activity, R.drawable.placeholder_salon))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * May be called before onCreateView; the adapter is then still null, and the list is picked up
     * when the adapter is created, because getCount reads the field on every call. Only the
     * reference is stored, and a new type changes the layout of every row and the event names at
     * the next redraw.
     */
    public void setData(List<?> data, int type) {
        mType = type;
        mData = data;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results_list, viewGroup, false);

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        // The host must be a SearchResultsActivity; it both handles refresh and receives gotoSalon
        // calls.
        pullToRefresh.setOnRefreshListener((SearchResultsActivity) getActivity());

        ListView lv = view.findViewById(R.id.list);
        // A new adapter is created each time the view is rebuilt, which is why setData checks for
        // null before notifying.
        mAdapter = new Adapter();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        return view;
    }

	/**
	 * Opens the salon details screen by id only. It is called from the recommendation dialog's
	 * callback.
	 */
	public void goToDetails(Salon salon) {
		Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
		intent.putExtra("salon_id", salon.getId());
		startActivity(intent);
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition delegates to the adapter's getItem, so this is the Salon bound to the
		// tapped row.
		Salon salon = (Salon) parent.getItemAtPosition(position);

        ((SearchResultsActivity) requireActivity()).gotoSalon(salon);

        Map<String, String> metaData = new HashMap<>();
        metaData.put("salon", salon.getName());

        // Navigation has already started before this switch; the event name only records which
        // kind of search produced the tap.
        switch (mType) {
            case SearchActivity.TYPE_SERVICE: {
                Analytics.logEvent("salons_by_service_details", metaData);
                break;
            }
            case SearchActivity.TYPE_NAME: {
                Analytics.logEvent("salons_by_name_details", metaData);
                break;
            }
        }
	}

    class Adapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Formats the first available slot as weekday name, two-digit day, short month and 24-hour
         * time in the device locale.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE dd MMM, HH:mm", Locale.getDefault());

        /**
         * The number of items in the list is the number of salons in the data list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

        /**
         * Returns the salon at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Called only for positions below getCount, so mData is non-null here.
            return mData.get(position);
        }

        /**
         * Use the salon id as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The ListView row id is the salon id, so the cast assumes every element is a Salon.
            return ((Salon) mData.get(position)).getId();
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                // Inflating with the parent but without attaching gives the row the parent's
                // layout params; the ListView attaches it itself.
                convertView = activity.getLayoutInflater().inflate(R.layout.salon_list_item, parent, false);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.avatar);
                holder.badgeBar = convertView.findViewById(R.id.badge);
                holder.badgeFavorite = convertView.findViewById(R.id.badgeFav);
                holder.badgePartner = convertView.findViewById(R.id.badgePartner);
                holder.title = convertView.findViewById(R.id.title);
                holder.address = convertView.findViewById(R.id.address);
                holder.distance = convertView.findViewById(R.id.distance);
                holder.price = convertView.findViewById(R.id.price);
                holder.program = convertView.findViewById(R.id.program);
                holder.reserveButton = convertView.findViewById(R.id.btnProg);
                // The adapter is the listener for all three views; onClick tells them apart by
                // view id and finds the salon through the view's tag.
                holder.reserveButton.setOnClickListener(this);
                holder.rating = convertView.findViewById(R.id.ratingBar);
                holder.rating.setOnClickListener(this);
                holder.comments = convertView.findViewById(R.id.comments);
                holder.comments.setOnClickListener(this);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            Salon item = (Salon) getItem(position);
            // Update salon image
            if (item.getImage() != null && !item.getImage().isEmpty() && !item.getImage().equalsIgnoreCase("null")) {
                imageLoader.displayImage(
                        item.getImage(),
                        holder.icon,
                        mSalonImageOptions
                );
            } else {
                // A load still running for the salon this row showed before would otherwise
                // replace the placeholder when it ends.
                imageLoader.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.placeholder_salon);
                holder.icon.setAdjustViewBounds(true);
            }

            // Show badges for partner and favorite salons only
            holder.badgeFavorite.setVisibility(item.isFavorite() ? View.VISIBLE : View.GONE);
            holder.badgePartner.setVisibility(item.isPartner() ? View.VISIBLE : View.GONE);
            // The bar that holds the badges shows whenever at least one badge does, and collapses
            // otherwise.
            holder.badgeBar.setVisibility((item.isPartner() || item.isFavorite()) ? View.VISIBLE : View.GONE);

            // Show title
            holder.title.setText(item.getName());

            // Show address
            if (item.getAddress() != null && !item.getAddress().isEmpty()) {
                holder.address.setText(item.getAddress());
                holder.address.setVisibility(View.VISIBLE);
            } else {
                holder.address.setVisibility(View.GONE);
            }

            // Show distance
            String formattedDistance = null;
            // For example, 2500 goes to the kilometer string with 2500 / 1000, 800 goes to the
            // meter string with 800, and 0 or a negative value hides the view. Exactly 1000 takes
            // the meter branch.
            if (item.getDistance() > 1000) {
                // Show value in "km"
                formattedDistance = getResources().getString(R.string.kilometers, item.getDistance() / 1000);
            } else if (item.getDistance() > 0) {
                // Show value in "m"
                formattedDistance = getResources().getString(R.string.meters, item.getDistance());
            }
            if (formattedDistance != null) {
                holder.distance.setText(formattedDistance);
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            switch (mType) {
                case SearchActivity.TYPE_SERVICE: {
                    // Show services
                    if (item.getType() == Salon.TYPE_NO_PARTNER) {
                        holder.price.setVisibility(View.GONE);
                        // The salon is not a partner
                        holder.program.setText(R.string.no_partner_message);
                    } else {
                        holder.price.setVisibility(View.VISIBLE);
                        holder.price.setText(item.getServicesString(mCategories));

                        // Show first available time
                        if (item.getFirstAvailable() == 0) {
                            holder.program.setText(getString(R.string.unavailable_next_7_days));
                        } else {
                            holder.program.setText(getString(
                                    R.string.available_time,
                                    mDateFormat.format(new Date(item.getFirstAvailable() * 1000L))
                            ));
                        }
                    }
                    // Set visible explicitly because a recycled row may have been hidden by the
                    // name-based branch.
                    holder.program.setVisibility(View.VISIBLE);

                    break;
                }
                case SearchActivity.TYPE_NAME: {
                    // Show services
                    holder.price.setVisibility(View.VISIBLE);
                    // Unlike the service mode, the services line is hidden when the string is null
                    // or empty.
                    String str = item.getServicesString(mCategories);
                    if (str != null && !str.isEmpty()) {
                        holder.price.setVisibility(View.VISIBLE);
                        holder.price.setText(str);
                    } else {
                        holder.price.setVisibility(View.GONE);
                    }

                    // Do not show first available time
                    holder.program.setText(null);
                    holder.program.setVisibility(View.GONE);
                }
            }

            // Tag the item
            holder.reserveButton.setTag(item);

            // Show rating
            holder.rating.setRating(item.getRating());
            holder.rating.setTag(item);

            // Show comments count
            String commentsCount = getResources().getQuantityString(
                    R.plurals.comments,
                    item.getNbComments(),
                    item.getNbComments()
            );
            holder.comments.setText(commentsCount);
            holder.comments.setTag(item);

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            // Prevent multiple clicks
            v.setEnabled(false);

            mSelectedSalon = (Salon) v.getTag();

            Map<String, String> metaData = new HashMap<>();
            metaData.put("salon", mSelectedSalon.getName());

            if (v.getId() == R.id.btnProg) {
                // Detect if the salon accepts bookings
                if (mSelectedSalon.getType() != Salon.TYPE_NO_PARTNER) {
                    // Check if user is logged in
                    if (App.getInstance().getPreferences().isLoggedIn()) {
                        Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                        // The whole Salon is passed, so putExtra requires it to be Serializable or
                        // Parcelable.
                        intent.putExtra("salon", mSelectedSalon);

                        // Merge intent's params
                        Intent thisIntent = requireActivity().getIntent();
                        if (thisIntent != null) {
                            Bundle thisBundle = thisIntent.getExtras();
                            if (thisBundle != null) {
                                // putExtras copies all of the host's extras and replaces keys
                                // already present, so a key named "salon" in the host's extras
                                // would replace the salon set above.
                                intent.putExtras(thisBundle);
                            }
                        }

                        startActivity(intent);

                        // The booking event is logged only after the user is logged in and the
                        // booking screen has started.
                        switch (mType) {
                            case SearchActivity.TYPE_SERVICE: {
                                Analytics.logEvent("salons_by_service_make_appointment", metaData);
                                break;
                            }
                            case SearchActivity.TYPE_NAME: {
                                Analytics.logEvent("salons_by_name_make_appointment", metaData);
                                break;
                            }
                        }
                    } else {
                        // Show login screen
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // The user is sent to log in without any salon in the intent, and no event
                        // is logged.
                        startActivity(intent);
                    }
                } else {
                    // Show the recommend salon dialog
                    Utils.showRecommendSalonDialog(requireActivity(), mSelectedSalon, new Utils.responseAlert() {
                        @Override
                        public void onChooseFirst() {
                            goToDetails(mSelectedSalon);
                        }
                    });
                }
            } else if (v.getId() == R.id.comments || v.getId() == R.id.ratingBar) {
                // Show salon details > comments
                Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
                intent.putExtra("salon_id", mSelectedSalon.getId());
                intent.putExtra("navigate_comments", true);
                startActivity(intent);

                switch (mType) {
                    case SearchActivity.TYPE_SERVICE: {
                        Analytics.logEvent("salons_by_service_comments", metaData);
                        break;
                    }
                    case SearchActivity.TYPE_NAME: {
                        Analytics.logEvent("salons_by_name_comments", metaData);
                        break;
                    }
                }
            }

            // Enable the button again in 500ms
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }

    }
}
