/*
 * Shows stylist search results in a pull-to-refresh list. Each row binds a Stylist together with
 * the salon it belongs to, from a list the host sets through setData. onCreate builds a category
 * id-to-icon-URL map, which StylistServicesLayout renders, and the image options getView uses.
 * onCreateView requires a SearchResultsActivity host. Tapping a row passes the stylist's salon to
 * the host's gotoSalon. The reserve button, rating bar and comment count carry the Stylist as a
 * tag, which the click handler reads to book, ask for login, show the recommendation dialog, or
 * open the salon's comments with the stylist's id.
 */
package com.solvebex.laso.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.solvebex.laso.activities.SearchResultsActivity;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.ServiceCategory;
import com.solvebex.laso.models.Stylist;
import com.solvebex.laso.ui.StylistProgramLayout;
import com.solvebex.laso.ui.StylistServicesLayout;
import com.solvebex.laso.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsStylistListFragment extends Fragment implements AdapterView.OnItemClickListener {

    static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView address;
        public AppCompatTextView distance;
        public TextView salonName;
        public StylistProgramLayout program;
        public StylistServicesLayout services;
        public TextView reserveButton;
        public RatingBar rating;
        public TextView comments;
    }

    private ImageLoader imageLoader;

    /**
     * Every element is cast to Stylist, and every Stylist's getSalon must be non-null, because
     * binding, row taps and clicks all dereference it.
     */
    private List<Object> mData;

    private DisplayImageOptions mStylistImageOptions;

    private Adapter mAdapter;

    /**
     * Set on each button click. The dialog callback reads it when the user chooses, not when the
     * dialog opens.
     */
    private Stylist mSelectedStylist;

    /**
     * Unlike the salon list, this map holds each category's icon URL rather than its name.
     */
    private Map<Long, String> mCategories;

    // Pull-to-refresh
    public SwipeRefreshLayout pullToRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get service categories
        List<ServiceCategory> savedCategories = App.getInstance().getDatabase().getServiceCategories();
        mCategories = new HashMap<>();
        for (ServiceCategory category : savedCategories) {
            // A later category with a duplicate id overwrites the earlier icon URL.
            mCategories.put(category.getId(), category.getIconUrl());
        }

        // requireContext throws if the fragment is not attached, so the options can only be built
        // while attached.
        mStylistImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
                .showImageOnFail(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_stylist))
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Only the reference is kept. If the view does not exist yet, the data is read once the
     * adapter is created in onCreateView.
     */
    public void setData(List<Object> data) {
        mData = data;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results_list, container, false);

        pullToRefresh = view.findViewById(R.id.pullToRefresh);
        // The host activity receives refresh callbacks, and the cast fails for any other host
        // type.
        pullToRefresh.setOnRefreshListener((SearchResultsActivity) getActivity());

		ListView lv = view.findViewById(R.id.list);
		mAdapter = new Adapter();
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);

        return view;
	}

	/**
	 * A stylist whose status is zero or below does nothing here, so choosing the dialog option for
	 * such a stylist leaves the user on this screen.
	 */
	public void goToDetails(Stylist stylist) {
        // Navigate to salon details only if the stylist's status is positive
        if (stylist.getStatus() > 0) {
            Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
            intent.putExtra("salon_id", stylist.getSalon().getId());
            startActivity(intent);
        }
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Stylist stylist = (Stylist) parent.getItemAtPosition(position);

        ((SearchResultsActivity) requireActivity()).gotoSalon(stylist.getSalon());

        Map<String, String> metaData = new HashMap<>();
        // The stylist id is sent as text because the metadata map holds only strings.
        metaData.put("stylist", Long.toString(stylist.getId()));
        metaData.put("salon", stylist.getSalon().getName());
        Analytics.logEvent("stylists_by_name_details", metaData);
    }

    class Adapter extends BaseAdapter implements View.OnClickListener {

        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // The ListView row id is the stylist id.
            return ((Stylist) mData.get(position)).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // requireActivity throws if a row is bound after the fragment is detached.
                convertView = requireActivity().getLayoutInflater().inflate(R.layout.stylist_list_item, parent, false);

                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.avatar);
                holder.title = convertView.findViewById(R.id.title);
                holder.address = convertView.findViewById(R.id.address);
                holder.distance = convertView.findViewById(R.id.distance);
                holder.salonName = convertView.findViewById(R.id.salon_name);
                holder.program = convertView.findViewById(R.id.program);
                holder.services = convertView.findViewById(R.id.services);
                holder.reserveButton = convertView.findViewById(R.id.program_btn);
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
            Stylist item = (Stylist) getItem(position);
            // Update stylist image
            if (item.getImage() != null && !item.getImage().isEmpty() && !item.getImage().equalsIgnoreCase("null")) {
                imageLoader.displayImage(
                        item.getImage(),
                        holder.icon,
                        mStylistImageOptions
                );
            } else {
                // A load still running for the stylist this row showed before would otherwise
                // replace the placeholder when it ends.
                imageLoader.cancelDisplayTask(holder.icon);
                holder.icon.setImageResource(R.drawable.placeholder_stylist);
                holder.icon.setAdjustViewBounds(true);
            }

            // Show title
            holder.title.setText(item.getName());

            // Show address
            holder.address.setText(item.getSalon().getAddress());

            // Show distance
            String formattedDistance = null;
            // Same thresholds as the salon list, using the short strings: for example, 1500 goes
            // to the kilometer string with 1500 / 1000 and 300 to the meter string with 300.
            if (item.getSalon().getDistance() > 1000) {
                // Show value in "km"
                formattedDistance = getResources().getString(R.string.kilometers_short, item.getSalon().getDistance() / 1000);
            } else if (item.getSalon().getDistance() > 0) {
                // Show value in "m"
                formattedDistance = getResources().getString(R.string.meters_short, item.getSalon().getDistance());
            }
            if (formattedDistance != null) {
                holder.distance.setText(formattedDistance);
                holder.distance.setVisibility(View.VISIBLE);
            } else {
                holder.distance.setVisibility(View.GONE);
            }

            holder.salonName.setText(item.getSalon().getName());
            // The schedule is drawn against the server's date rather than the device clock.
            holder.program.setProgram(item.getWorking(), item.getServerDate());
            // The services come from the stylist's salon, with the icon map built in onCreate.
            holder.services.setServices(item.getSalon().getServices(), mCategories);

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
            // The tag was set in getView to the stylist the row currently shows. These views are
            // not disabled on click, unlike the salon list.
            mSelectedStylist = (Stylist) v.getTag();

            Map<String, String> metaData = new HashMap<>();
            metaData.put("stylist", Long.toString(mSelectedStylist.getId()));

            if (v.getId() == R.id.program_btn) {
                // Logged on every press, before the login and partner checks, so this event also
                // counts taps that end on the login screen or in the dialog.
                Analytics.logEvent("stylists_by_name_make_appointment", metaData);

                // Check if user is logged in
                if (App.getInstance().getPreferences().isLoggedIn()) {
                    // Login is checked before the salon type here, so a logged-out user goes to
                    // login even for a non-partner salon.
                    if (mSelectedStylist.getSalon().getType() != Salon.TYPE_NO_PARTNER) {
                        Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                        intent.putExtra("salon", mSelectedStylist.getSalon());
                        intent.putExtra("stylist", mSelectedStylist);

                        // Merge intent's params
                        Intent thisIntent = requireActivity().getIntent();
                        if (thisIntent != null) {
                            Bundle thisBundle = thisIntent.getExtras();
                            if (thisBundle != null) {
                                // putExtras replaces keys already present, so host extras named
                                // "salon" or "stylist" would override the values set above.
                                intent.putExtras(thisBundle);
                            }
                        }

                        startActivity(intent);
                    } else {
                        // Show the recommend salon dialog
                        Utils.showRecommendSalonDialog(requireActivity(), mSelectedStylist.getSalon(), new Utils.responseAlert() {
                            @Override
                            public void onChooseFirst() {
                                goToDetails(mSelectedStylist);
                            }
                        });
                    }
                } else {
                    // Show login screen
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            } else if (v.getId() == R.id.ratingBar || v.getId() == R.id.comments) {
                Analytics.logEvent("stylists_by_name_comments", metaData);

                // Show salon details > comments
                Intent intent = new Intent(getActivity(), SalonDetailsActivity.class);
                intent.putExtra("salon_id", mSelectedStylist.getSalon().getId());
                intent.putExtra("navigate_comments", true);
                // Besides opening the salon's comments, the stylist id is passed so the details
                // screen knows which stylist the tap came from.
                intent.putExtra("stylist_id", mSelectedStylist.getId());
                startActivity(intent);
            }
        }
    }
}
