/*
 * Shows one salon's details, and its comments when EXTRA_NAVIGATE_COMMENTS is set. onCreate reads
 * the salon id and wires the four action buttons. onResume loads the salon through Connection and
 * puts a fragment in R.id.content. onClick turns button taps into a dial, an email chooser, the
 * appointment, login or recommend flow, or a favorite request, and most of these also log an
 * Analytics event. shouldFinishActivity is set just before each connection error dialog, so that
 * dialog's positive click knows whether to close the screen.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.CommentsFragment;
import com.solvebex.laso.fragments.DetailsFragment;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.services.ContactSalonJob;
import com.solvebex.laso.ui.CheckableRelativeLayout;
import com.solvebex.laso.utils.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalonDetailsActivity extends BaseMenuActivity {
	public static final String EXTRA_SALON_ID = "salon_id";
	public static final String EXTRA_STYLIST_ID = "stylist_id";
	public static final String EXTRA_NAVIGATE_COMMENTS = "navigate_comments";
	private static final String TAG = "SalonDetailsActivity";
	/**
	 * Null until the details request parses; every click branch that reads the salon checks it
	 * first.
	 */
	private Salon mSalon;
	private long mSalonId;
	private CheckableRelativeLayout mFavoriteButton;
	/**
	 * True after a failed detail load, so dismissing the error closes the screen; false after a
	 * failed favorite request, which keeps it open.
	 */
	private boolean shouldFinishActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 is the "absent" default, so a launch without the extra finishes at once, before any
		// layout is set.
		mSalonId = getIntent().getLongExtra(EXTRA_SALON_ID, -1);
		if (mSalonId == -1) {
			finish();
			Log.wtf(TAG, "this should never happen: no salon given");
			return;
		}
		setContentView(R.layout.activity_salon_details);

		findViewById(R.id.btn_action_call).setOnClickListener(this);
		findViewById(R.id.btn_action_email).setOnClickListener(this);
		findViewById(R.id.btn_action_reservation).setOnClickListener(this);
		mFavoriteButton = findViewById(R.id.btn_action_favorite);
		mFavoriteButton.setOnClickListener(this);
		// Starts unchecked; the real favorite state is applied only once the details arrive.
		mFavoriteButton.setChecked(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches only while nothing is loaded, so coming back to a loaded screen does not request
		// again, while a failed load leaves it null and a later resume retries.
		if (mSalon == null) {
			Connection.getSalonDetails(getApplicationContext(), mSalonId,
					new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {
							dismissLoadingDialog();
							try {
								mSalon = Salon.parseSalonDetails(response);
								mFavoriteButton.setChecked(mSalon.isFavorite());
								// The launching intent decides whether the comments or the general
								// details fragment is shown first.
								if (getIntent().getBooleanExtra(
										EXTRA_NAVIGATE_COMMENTS, false)) {
									long stylistId = getIntent()
											.getLongExtra(EXTRA_STYLIST_ID, -1);
									CommentsFragment fragment;
									// Without EXTRA_STYLIST_ID the default -1 is negative, so the
									// salon-wide comments fragment is built; any id of 0 or more
									// selects that stylist's comments.
									if (stylistId < 0) {
										fragment = CommentsFragment
												.newInstance(mSalon);
									} else {
										fragment = CommentsFragment
												.newInstance(mSalon, stylistId);
									}
									FragmentTransaction ft = getSupportFragmentManager()
											.beginTransaction();
									ft.replace(R.id.content, fragment);
									ft.commit();
								} else {
									DetailsFragment fragment = DetailsFragment
											.newInstance(mSalon);
									FragmentTransaction ft = getSupportFragmentManager()
											.beginTransaction();
									ft.replace(R.id.content, fragment);
									ft.commit();
								}
							} catch (Exception e) {
								shouldFinishActivity = true;
								showConnectionError();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							dismissLoadingDialog();
							// A failed request with no network response shows the same error.
							if (error == null || error.networkResponse == null) {
								shouldFinishActivity = true;
								showConnectionError();
								return;
							}
							// A 401 is handed to treat401Code and leaves shouldFinishActivity as
							// it was.
							if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								treat401Code();
								return;
							}
							shouldFinishActivity = true;
							showConnectionError();
						}
					});
		}
	}

	@Override
	protected boolean shouldShowDrawerIcon() {
		return true;
	}

	@Override
	public void onClick(final View v) {
		// prevent spamming
		v.setEnabled(false);
		// One map serves every branch; each branch adds the salon name before logging.
		Map<String, String> params = new HashMap<>();
		if (v.getId() == R.id.btn_action_call) {
			if (mSalon != null) {
				params.put("salon", mSalon.getName());
				Analytics.logEvent("details_call", params);
				// Contact jobs are queued only for TYPE_NO_PARTNER salons, for both calls and
				// emails.
				if (mSalon.getType() == Salon.TYPE_NO_PARTNER) {
					Intent i = new Intent(this, ContactSalonJob.class);
					i.putExtra("salon_id", mSalonId);
					i.putExtra("type", "call");
					ContactSalonJob.enqueueWork(this, i);
				}
				Intent action = new Intent(Intent.ACTION_DIAL);
				// A phone of "555123" gives the URI "tel:555123", which opens the dialer prefilled
				// rather than calling.
				action.setData(Uri.parse(String.format("tel:%s", mSalon.getPhone())));
				// When no app handles ACTION_DIAL, nothing is started and the tap only logs and
				// queues the job.
				if (getPackageManager().resolveActivity(action, 0) != null) {
					startActivity(action);
				}
			}
		} else if (v.getId() == R.id.btn_action_email) {
			if (mSalon != null) {
				params.put("salon", mSalon.getName());
				Analytics.logEvent("details_email", params);
				if (mSalon.getType() == Salon.TYPE_NO_PARTNER) {
					Intent i = new Intent(this, ContactSalonJob.class);
					i.putExtra("salon_id", mSalonId);
					i.putExtra("type", "email");
					ContactSalonJob.enqueueWork(this, i);
				}
				Intent action = ShareCompat.IntentBuilder.from(this)
						.setType("message/rfc822").addEmailTo(mSalon.getEmail())
						.setSubject(getString(R.string.app_name))
						.setChooserTitle(R.string.email).createChooserIntent();
				startActivity(action);
			}
		} else if (v.getId() == R.id.btn_action_reservation) {
			// salon details may not be loaded yet
			if (mSalon != null) {
				// TYPE_NO_PARTNER salons cannot be booked directly, so they get the recommend
				// dialog instead. Other salon types open the appointment screen after login.
				if (mSalon.getType() != Salon.TYPE_NO_PARTNER) {
					if (mPrefs.isLoggedIn()) {
						params.put("salon", mSalon.getName());
						params.put("position", "top");
						Analytics.logEvent("details_make_appointment", params);
						Intent intent = new Intent(this, AppointmentActivity.class);
						// The Salon object goes with the extras of this screen's own intent, so
						// ids such as the stylist id reach the appointment screen too.
						intent.putExtra("salon", mSalon);
						Intent i = getIntent();
						if (i != null) {
							Bundle extras = i.getExtras();
							if (extras != null) {
								intent.putExtras(extras);
							}
						}
						startActivity(intent);
					} else {
						Intent intent = new Intent(this, LoginActivity.class);
						startActivity(intent);
					}
				} else {
					params.put("salon", mSalon.getName());
					params.put("position", "top");
					Analytics.logEvent("details_make_appointment_recommend", params);

					Utils.showRecommendSalonDialog(this, mSalon,
							new Utils.responseAlert() {
								@Override
								public void onChooseFirst() {
								}
							});
				}
			}
		} else if (v.getId() == R.id.btn_action_favorite) {
			if (mPrefs.isLoggedIn()) {
				mFavoriteButton.setEnabled(false);
				mFavoriteButton.showLoading();
				// The request asks for the opposite of the current checked state, and the button
				// is toggled only in the success listener.
				Connection.setFavorite(getApplicationContext(), mSalonId,
						"salon", !mFavoriteButton.isChecked(),
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								mFavoriteButton.setEnabled(true);
								mFavoriteButton.hideLoading();
								mFavoriteButton.toggle();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								mFavoriteButton.setEnabled(true);
								mFavoriteButton.hideLoading();
								if (error == null || error.networkResponse == null) {
									shouldFinishActivity = false;
									showConnectionError();
									return;
								}
								if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
									treat401Code();
									return;
								}
								shouldFinishActivity = false;
								showConnectionError();
							}
						});
				if (mSalon != null) {
					// The request has only been queued, so isChecked still holds the old state:
					// checked here means the user is removing the favorite.
					if (mFavoriteButton.isChecked()) {
						params.put("salon", mSalon.getName());
						Analytics.logEvent("details_favorite_off", params);
					} else {
						params.put("salon", mSalon.getName());
						Analytics.logEvent("details_favorite_on", params);
					}
				}
				// the request's listeners re-enable the button, not the delay below
				return;
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
		} else {
			super.onClick(v);
		}
		// re-enable button
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				v.setEnabled(true);
			}
		}, 500);
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		String tag = dialog.getTag();
		// Only the connection error dialog may close the screen, and only when the failed request
		// was the detail load.
		if (tag != null && tag.equals("connectionErrorOnDialog") && shouldFinishActivity) {
			finish();
		}
		super.onDialogPositiveClick(dialog);
	}
}
