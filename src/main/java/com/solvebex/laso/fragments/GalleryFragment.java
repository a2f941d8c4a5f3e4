/*
 * Loads a salon's photo list from the server once and shows it in a grid. onResume starts the
 * request only while the adapter is empty. The response builds GalleryItem objects that replace
 * the adapter's data. Failures either hand a 401 to the hosting BaseActivity or show a connection
 * popup. The popup's answer comes back through onFragmentResult. Thumbnails and the full image
 * share one ImageLoader and one set of display options, so both use the same caches and
 * placeholder.
 */
package com.solvebex.laso.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.BaseActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.GalleryItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The salon's photos as a grid of thumbnails. Tapping one shows its full image over the grid,
 * and tapping the full image closes it.
 */
public class GalleryFragment extends BaseDetailsFragment implements FragmentResultListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private Adapter mAdapter;
	private ImageView mFullImage;

	private DisplayImageOptions mImageOptions;
	private ImageLoader imageLoader;

	/**
	 * The options need a Context, so they are built here rather than in a field initialiser.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The salon placeholder stands in for a missing URL and for a failed load.
		// resetViewBeforeLoading clears a recycled cell, so an old thumbnail does not show while
		// the new one loads.
		mImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_salon))
				.showImageOnFail(ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_salon))
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.build();
		imageLoader = ImageLoader.getInstance();
		// The error popup in getPhotos uses this key. The answer comes back through
		// onFragmentResult.
		getParentFragmentManager().setFragmentResultListener("connectionErrorOnDialog", this, this);
	}

	/**
	 * mAdapter is created here, and onResume reads it. This works because onCreateView always runs
	 * before onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

		GridView gridView = rootView.findViewById(R.id.grid);
		mAdapter = new Adapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);

		mFullImage = rootView.findViewById(R.id.full_image);
		mFullImage.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Photos are fetched only while the grid is empty.
		if (mAdapter.getCount() == 0)
			getPhotos();
	}

	private void getPhotos() {
		// The activity is captured before the request, so the callbacks dismiss the dialog on the
		// same activity that showed it.
		final FragmentActivity activity = requireActivity();
		if (activity instanceof BaseActivity) {
			((BaseActivity) activity).showLoadingDialog();
		}

		// mSalon is the inherited salon whose photos are requested. The application context is
		// passed, while popups and dialogs use the captured activity.
		Connection.getSalonPhotos(requireActivity().getApplicationContext(), mSalon.getId(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray json) {
				// Items go into the adapter only after every object has parsed. If one entry
				// fails, the grid keeps its old data and the popup is shown instead.
				try {
					List<GalleryItem> items = new ArrayList<>(json.length());
					for (int index = 0; index < json.length(); index++) {
						items.add(new GalleryItem(json.getJSONObject(index)));
					}
					mAdapter.recreateData(items);
					// The page event, tagged with the salon name, is logged only after a
					// successful parse.
					Map<String, String> params = new HashMap<>();
					params.put("salon", mSalon.getName());
					Analytics.logEvent("page_gallery", params);
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
				}
				// This sits outside the try, so the loading dialog is dismissed on success and on
				// a parse failure alike.
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).dismissLoadingDialog();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// With no network response no popup is shown and only the loading dialog is
				// dismissed.
				if (error != null && error.networkResponse != null) {
					// A 401 is passed to the activity and shows no connection popup.
					if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						if (activity instanceof BaseActivity)
							((BaseActivity) activity).treat401Code();
					} else {
						BaseActivity.showPopUpDialog((BaseActivity) requireActivity(), "connectionErrorOnDialog", getString(R.string.error_connection), true);
					}
				}
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).dismissLoadingDialog();
				}
			}
		});
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle bundle) {
		int answer = bundle.getInt("answer");
		// Answer 1 from the connection error dialog leaves this screen by popping the back stack.
		if (answer == 1 && requestKey.equals("connectionErrorOnDialog")) {
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * The full-size URL is loaded here, while the grid cells load the smaller thumb URL.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GalleryItem item = (GalleryItem) mAdapter.getItem(position);
		imageLoader.displayImage(item.getImageUrl(), mFullImage, mImageOptions);
		mFullImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.full_image) {
			mFullImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-static, so it can use the fragment's layout inflater, image loader and display options.
	 */
	class Adapter extends BaseAdapter {
		/**
		 * A list owned by the adapter. recreateData copies the given items into it, so later
		 * changes to the caller's list do not reach the grid.
		 */
		private final List<GalleryItem> mData = new ArrayList<>();

		public void recreateData(List<GalleryItem> data) {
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
			// The position serves as the id, because items carry no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The gallery_item root is cast to ImageView below, so that layout must be a bare
				// ImageView.
				convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			}
			imageLoader.displayImage(mData.get(position).getThumbUrl(), (ImageView) convertView, mImageOptions);
			return convertView;
		}
	}
}
