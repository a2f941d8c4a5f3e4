/*
 * Collects the SMS code sent to the user's phone during signup and confirms the account with the
 * server, which identifies the account by the email passed in the launching Intent. The email,
 * password and phone extras are read once in onCreate. Both buttons route through onClick: one
 * requests a new code and the other validates the typed code. Each request shows a loading dialog
 * that its success and error callbacks dismiss, and the HTTP status code picks the message shown.
 * An expired validation opens a tagged dialog whose confirmation sends the user back to account
 * creation.
 */
package com.solvebex.laso.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class ValidateAccountActivity extends BaseMenuActivity {

    /**
     * Intent extra keys: the launching code must supply the email, while password and phone are
     * read as given.
     */
    public static final String EXTRA_EMAIL = "email";
    private static final String TAG = ValidateAccountActivity.class.getSimpleName();
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_PHONE = "phone";

    private EditText mCodeEdit;
    private String mEmail;
    /**
     * Used only to build the logged-in User after a successful validation.
     */
    private String mPassword;
    /**
     * Holds the activity itself so the anonymous Volley callbacks can pass it to
     * LoginActivity.registerInBackground.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_account);

        // Both buttons use this activity as their click listener, so onClick dispatches by view
        // id.
        findViewById(R.id.btn_resend_code).setOnClickListener(this);
        findViewById(R.id.btn_createaccount).setOnClickListener(this);

        mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
        if (TextUtils.isEmpty(mEmail)) {
            Log.wtf(TAG, "Trebuie sa ai e-mail cand ajungi aici");
            finish();
        }

        mPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        String phone = getIntent().getStringExtra(EXTRA_PHONE);
        ((TextView) findViewById(R.id.validate_phone_number)).setText(getString(R.string.validate_text, phone));

        // Tells the user at once that a code went to the number, before any resend is requested.
        showPopUpDialog(null, getString(R.string.code_sent_to_number, phone));

        mCodeEdit = findViewById(R.id.sms_code);

        Analytics.logEvent("page_validate_phone", null);
        mContext = this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_createaccount) {
            validateAccount();
        } else if (v.getId() == R.id.btn_resend_code) {
            showLoadingDialog();
            Connection.resendCode(getApplicationContext(), mEmail,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissLoadingDialog();
                            try {
                                // A status other than "ok" and a missing status field, which makes
                                // getString throw, both end in the generic connection error.
                                if ("ok".equals(response.getString("status"))) {
                                    showPopUpDialog(null, getString(R.string.code_resent));
                                } else {
                                    showConnectionError();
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
                            // Errors without a network response only dismiss the loading dialog
                            // and show no message.
                            if (error != null && error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                                        treat401Code();
                                        break;
                                    // A 406 on resend shows the too-many-resends message rather
                                    // than the generic error.
                                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                                        showPopUpDialog(null, getString(R.string.error_resend_code_too_many));
                                        break;
                                    default:
                                        showConnectionError();
                                        break;
                                }
                            }
                        }
                    });
        }
    }

    private void validateAccount() {
        final String code = mCodeEdit.getText().toString();
        // An empty code is rejected locally with an inline error and focus on the field, so no
        // request is made.
        if (TextUtils.isEmpty(code)) {
            mCodeEdit.setError(getString(R.string.error_sms_code));
            mCodeEdit.requestFocus();
            return;
        }

        showLoadingDialog();
        Connection.validateAccount(getApplicationContext(), code, mEmail,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissLoadingDialog();
                        try {
                            // The User is built from the server reply plus the locally held
                            // password. If building or storing it throws, the exception is
                            // recorded and the user sees the connection error instead of being
                            // logged in.
                            User user = new User(response, mPassword);
                            mPrefs.setLoggedInUser(user);

                            LoginActivity.registerInBackground(mContext);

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
                        if (error == null || error.networkResponse == null) {
                            return;
                        }

                        switch (error.networkResponse.statusCode) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                                treat401Code();
                                break;
                            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                                showPopUpDialog(null, getString(R.string.error_invalid_code));
                                break;
                            case HttpURLConnection.HTTP_GONE:
                                // This tag must match the one checked in onDialogPositiveClick,
                                // which is what turns an expired validation into a restart of
                                // signup.
                                showPopUpDialog("validationExpireOnDialog", getString(R.string.error_validation_expired));
                                break;
                            default:
                                showConnectionError();
                                break;
                        }
                    }
                });
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        // Only the expired-validation dialog triggers navigation. Every dialog, this one included,
        // still falls through to the base handling after this check.
        if (tag != null && tag.equals("validationExpireOnDialog")) {
            startActivity(new Intent(this, CreateAccountActivity.class));
            finish();
        }

        super.onDialogPositiveClick(dialog);
    }
}
