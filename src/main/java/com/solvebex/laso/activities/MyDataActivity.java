/*
 * Displays the logged-in user's stored profile in editable fields and sends edits to the server.
 * onCreate fills the fields from the stored User, then wires the gender pick dialog and the save
 * and cancel buttons. Save runs checkMyData, which validates the fields in order and calls
 * Connection.updateAccount. On an "ok" response the edited values are written back to the stored
 * user. It then either launches ValidateAccountActivity, when the server reports the phone
 * changed, or shows a popup whose positive click finishes the activity.
 */
package com.solvebex.laso.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.fragments.dialogs.BaseDialogFragment;
import com.solvebex.laso.fragments.dialogs.PickDialogFragment;
import com.solvebex.laso.models.User;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class MyDataActivity extends BaseMenuActivity implements View.OnClickListener {
	
	private EditText mLastnameEditText;
	private EditText mFirstnameEditText;
	private EditText mTelephoneEditText;
	private EditText mEmailEditText;
	private EditText mNewPassword;
	private CheckBox mPushCheckBox;
	private CheckBox mEmailCheckBox;
	private CheckBox mReminderPushCheckBox;
	private CheckBox mReminderEmailCheckBox;
	private EditText mGenderEditText;
	private PickDialogFragment mPickFrag;
	private static final int DIALOG_ID_GENDER = 1;
	private static final String DIALOG_TAG_GENDER = "gender" ;

	/**
	 * Registered as a field initializer so registration happens before the activity starts. When
	 * validation returns RESULT_OK and a user is still stored, RESULT_OK is passed to the caller;
	 * otherwise the stored user is cleared. The activity finishes in both cases.
	 */
	final ActivityResultLauncher<Intent> mGetValidate = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>()
			{
				@Override public void onActivityResult(ActivityResult result)
				{
					if((result.getResultCode() == Activity.RESULT_OK) && (mPrefs.getLoggedInUser() != null))
					{
						setResult(Activity.RESULT_OK);
					} else {
						mPrefs.setLoggedInUser(null);
					}
					finish();
				}
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_data);

		// API 30 and above hide the status bar through the insets controller; older versions use
		// the fullscreen window flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller != null) {  controller.hide(WindowInsets.Type.statusBars()); } // hide the status bar
			} else { // hide the status bar on older versions
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

		User item = mPrefs.getLoggedInUser();
		// Returning here skips all the view setup below, since every field is filled from this
		// user.
		if (item == null) { //not supposed to happen
			finish();
			return;
			}

		mEmailEditText = findViewById(R.id.email);
		mLastnameEditText = findViewById(R.id.lastname);
		mFirstnameEditText = findViewById(R.id.firstname);
		mTelephoneEditText = findViewById(R.id.telephonenumber);
		mNewPassword = findViewById(R.id.password);
		mPushCheckBox = findViewById(R.id.checkbox_notification1);
		mEmailCheckBox = findViewById(R.id.checkbox_notification2);
		mReminderPushCheckBox = findViewById(R.id.checkbox_notification3);
		mReminderEmailCheckBox = findViewById(R.id.checkbox_notification4);

		mEmailEditText.setText(item.getEmail());
		mLastnameEditText.setText(item.getLastName());
		mFirstnameEditText.setText(item.getFirstName());
		mTelephoneEditText.setText(item.getPhone());
		// Settings are stored as ints, and a box is checked only when the value is exactly 1.
		mPushCheckBox.setChecked(item.getSetting(User.SETTING_PUSH) == 1);
		mEmailCheckBox.setChecked(item.getSetting(User.SETTING_MSG_EMAIL) == 1);
		mReminderPushCheckBox.setChecked(item.getSetting(User.SETTING_MEMENTO_PUSH) == 1);
		mReminderEmailCheckBox.setChecked(item.getSetting(User.SETTING_MEMENTO_EMAIL) == 1);

		mGenderEditText = findViewById(R.id.gender);
		mGenderEditText.setOnClickListener(this);

		// A dialog restored by the fragment manager after recreation is reused instead of creating
		// a second one. The listener is set on it either way, so it updates this instance's gender
		// field.
		mPickFrag = (PickDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_GENDER);
		if (mPickFrag == null) { mPickFrag = PickDialogFragment.newInstance(
			DIALOG_ID_GENDER,
			R.string.select_gender,
			R.array.gender_array);
			}

		// Associer le listener au dialogue Gender
		mPickFrag.setOnDismisListener(new BaseDialogFragment.OnDismissListener() {
			@Override
			public void onDialogDismiss(int dialogId, int choice) {
				// The choice is the index into gender_array: 0 shows male, 1 shows female, and any
				// other index leaves the field unchanged.
				if(dialogId == DIALOG_ID_GENDER){
					switch(choice) {
						case 0: mGenderEditText.setText(R.string.male); break; //male
						case 1: mGenderEditText.setText(R.string.female); break; //female
						default: break;
						}
					}
				}
			});

		// Stored gender "1" means male and "2" means female. Any other value leaves the field
		// empty, which checkMyData then rejects.
		if(item.getGender().equalsIgnoreCase("1") ) mGenderEditText.setText(R.string.male);
		else if(item.getGender().equalsIgnoreCase("2") ) mGenderEditText.setText(R.string.female);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {	supportActionBar.hide(); }

		findViewById(R.id.action_save).setOnClickListener(this);
		findViewById(R.id.action_cancel).setOnClickListener(this);

	}

	@Override
	public void onClick(View v){
		if(v.getId() == R.id.action_cancel) finish(); //return to previous activity
		else if(v.getId() == R.id.action_save ) checkMyData(); //saving informations
		else if(v.getId() == R.id.gender ){
			// The isShowing check stops a quick second tap from showing the dialog twice.
			if (mPickFrag != null && !mPickFrag.isShowing()) mPickFrag.show(getSupportFragmentManager(), DIALOG_TAG_GENDER);
			}
		else super.onClick(v);
		}

	/**
	 * Each check that fails sets an error on its field, focuses it and returns, so nothing is sent
	 * until every field passes.
	 */
	public void checkMyData() {
		String strLastName = mLastnameEditText.getText().toString();
		String strFirstName = mFirstnameEditText.getText().toString();
		String strPhoneNumber = mTelephoneEditText.getText().toString();
		String strEmail = mEmailEditText.getText().toString();
		String strPassword = mNewPassword.getText().toString();

		if (TextUtils.isEmpty(strLastName)) {
			mLastnameEditText.setError(getString(R.string.error_mustcompletelastname));
			mLastnameEditText.requestFocus();
			return;
			}

		if (TextUtils.isEmpty(strFirstName)) {
			mFirstnameEditText.setError(getString(R.string.error_mustcompletefirstname));
			mFirstnameEditText.requestFocus();
			return;
			}

		// Accepts 9 to 13 characters made of digits, commas or plus signs. For example,
		// "+33612345678" has 12 characters and passes, while an 8-digit number fails.
		if (!strPhoneNumber.matches("^[0-9,+]{9,13}$")) {
			mTelephoneEditText.setError(getString(R.string.error_telephone));
			mTelephoneEditText.requestFocus();
			return;
			}

		if (!Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
			mEmailEditText.setError(getString(R.string.error_emailinvalid));
			mEmailEditText.requestFocus();
			return;
			}


		String strGender = mGenderEditText.getText().toString();
		if (TextUtils.isEmpty(strGender)) {
			mGenderEditText.setError(getString(R.string.error_select_gender));
			mGenderEditText.requestFocus();
			return;
			}
		// Only the first letter of the displayed label is sent, lowercased with Locale.US so the
		// result does not depend on the device locale. For example, a label starting with "F"
		// sends "f".
		strGender = strGender.substring(0,1).toLowerCase(Locale.US);

		showLoadingDialog();

		// Checkbox states are sent as "1" or "0" strings. The password is passed even when the
		// field is empty.
		Connection.updateAccount(getApplicationContext(), strGender, strFirstName, strLastName, strPhoneNumber,
				strEmail, strPassword, mPushCheckBox.isChecked() ? "1" : "0",
				mEmailCheckBox.isChecked() ? "1" : "0", mReminderPushCheckBox.isChecked() ? "1" : "0",
				mReminderEmailCheckBox.isChecked() ? "1" : "0", new Response.Listener<JSONObject>(){
				@Override
				public void onResponse(JSONObject response){
					dismissLoadingDialog();
					try{
						// getString throws when "status" is missing, which lands in the catch
						// below. optString returns an empty string when "changed" is absent, so
						// the phone-validation branch is not taken.
						String status = response.getString("status");
						String changed = response.optString("changed");
						if (status.equals("ok")) {
							User item = mPrefs.getLoggedInUser();

							// sauvegarder les préférences
							String gender = mGenderEditText.getText().toString().substring(0,1).toLowerCase(Locale.US);
							if(gender.equalsIgnoreCase("m") )  item.setGender("1");
							else if(gender.equalsIgnoreCase("f") )  item.setGender("2");
							item.setEmail(mEmailEditText.getText().toString());
							item.setLastName( mLastnameEditText.getText().toString());
							item.setFirstName(mFirstnameEditText.getText().toString());
							item.setPhone(mTelephoneEditText.getText().toString());
							// An empty password field keeps the stored password.
							if (!TextUtils.isEmpty(mNewPassword.getText())) item.setPassword(mNewPassword.getText().toString());
							item.setSetting(User.SETTING_PUSH, mPushCheckBox.isChecked() ? 1 : 0);
							item.setSetting(User.SETTING_MSG_EMAIL, mEmailCheckBox.isChecked() ? 1 : 0);
							item.setSetting(User.SETTING_MEMENTO_PUSH, mReminderPushCheckBox.isChecked() ? 1 : 0);
							item.setSetting(User.SETTING_MEMENTO_EMAIL, mReminderEmailCheckBox.isChecked() ? 1 : 0);
							// The user is saved before validation is launched, because
							// mGetValidate checks that a stored user still exists.
							mPrefs.setLoggedInUser(item);

							// A phone change hands control to ValidateAccountActivity, and its
							// result is handled by mGetValidate.
							if(changed.equals("phone")){


								// -- Start validation sequence, then and only then 'setResult(Activity.RESULT_OK); finish();' --------------------------------
								Intent intent = new Intent(MyDataActivity.this, ValidateAccountActivity.class);
								intent.putExtra("email", mEmailEditText.getText().toString());
								intent.putExtra("phone", mTelephoneEditText.getText().toString());
								mGetValidate.launch(intent);

								}
							else {// phone not changed = no new validation required
								// This tag is what onDialogPositiveClick matches to finish the
								// activity.
								showPopUpDialog("updateAccountOnDialog", getString(R.string.my_data_data_updated));
								}
							}
						else showConnectionError();
						} catch(Exception ex){
							FirebaseCrashlytics.getInstance().recordException(ex);
							showConnectionError();
							}
						}
					}, new Response.ErrorListener()
						{
						@Override
						public void onErrorResponse(VolleyError error)
							{
							dismissLoadingDialog();
							// Errors with no network response, such as timeouts or no connection,
							// get the generic error.
							if(error != null && error.networkResponse != null) {
								switch (error.networkResponse.statusCode) {
									case HttpURLConnection.HTTP_UNAUTHORIZED:
										treat401Code();
										break;
									case HttpURLConnection.HTTP_CONFLICT: //conflit : email ou téléphone déjà pris
										try {
											// The 409 body is parsed as JSON and its "conflict"
											// key decides the message. An unrecognised value shows
											// nothing, and a parse failure is recorded and shows
											// the generic error.
											String strConflict = new JSONObject(new String(error.networkResponse.data)).getString("conflict");
											if (strConflict.equals("email")) {
												showPopUpDialog(null, getString(R.string.error_email_taken));
												} else if (strConflict.equals("phone")) {
												showPopUpDialog(null, getString(R.string.error_phone_taken));
												}
											} catch (Exception ex) {
											FirebaseCrashlytics.getInstance().recordException(ex);
											showConnectionError();
											}
										break;
									default:
										showConnectionError();
										break;
									}
								}
							else showConnectionError();
							}
						});
		}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		// Only the update-confirmation popup finishes the activity. The conflict popups have a
		// null tag, so they are simply dismissed, and the base handler runs in every case.
		String strTag = dialog.getTag();
		if(strTag != null) {
			if ("updateAccountOnDialog".equals(strTag)){
				finish();
				}
			}
		super.onDialogPositiveClick(dialog);
		}
	}
