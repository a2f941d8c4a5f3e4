/*
 * Lets a logged-in user post a rated text comment about a salon or about one of its stylists,
 * chosen with a radio group. The salon arrives as an intent extra, and an optional stylist id
 * preselects stylist mode and, once the list loads, the matching spinner entry. Entering stylist
 * mode fetches the salon's stylists into the spinner adapter, and each spinner selection
 * overwrites mStylistId, which addComment sends as the recipient. A successful post shows a tagged
 * dialog whose positive click closes the activity.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddCommentActivity extends BaseMenuActivity implements View.OnClickListener,
    RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

  public static final String EXTRA_SALON = "salon";
  public static final String EXTRA_STYLIST_ID = "stylist_id";
  public static final String EXTRA_HAVE_STYLISTS = "have_stylists";

  /**
   * Type codes passed to Connection.addComment: 1 targets the salon, 2 targets a stylist.
   */
  private static final int TYPE_SALON = 1;
  private static final int TYPE_STYLIST = 2;

  /**
   * Shorter comments are rejected before any request; for example "ok" (length 2) puts an error on
   * the field.
   */
  private static final int MIN_COMMENT_LEN = 3;

  private static final String TAG = "AddCommentActivity";

  private Salon mSalon;
  /**
   * Zero means no stylist; it starts from the intent extra and every spinner selection replaces
   * it, so it holds the last stylist picked.
   */
  private long mStylistId;
  private EditText mComment;
  private Spinner mSpinner;
  private RadioGroup mRadioGroup;
  private RatingBar mRating;

  private Adapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_comment);
    mRadioGroup = findViewById(R.id.radio_group);
    mRadioGroup.setOnCheckedChangeListener(this);
    findViewById(R.id.add_coment_btn).setOnClickListener(this);
    mComment = findViewById(R.id.comment);
    TextView salonName = findViewById(R.id.salon_name);
    mRating = findViewById(R.id.ratingBar);

    mSpinner = findViewById(R.id.saloon_spinner);
    mSpinner.setOnItemSelectedListener(this);

    Intent intent = getIntent();
    mStylistId = intent.getLongExtra(EXTRA_STYLIST_ID, 0);
    mSalon = (Salon) intent.getSerializableExtra(EXTRA_SALON);
    // Defaults to true, so the radio group stays visible unless the caller explicitly passes
    // false.
    boolean hasStylists = intent.getBooleanExtra(EXTRA_HAVE_STYLISTS, true);
    if (!hasStylists) {
      mRadioGroup.setVisibility(View.GONE);
      mRadioGroup.setEnabled(false);
    }
    mAdapter = new Adapter();
    mSpinner.setAdapter(mAdapter);

    // Without a salon there is nothing to name or to take an id from, so the activity closes at
    // once.
    if (mSalon == null) {
      Log.wtf(TAG, "this should never happen: no salon given");
      finish();
      return;
    }
    salonName.setText(mSalon.getName());
    // A nonzero stylist id starts the screen in stylist mode; check() fires onCheckedChanged
    // synchronously before populateStylists runs here.
    if (mStylistId != 0) {
      mRadioGroup.check(R.id.stylist_btn);
      populateStylists();
    } else {
      mRadioGroup.check(R.id.salon_btn);
    }
  }

  @Override
  public void onClick(View view) {
    // Views other than the submit button go to the BaseMenuActivity handler.
    switch (view.getId()) {
      case R.id.add_coment_btn:
        addComment();
        break;
      default:
        // delegate it to the superclass
        super.onClick(view);
    }
  }

  @Override
  public void onCheckedChanged(RadioGroup radioGroup, int id) {
    switch (id) {
      case R.id.salon_btn:
        mSpinner.setVisibility(View.GONE);
        break;
      case R.id.stylist_btn:
        // Loads only while the adapter is empty, so switching modes back and forth does not
        // refetch a loaded list.
        if (mAdapter.getCount() == 0) {
          populateStylists();
        }
        mSpinner.setVisibility(View.VISIBLE);
        break;
    }
  }

  public void addComment() {
    String comment = mComment.getText().toString();
    if (comment.length() < MIN_COMMENT_LEN) {
      mComment.setError(getString(R.string.error_add_comment));
      mComment.requestFocus();
    } else {
      // When not logged in, LoginActivity opens and the typed text stays in the field.
      if (mPrefs.isLoggedIn()) {
        int type = mRadioGroup.getCheckedRadioButtonId() == R.id.salon_btn ?
            TYPE_SALON : TYPE_STYLIST;
        showLoadingDialog();
        // Salon mode sends the salon id; stylist mode sends the stylist last selected in the
        // spinner or passed in the intent.
        long recipientId = (type == TYPE_SALON) ? mSalon.getId() : mStylistId;
        Connection.addComment(getApplicationContext(), type, recipientId, mRating.getRating(),
            comment,
                new Response.Listener<JSONObject>() {
                  @Override
                  public void onResponse(JSONObject response) {
                    dismissLoadingDialog();
                    try {
                      // A missing "status" key throws and reaches the catch below; any status
                      // other than "ok" just ends with the loading dialog dismissed.
                      String status = response.getString("status");
                      if (status.equals("ok")) {
                        String textType = (type == TYPE_SALON) ?
                            getString(R.string.commment_salon) : getString(R.string.comment_stylist);
                        // This tag is matched in onDialogPositiveClick to close the activity after
                        // the user confirms.
                        showPopUpDialog("addCommentFinishOnDialog",
                            getString(R.string.comment_posted, textType));
                      }

                    } catch (Exception e) {
                      FirebaseCrashlytics.getInstance().recordException(e);
                      showConnectionError();
                    }
                  }
                },
                new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    dismissLoadingDialog();
                    // Errors carrying no HTTP response only dismiss the loading dialog; 401 goes
                    // to treat401Code from the base class.
                    if (error != null && error.networkResponse != null) {
                      switch (error.networkResponse.statusCode) {
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // comment already exists
                          showPopUpDialog(null, getString(R.string.error_already_commented));
                          break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                          treat401Code();
                          break;
                        default:
                          showConnectionError();
                      }
                    }
                  }
                });
      } else {
        startActivity(new Intent(this, LoginActivity.class));
      }
    }
  }

  public void populateStylists() {
    // Skips the request when the spinner already has stylists.
    if (mSpinner.getCount() > 0) {
      return;
    }
    showLoadingDialog();
    Connection.getSalonStylists(getApplicationContext(), mSalon.getId(),
        new Response.Listener<JSONArray>() {
          @Override
          public void onResponse(JSONArray response) {
            dismissLoadingDialog();
            try {
              List<Stylist> stylists = new ArrayList<>(response.length());
              // Stays -1 when no returned stylist has the requested id, so no explicit selection
              // is made.
              int idx = -1;
              for (int i = 0; i < response.length(); i++) {
                JSONObject jsonStylist = response.getJSONObject(i);
                Stylist stylist = new Stylist(jsonStylist);
                stylists.add(stylist);
                if (mStylistId != 0) {
                  if (stylist.getId() == mStylistId) {
                    idx = i;
                  }
                }
              }
              // Replaces the adapter contents and notifies the spinner to redraw.
              mAdapter.recreateData(stylists);
              if (mStylistId != 0 && idx != -1) {
                // For example, with mStylistId 42 and id 42 in the third JSON element, idx is 2
                // and position 2 is selected.
                mSpinner.setSelection(idx);
              }
            } catch (Exception e) {
              FirebaseCrashlytics.getInstance().recordException(e);
              showConnectionError();
            }

          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            dismissLoadingDialog();
            if (error != null && error.networkResponse != null) {
              showConnectionError();
            }
          }
        });

  }

  @Override
  protected void onResume() {
    super.onResume();
    // Retries the load whenever stylist mode is active with an empty list, such as after returning
    // from LoginActivity or after a failed fetch.
    if (mRadioGroup.getCheckedRadioButtonId() == R.id.stylist_btn) {
      if (mAdapter.getCount() == 0) {
        populateStylists();
      }
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
    // Positions index the adapter list, so the selected Stylist's id becomes the comment
    // recipient.
    Stylist stylist = (Stylist) mAdapter.getItem(pos);
    mStylistId = stylist.getId();
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    // Only the post-success dialog closes the activity; the base class still handles every dialog
    // afterwards.
    String tag = dialog.getTag();
    if (tag != null) {
      if (tag.equals("addCommentFinishOnDialog")) {
        finish();
      }
    }
    super.onDialogPositiveClick(dialog);
  }

  /**
   * Caches the row's TextView in the view tag so recycled rows skip findViewById.
   */
  private static class ViewHolder {
    public TextView name;
  }

  private class Adapter extends BaseAdapter {

    /**
     * Owned by the adapter; recreateData copies items in rather than keeping the caller's list.
     */
    private final List<Stylist> mData = new ArrayList<>();

    public Adapter() {

    }

    public void recreateData(List<Stylist> data) {
      mData.clear();
      mData.addAll(data);
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return mData.isEmpty() ? 0 : mData.size();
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
      ViewHolder holder;
      // A null convertView means no recycled row exists, so one is inflated and its holder
      // attached.
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(R.layout.add_comment_spinner_item, viewGroup, false);
        holder = new ViewHolder();
        holder.name = convertView.findViewById(R.id.stylist);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      Stylist stylist = (Stylist) getItem(position);
      holder.name.setText(stylist.getName());
      return convertView;
    }
  }
}
