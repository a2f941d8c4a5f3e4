/*
 * Collects registration details, validates them and sends them to Connection.createAccount, then
 * hands off to ValidateAccountActivity. Gender is picked through a PickDialogFragment whose
 * dismiss callback writes a localized label into the field; validateData maps that label back to
 * "m" or "f". A stored user with status 2 prefills email, names and phone. A successful create,
 * from the response listener or as a 201 given to the error listener, launches the validation
 * screen through mGetValidate, and a RESULT_OK from it while a logged-in user is stored finishes
 * this activity with RESULT_OK.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.dialogs.BaseDialogFragment;
import com.solvebex.laso.fragments.dialogs.PickDialogFragment;
import com.solvebex.laso.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class CreateAccountActivity extends BaseMenuActivity implements View.OnClickListener {
    /**
     * Tag under which the gender dialog is shown and later found again in the fragment manager.
     */
    private static final String DIALOG_TAG_GENDER = "gender";
    private EditText mEmailEditText;
    private EditText mLastnameEditText;
    private EditText mFirstnameEditText;
    private EditText mTelephoneEditText;
    private EditText mConfirmpwdEditText;
    private EditText mPasswordEditText;
    private EditText mGenderEditText;
    private TextView mTermsCondsText;
    private CheckBox mTermsCondsCheckBox;
    private PickDialogFragment mPickFrag;

    /**
     * Id passed to the dialog and checked in the dismiss callback to recognise this dialog.
     */
    private static final int DIALOG_ID_GENDER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);
        findViewById(R.id.btn_createaccount).setOnClickListener(this);

        mEmailEditText = findViewById((R.id.email));
        mLastnameEditText = findViewById((R.id.lastname));
        mFirstnameEditText = findViewById((R.id.firstname));
        mTelephoneEditText = findViewById((R.id.telephone));
        mConfirmpwdEditText = findViewById((R.id.confirmpassword));
        mPasswordEditText  = findViewById((R.id.password));
        mGenderEditText = findViewById((R.id.gender));
        mTermsCondsText = findViewById(R.id.link_terms_conds);
        mTermsCondsText.setOnClickListener(this);
        mTermsCondsCheckBox = findViewById(R.id.checkbox_terms_conds);
        mTermsCondsCheckBox.setOnClickListener(this);

        mGenderEditText.setOnClickListener(this);

        // A dialog still held by the fragment manager, such as after a rotation, is reused instead
        // of a second one being created; the listener is set again either way so the callback
        // writes to this activity's views.
        mPickFrag = (PickDialogFragment)getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_GENDER);
        if (mPickFrag == null) {
            mPickFrag = PickDialogFragment.newInstance(DIALOG_ID_GENDER, R.string.select_gender, R.array.gender_array);
        }

        mPickFrag.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDialogDismiss(int id, int index) {
                if (id == DIALOG_ID_GENDER) {
                    // Index 0 sets the male label and 1 the female label; any other index leaves
                    // the field unchanged.
                    switch (index) {
                        case 0:
                            mGenderEditText.setText(R.string.male);
                            break;

                        case 1:
                            mGenderEditText.setText(R.string.female);
                            break;
                    }
                }
            }
        });

        User storedUser = mPrefs.getLoggedInUser();
        if (storedUser != null  && storedUser.getStatus() == 2) {
            mEmailEditText.setText(storedUser.getEmail());
            mFirstnameEditText.setText(storedUser.getFirstName());
            mLastnameEditText.setText(storedUser.getLastName());
            mTelephoneEditText.setText(storedUser.getPhone());
        }

        Analytics.logEvent("page_create_account", null);

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_createaccount)
            validateData();
        else if (v.getId() == R.id.link_terms_conds)
            startActivity(new Intent(this, TermsCondsActivity.class));
        else if (v.getId() == R.id.checkbox_terms_conds)
            mTermsCondsText.setError(null);
        else if (v.getId() == R.id.gender) {
            // The isShowing check keeps a quick second tap from showing the same fragment twice.
            if (mPickFrag != null && !mPickFrag.isShowing()) {
                mPickFrag.show(getSupportFragmentManager(), DIALOG_TAG_GENDER);
                mGenderEditText.setError(null);
            }
        }
    }

    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity starts, as the Activity Result API requires.
     */
    final ActivityResultLauncher<Intent> mGetValidate = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        User user = mPrefs.getLoggedInUser();
                        // Only a stored logged-in user confirms the validation; a RESULT_OK
                        // without one leaves this screen open.
                        if(user != null) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            });

    public void validateData() {

        String lastName = mLastnameEditText.getText().toString();
        String firstName = mFirstnameEditText.getText().toString();
        String mobilePhone = mTelephoneEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String confirmassword = mConfirmpwdEditText.getText().toString();
        String email = mEmailEditText.getText().toString();
        String sGender = mGenderEditText.getText().toString();

        // Terms are checked first, so an unticked box is reported in a popup before any field
        // error.
        if (!mTermsCondsCheckBox.isChecked()) {
            showPopUpDialog(null, getString(R.string.error_terms_conds_must_be_accepted));
            return;
        }

        String gender;
        // The field holds the localized label, compared without case and sent as "m" or "f"; an
        // empty or other value stops validation with an error on the field.
        if (sGender.equalsIgnoreCase(getString(R.string.male)))
            gender = "m";
        else if (sGender.equalsIgnoreCase(getString(R.string.female)))
            gender = "f";
        else {
            mGenderEditText.setError(getString((R.string.error_select_gender)));
            mGenderEditText.requestFocus();
            return;
        }

        // Only the first failing check is marked and focused; later fields are not checked until
        // it passes.
        if (TextUtils.isEmpty(firstName)) {
            mFirstnameEditText.setError(getString((R.string.error_mustcompletefirstname)));
            mFirstnameEditText.requestFocus();
        } else if (TextUtils.isEmpty(lastName)) {
            mLastnameEditText.setError(getString((R.string.error_mustcompletelastname)));
            mLastnameEditText.requestFocus();
        } else if (!Patterns.PHONE.matcher(mobilePhone).matches())  {
            mTelephoneEditText.setError(getString((R.string.error_telephone)));
            mTelephoneEditText.requestFocus();
        }else if( mobilePhone.length()<10){
            mTelephoneEditText.setError(getString((R.string.error_telephone)));
            mTelephoneEditText.requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailEditText.setError(getString((R.string.error_emailinvalid)));
            mEmailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError(getString((R.string.error_mustcompletepassword)));
            mPasswordEditText.requestFocus();
        } else if (!password.equals(confirmassword)) {
            mConfirmpwdEditText.setError(getString((R.string.error_notsamepwd)));
            mConfirmpwdEditText.requestFocus();
        } else {
            // The dialog stays up until one of the two callbacks dismisses it.
            showLoadingDialog();
            Connection.createAccount(getApplicationContext(), firstName, lastName, password, email, mobilePhone,
                    gender, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    dismissLoadingDialog();
                    try {

                        // Success is recognised only by status "ok" in the body; optString yields
                        // an empty string when status is absent, which also shows a connection
                        // error.
                        if(response.optString("status").equals("ok")) {

                            Intent intent = new Intent(CreateAccountActivity.this, ValidateAccountActivity.class);
                            // ValidateAccountActivity receives email, phone and password as extras
                            // read from the form fields.
                            intent.putExtra("email", mEmailEditText.getText().toString());
                            intent.putExtra("phone", mTelephoneEditText.getText().toString());
                            intent.putExtra("password", mPasswordEditText.getText().toString());

                            mGetValidate.launch(intent);
                        } else {
                            showConnectionError();
                        }

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        showConnectionError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    dismissLoadingDialog();
                    // Errors without a network response dismiss the dialog and show nothing else.
                    if (error != null && error.networkResponse != null) {
                        byte[] errorData = error.networkResponse.data;
                        // The body bytes are decoded with the platform default charset before JSON
                        // parsing.
                        String errorDataString = new String(errorData);

                        switch (error.networkResponse.statusCode) {
                            // A 201 reaching this listener is handled like success: status "ok" in
                            // its body opens the validation screen.
                            case HttpURLConnection.HTTP_CREATED:

                                try {
                                    JSONObject errorObject = new JSONObject(errorDataString);
                                    String status = errorObject.getString("status");
                                    if(status.equals("ok")) {
                                        Intent intent = new Intent(CreateAccountActivity.this, ValidateAccountActivity.class);
                                        intent.putExtra("email", mEmailEditText.getText().toString());
                                        intent.putExtra("phone", mTelephoneEditText.getText().toString());
                                        intent.putExtra("password", mPasswordEditText.getText().toString());

                                        mGetValidate.launch(intent);
                                    } else {
                                        showConnectionError();
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showConnectionError();
                                }
                                break;

                            case HttpURLConnection.HTTP_CONFLICT:
                                try {
                                    JSONObject errorObject = new JSONObject(errorDataString);
                                    String status = errorObject.getString("status");
                                    if(status.equals("reserved")) {
                                        // A reserved address carries an expiry in seconds since
                                        // the epoch; the time left is rounded up to whole minutes,
                                        // so an expiry 1000 seconds from now gives 16.67 and shows
                                        // 17.
                                        long expiresAndTimestamp = errorObject.getLong("expires");
                                        double minutes = ((expiresAndTimestamp - (System.currentTimeMillis() * 1.0 / 1000.0)) / 60.0);
                                        showPopUpDialog(null, getString(R.string.error_email_reserved, (int)Math.ceil(minutes)));
                                    } else {
                                        // Any other status on a 409 is shown as the address
                                        // already being taken.
                                        showPopUpDialog(null, getString(R.string.error_email_taken));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    showConnectionError();
                                }
                                break;

                            // Every other status code, including 401, is shown as a connection
                            // error.
                            default:
                                showConnectionError();
                                break;
                        }
                    }
                }
            });
        }
    }
}
