/*
 * Asks the server to send a password recovery e-mail to an address the user types. recoverPassword
 * checks the address format locally, then calls Connection.recoverPassword. Success shows a
 * confirmation dialog whose OK closes the screen, a 400 reply shows an invalid e-mail message and
 * keeps the screen open, and a 401 goes to treat401Code.
 */
package com.solvebex.laso.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A screen that requests a password recovery e-mail.
 */
public class RecoverPwdActivity extends BaseMenuActivity implements View.OnClickListener {

    // UI references.
    private EditText mEmailEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_pwd);

        findViewById(R.id.recoverpwd_btn).setOnClickListener(this);
        mEmailEdit = findViewById(R.id.email);

        Analytics.logEvent("page_recover_pass", null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recoverpwd_btn) {
            recoverPassword();
        }
    }

    /**
     * Validates the entered e-mail address and, if it is valid, asks the
     * server to send a password recovery e-mail.
     */
    public void recoverPassword() {
        String email = mEmailEdit.getText().toString();

        // Reset errors.
        mEmailEdit.setError(null);
        View focusView = null;

        boolean cancel = false;
        // Uses Android's built-in address pattern. An empty field also fails it, so no separate
        // empty check is needed.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            cancel = true;
            focusView = mEmailEdit;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with the error.
            focusView.requestFocus();
            mEmailEdit.setError(getString(R.string.error_emailinvalid));
        } else {
            showLoadingDialog();
            Connection.recoverPassword(getApplicationContext(), email,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dismissLoadingDialog();

                            // Any successful response counts; the body is not read.
                            showPopUpDialog("recoverPasswordOnDialog", getString(R.string.password_sent));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissLoadingDialog();
                            if (error != null && error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                                        treat401Code();
                                        break;
                                    }
                                    // The server's rejection reuses the local invalid e-mail text.
                                    // The null tag is not the one onDialogPositiveClick finishes
                                    // on, so the user stays and can correct the address.
                                    case HttpURLConnection.HTTP_BAD_REQUEST: {
                                        showPopUpDialog(null, getString(R.string.error_emailinvalid));
                                        break;
                                    }
                                    default: {
                                        showConnectionError();
                                    }
                                }
                            }
                        }
                    });
        }
    }

    //call on ok
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the success dialog's tag closes the screen; other dialogs fall through to the base
        // handling.
        String dialogTag = dialog.getTag();
        if (dialogTag != null) {
            if (dialogTag.equals("recoverPasswordOnDialog")) {
                this.finish();
            }
        }

        super.onDialogPositiveClick(dialog);
    }
}
