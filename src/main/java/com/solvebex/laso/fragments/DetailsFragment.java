/*
 * Shows a salon's detail page, with its image, name, address, website, rating, description and
 * opening program, and routes each tap to a map, services, stylists, gallery, comments, booking or
 * the website. onCreateView fills the views from mSalon and registers this fragment as click and
 * checked-change listener. onClick either builds the next fragment, retitles the action bar and
 * swaps it into R.id.content under the "root_fragment" back stack name, or starts an activity or
 * the recommend dialog. Salons of TYPE_NO_PARTNER get the recommend dialog instead of services,
 * stylists or booking. Each branch logs an analytics event carrying the salon name.
 */
package com.solvebex.laso.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.BaseMenuActivity;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.utils.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailsFragment extends BaseDetailsFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Set in onCreateView and retitled by onClick on every navigation, so onClick depends on
	 * onCreateView having run first.
	 */
	private ActionBar mActionBar;
	/**
	 * Collapsed to two lines or expanded without limit by onCheckedChanged.
	 */
	private TextView mDescription;
	private CheckBox expander;

	public static DetailsFragment newInstance(Salon salon) {
		DetailsFragment fragment = new DetailsFragment();
		fragment.setSalon(salon);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_salon_details, container, false);

		// The cast requires the host activity to be a BaseMenuActivity.
		mActionBar = ((BaseMenuActivity) requireActivity()).getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.details);
		}

		// Shows the salon placeholder when the URI is empty or the load fails, and caches the
		// loaded image on disk and in memory.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_salon))
				.showImageOnFail(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_salon))
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true).build();

		if (mSalon != null) {
			AppCompatImageButton image = rootView.findViewById(R.id.icon);
			TextView title = rootView.findViewById(R.id.title);
			TextView address = rootView.findViewById(R.id.address);
			TextView website = rootView.findViewById(R.id.website);
			website.setOnClickListener(this);
			RatingBar ratingBar = rootView.findViewById(R.id.ratingBar);
			TextView comments = rootView.findViewById(R.id.comments);
			mDescription = rootView.findViewById(R.id.description_body);
			rootView.findViewById(R.id.description).setOnClickListener(this);
			expander = rootView.findViewById(R.id.description_expander);
			expander.setOnCheckedChangeListener(this);
			rootView.findViewById(R.id.btn_map).setOnClickListener(this);
			rootView.findViewById(R.id.btn_reserve).setOnClickListener(this);
			rootView.findViewById(R.id.btn_services).setOnClickListener(this);
			rootView.findViewById(R.id.btn_stylists).setOnClickListener(this);
			rootView.findViewById(R.id.btn_comments).setOnClickListener(this);
			// Without a gallery, the header image gets no click listener and the gallery button is
			// removed from the layout.
			if (mSalon.getHaveGallery()) {
				rootView.findViewById(R.id.btn_gallery).setOnClickListener(this);
				image.setOnClickListener(this);
			} else {
				rootView.findViewById(R.id.btn_gallery).setVisibility(View.GONE);
			}
			ratingBar.setOnClickListener(this);
			comments.setOnClickListener(this);
			TextView program = rootView.findViewById(R.id.program_body);

			// A literal "null" string is treated like a missing value, here and in the address and
			// website checks.
			if (mSalon.getImage() != null && !mSalon.getImage().isEmpty() && !mSalon.getImage().equalsIgnoreCase("null")) {
				ImageLoader.getInstance().displayImage(mSalon.getImage(),
						image, options);
			} else {
				image.setImageResource(R.drawable.placeholder_salon);
				image.setAdjustViewBounds(true);
			}

			title.setText(mSalon.getName());
			if (mSalon.getAddress() != null && !mSalon.getAddress().isEmpty() && !mSalon.getAddress().equalsIgnoreCase("null")) {
				address.setText(mSalon.getAddress());
			} else {
				address.setVisibility(View.GONE);
			}
			if (mSalon.getWebsite() != null && !mSalon.getWebsite().isEmpty() && !mSalon.getWebsite().equalsIgnoreCase("null")) {
				website.setText(mSalon.getWebsite());
			} else {
				website.setVisibility(View.GONE);
			}
			// With zero comments, both the rating bar and the count are hidden, which also removes
			// these two taps into the comments screen.
			if (mSalon.getNbComments() == 0) {
				ratingBar.setVisibility(View.GONE);
				comments.setVisibility(View.GONE);
			} else {
				ratingBar.setRating(mSalon.getRating());
				// For example, 12 comments is shown as "(12)".
				comments.setText(String.format("(%1$s)",
						mSalon.getNbComments()));
			}
			mDescription.setText(
					HtmlCompat.fromHtml(mSalon.getDescription(), 17)
			);
			// Day names come from the resources array, so the program text follows the app's
			// locale.
			program.setText(mSalon.getProgram(
					getResources().getStringArray(R.array.days_names)));
		}

		// Logged each time the view is created, including after recreation.
		Map<String, String> paramsPage = new HashMap<>();
		paramsPage.put("salon", mSalon.getName());
		Analytics.logEvent("page_details", paramsPage);

		return rootView;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId()==R.id.description_expander) {
			// Checked gives unlimited lines; unchecked collapses the text back to two.
			int lines = (isChecked) ? Integer.MAX_VALUE : 2;
			mDescription.setMaxLines(lines);
		}
	}

	@Override
	public void onClick(View v) {

		Fragment f = null;

		// Shared by every branch below, and some branches add a "position" entry before logging.
		Map<String, String> params = new HashMap<>();
		params.put("salon", mSalon.getName());

		if (v.getId() == R.id.description) {
			// toggle fires onCheckedChanged, which applies the line limit; the event is logged
			// only when the text expands.
			expander.toggle();
			boolean expand = expander.isChecked();
			if (expand) {
				Analytics.logEvent("details_description", params);
			}
		} else if (v.getId() == R.id.btn_map) {
			// The map fragment receives a one-item list holding only this salon.
			f = new ResultsMapFragment();
			List<Salon> tempList = new ArrayList<>(1);
			tempList.add(mSalon);
			((ResultsMapFragment) f).setData(tempList);

			mActionBar.setTitle(R.string.map);
			Analytics.logEvent("details_map", params);
		} else if (v.getId() == R.id.website) {
			try{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(mSalon.getWebsite());
				String scheme = uri.getScheme();
				String web = (scheme == null) ? "http://" + mSalon.getWebsite() : mSalon.getWebsite();
				intent.setData(Uri.parse(web));
				// Starts the browser only when some activity can handle the intent; otherwise the
				// tap does nothing. Parse or start failures are recorded to Crashlytics.
				if (requireContext().getPackageManager().resolveActivity(intent, 0) != null){
					startActivity(intent);
				}
			} catch (Exception ex){
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
		} else if (v.getId() == R.id.btn_services) {
			// TYPE_NO_PARTNER salons get the recommend dialog instead of the services, stylists or
			// booking screens.
			if (mSalon.getType() != Salon.TYPE_NO_PARTNER) {
				f = new ServicesFragment();
				((BaseDetailsFragment) f).setSalon(mSalon);
				mActionBar.setTitle(R.string.services);
				Analytics.logEvent("details_services", params);
			} else {
				Utils.showRecommendSalonDialog(requireActivity(), mSalon, new Utils.responseAlert() {

					@Override
					public void onChooseFirst() {
					}
				});
				Analytics.logEvent("details_services_recommend", params);
			}
		} else if (v.getId() == R.id.btn_stylists) {
			if (mSalon.getType() != Salon.TYPE_NO_PARTNER) {
				f = new StylistsFragment();
				((BaseDetailsFragment) f).setSalon(mSalon);

				mActionBar.setTitle(R.string.stylists);
				Analytics.logEvent("details_stylists", params);
			} else {
				Utils.showRecommendSalonDialog(requireActivity(), mSalon, new Utils.responseAlert() {

					@Override
					public void onChooseFirst() {
					}
				});
				Analytics.logEvent("details_stylists_recommend", params);
			}
		} else if (v.getId() == R.id.btn_gallery || v.getId() == R.id.icon) {
			f = new GalleryFragment();
			((BaseDetailsFragment) f).setSalon(mSalon);

			mActionBar.setTitle(R.string.photo_gallery);
			// Records whether the bottom gallery button or the top header image opened the
			// gallery.
			params.put("position", (v.getId() == R.id.btn_gallery) ? "bottom " : "top ");
			Analytics.logEvent("details_pictures", params);
		} else if (v.getId() == R.id.btn_comments || v.getId() == R.id.ratingBar || v.getId() == R.id.comments) {
			f = new CommentsFragment();
			((BaseDetailsFragment) f).setSalon(mSalon);

			// TYPE_NO_PARTNER salons pass have_stylists as false when a comment is added from the
			// comments screen.
			if (mSalon.getType() == Salon.TYPE_NO_PARTNER){
				((CommentsFragment)f).setHasStylists(false);
			}
			mActionBar.setTitle(R.string.menu_comments);
			Analytics.logEvent("details_salon_comments", params);
		} else if (v.getId() == R.id.btn_reserve) {
			if (mSalon.getType() != Salon.TYPE_NO_PARTNER) {
				// create booking

				// if logged in move user to booking screen
				if (App.getInstance().getPreferences().isLoggedIn()) {
					params.put("position", "bottom");
					Analytics.logEvent("details_make_appointment", params);
					Intent bookIntent = new Intent(getActivity(),
							AppointmentActivity.class);
					bookIntent.putExtra("salon", this.mSalon);
					// Copies every extra the host activity was started with into the booking
					// intent, next to the salon.
					Intent airtelIntent = requireActivity().getIntent();
					if (airtelIntent != null) {
						Bundle airtelExtras = airtelIntent.getExtras();
						if (airtelExtras != null) {
							bookIntent.putExtras(airtelExtras);
						}
					}
					startActivity(bookIntent);
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			} else {
				params.put("position", "bottom");
				Analytics.logEvent("details_make_appointment_recommend", params);
				Utils.showRecommendSalonDialog(requireActivity(), mSalon, new Utils.responseAlert() {

					@Override
					public void onChooseFirst() {
					}
				});
			}
		}

		// Only the navigation branches set f; the isAdded check keeps a tap that arrives after the
		// fragment detaches from reaching the parent fragment manager.
		if (f != null && isAdded()) {
			FragmentManager fm = getParentFragmentManager();
			// Pops back through the last "root_fragment" entry, inclusive, then adds the new
			// screen under the same name, so switching between sub-screens does not stack them and
			// Back leaves them in one step.
			fm.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack("root_fragment");
			ft.replace(R.id.content, f);
			// Commits even after the state has been saved, at the cost that this swap can be lost
			// if the activity is recreated.
			ft.commitAllowingStateLoss();
		}
	}
}
