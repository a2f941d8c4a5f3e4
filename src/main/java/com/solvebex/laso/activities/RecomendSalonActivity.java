/*
 * Lets the user suggest a salon by name, zone and contact e-mail, and posts it with
 * Connection.recommendSalon. The fields can be prefilled from a Salon passed in either extra and
 * from the logged-in user's e-mail. Once validate passes, a reply with status ok shows a thank-you
 * dialog whose OK closes the screen; any other reply shows a connection error.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.Salon;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class RecomendSalonActivity extends BaseMenuActivity implements View.OnClickListener {
    /**
     * Both extras carry a Salon and fill the same fields. If both are present, the
     * EXTRA_UNREGISTERED one is applied last and wins.
     */
    public static final String EXTRA_SALON = "salon";
    public static final String EXTRA_UNREGISTERED = "neinregistrat";

    private EditText mSalonName;
    private EditText mZone;
    private EditText mEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recomend_us);

        mSalonName = findViewById(R.id.name);
        mZone = findViewById(R.id.zone);
        mEmail = findViewById(R.id.email);

        findViewById(R.id.recommend).setOnClickListener(this);

        Salon salon;
        Intent intent = getIntent();
        if ((salon = (Salon) intent.getSerializableExtra(EXTRA_SALON)) != null) {
            mSalonName.setText(salon.getName());
            mZone.setText(salon.getAddress());
        }

        if ((salon = (Salon) intent.getSerializableExtra(EXTRA_UNREGISTERED)) != null) {
            mSalonName.setText(salon.getName());
            mZone.setText(salon.getAddress());
        }

        // The e-mail is prefilled only for a logged-in user, and the field stays editable.
        if (App.getInstance().getPreferences().isLoggedIn()) {
            mEmail.setText(App.getInstance().getPreferences().getLoggedInUser().getEmail());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recommend) {
            validate();
        }
    }

    /**
     * Checks the e-mail first, then the salon name, and marks only the first empty field; the zone
     * may be left empty. The request is sent only when both are filled. The text is not trimmed,
     * so a field holding only spaces counts as filled.
     */
    public void validate() {
        String name = mSalonName.getText().toString();
        String zone = mZone.getText().toString();
        String email = mEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            mEmail.setError(this.getString(R.string.error_must_complete_email));
            mEmail.requestFocus();
        } else if (TextUtils.isEmpty(name)) {
            mSalonName.setError(this.getString(R.string.error_mustcomplete_salonname));
            mSalonName.requestFocus();
        } else {
            showLoadingDialog();
            Connection.recommendSalon(getApplicationContext(), name, zone, email,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissLoadingDialog();
                            try {
                                // getString throws if the reply has no status, and that case is
                                // handled below in the same way as a reply that is not ok.
                                if (response.getString("status").equals("ok")) {
                                    // Uses the same tag that onDialogPositiveClick checks before
                                    // finishing the screen.
                                    showPopUpDialog("recommendSalonOnDialog",
                                            getString(R.string.recommend_thankyou));
                                } else {
                                    showConnectionError();
                                }
                            } catch (Exception exc) {
                                FirebaseCrashlytics.getInstance().recordException(exc);
                                showConnectionError();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
                            if (error != null && error.networkResponse != null) {
                                // A 401 is passed to treat401Code; other HTTP statuses show the
                                // connection error.
                                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    treat401Code();
                                } else {
                                    showConnectionError();
                                }
                            }
                        }
                    });
        }
    }

    //call on ok
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String dialogTag = dialog.getTag();
        if (dialogTag != null) {
            if (dialogTag.equals("recommendSalonOnDialog")) {
                finish();
            }
        }

        super.onDialogPositiveClick(dialog);
    }
}
