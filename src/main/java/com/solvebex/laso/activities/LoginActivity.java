/*
 * Signs a user in and then registers the device for push messages before closing with RESULT_OK.
 * Login checks the email format and a non-empty password, posts them through Connection, stores
 * the returned User and sends an account awaiting validation to ValidateAccountActivity. When Play
 * services are available, registration reuses a stored push token or fetches one from Firebase
 * Messaging. It saves the token with the app version in a private preferences file, saves the
 * Firebase installation ID as the device UID, and then posts all of it to the server, whose
 * success closes the screen. Account creation is launched for a result, and an OK return with a
 * stored user also closes login.
 */
package com.solvebex.laso.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.App;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class LoginActivity extends BaseMenuActivity {
    /**
     * Log tag for push-registration messages.
     */
    final String TAG = "gcm";

    /**
     * Request code passed to the Play services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private EditText mEmailEdit;
    private EditText mPasswordEdit;

    /**
     * Keys in the file from getGCMPreferences; the app version is stored next to the token.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * The login callback passes this to the static registration chain; it is set in onCreate
     * before any click can happen.
     */
    Context mContext;

    final ActivityResultLauncher<Intent> mGetCreate =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Both checks are needed: an OK result closes login only if the new
                        // account also left a stored user.
                        if (result.getResultCode() == RESULT_OK
                            && mPrefs.getLoggedInUser() != null) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_forgotpwd).setOnClickListener(this);
        findViewById(R.id.btn_createaccount).setOnClickListener(this);

        mEmailEdit = findViewById(R.id.email);
        mPasswordEdit = findViewById(R.id.password);

        // Runs before the form is used, so an account awaiting validation goes straight to
        // ValidateAccountActivity.
        checkUserStatus();

        mContext = this;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            login();
        } else if (v.getId() == R.id.btn_forgotpwd) {
            Intent intent = new Intent(this, RecoverPwdActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_createaccount) {
            Intent intent = new Intent(this, CreateAccountActivity.class);
            mGetCreate.launch(intent);
        } else {
            super.onClick(v);
        }

    }

    private void checkUserStatus() {
        User u = mPrefs.getLoggedInUser();
        if (u != null) {
            // status 2: account still awaiting validation
            if (u.getStatus() == 2) {
                Intent intent = new Intent(this, ValidateAccountActivity.class);
                intent.putExtra("email", u.getEmail());
                intent.putExtra("phone", u.getPhone());
                startActivity(intent);
                // Finishing keeps login off the back stack; when called after a login, the
                // caller's following steps still run.
                finish();
            }
        }
    }

    private void login() {
        final String email = mEmailEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();

        // Clears errors from an earlier attempt before validating again.
        mEmailEdit.setError(null);
        mPasswordEdit.setError(null);

        // The input is not trimmed, so an address with a trailing space fails here, and so does
        // one with no dot in its domain, such as a@b.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailEdit.setError(getString(R.string.error_emailinvalid));
            mEmailEdit.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mPasswordEdit.setError(getString(R.string.error_mustcompletepassword));
            mPasswordEdit.requestFocus();
            return;
        }

        showLoadingDialog();
        Connection.login(getApplicationContext(), email, password, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissLoadingDialog();
                        try {
                            // If building the User throws, nothing is stored and a connection
                            // error is shown.
                            User user = new User(response, password);
                            mPrefs.setLoggedInUser(user);
                            checkUserStatus();
                            // Without Play services there is no push token, so login closes with
                            // RESULT_OK at once; otherwise closing waits for the device
                            // registration.
                            if (checkPlayServices()) {
                                registerInBackground(mContext);
                            } else {
                                Log.i(TAG, "No valid Google Play services APK found.");
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            showConnectionError();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissLoadingDialog();
                        // 401 means wrong credentials; any other status, or no response at all,
                        // such as a timeout, shows a connection error.
                        if(error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                showPopUpDialog(null, getString(R.string.error_invalid_credentials));
                            } else {
                                showConnectionError();
                            }
                        } else {
                            showConnectionError();
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored; this call only brings up the Play services dialog or popup on
        // each resume.
        checkPlayServices();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS returns false after showing either the resolvable-error
        // dialog or the push-not-supported popup.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                showPopUpDialog(null, getString(R.string.push_not_supported));
            }
            return false;
        }
        return true;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // This versionCode is stored with the token and also sent to the server.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is expected to be found; if not, an unchecked exception with
            // no message is thrown.
            throw new RuntimeException();
        }
    }

    /**
     * Precondition: context must be a BaseActivity, because the failure path and
     * sendRegistrationToServer cast it.
     */
    public static void registerInBackground(final Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String regid = prefs.getString(PROPERTY_REG_ID, null);
        // A stored token is reused as is; one is fetched from Firebase Messaging only when none is
        // stored.
        if (regid == null || TextUtils.isEmpty(regid)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                showConnectionError((BaseActivity) context);
                                return;
                            }

                            // Get the new registration token
                            final String token = task.getResult();
                            // An empty token stores and sends nothing, so the activity stays open.
                            if (!TextUtils.isEmpty(token)) {
                                storeRegistrationSettings(context, token);
                            }

                        }
                    });
        } else {
            storeRegistrationSettings(context, regid);
        }
    }

    /**
     * Stores the registration ID together with the current application version, saves the
     * Firebase installation ID as the device UID and then sends the registration to the server.
     */
    protected static void storeRegistrationSettings(final Context context, final String regid) {

        /*
         * Store the application version info into shared preferences and the set the registration
         * ID.
         */
        final SharedPreferences prefs = getGCMPreferences(context);
        final int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // apply() writes to disk asynchronously but updates the in-memory values at once, so
        // sendRegistrationToServer reads the new token.
        editor.apply();

        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // If the installation ID cannot be read, the earlier device UID is kept and the
                // registration is still sent.
                if (task.isSuccessful()) {
                    App.getInstance().getPreferences().setDeviceUid(task.getResult());
                }
                sendRegistrationToServer(context);
            }
        });

    }

    public static SharedPreferences getGCMPreferences(Context context) {
        // A private file named after this class; every read and write of the token goes through
        // here, so they all share one file.
        return context.getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sends the device registration to the server. This
     * should be called after successful login of the user on the server.
     */
    private static void sendRegistrationToServer(final Context context) {
        // The application name is taken from the manifest label resource.
        String applicationName = context.getString(context.getApplicationInfo().labelRes);
        int applicationVersion = getAppVersion(context);

        String deviceUID = App.getInstance().getPreferences().getDeviceUid();
        // Falls back to an empty string when no token is stored.
        String registerID = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        String deviceName = Build.DEVICE;
        String deviceModel = Build.MODEL;
        String deviceOS = Build.VERSION.RELEASE;

        // A successful response closes the activity with RESULT_OK, which ends login for the
        // caller.
        Connection.registerDevice(context.getApplicationContext(), applicationName, applicationVersion, deviceUID,
                registerID, deviceName, deviceModel, deviceOS,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ((BaseActivity) context).setResult(RESULT_OK);
                        ((BaseActivity) context).finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error carrying HTTP 200 is not shown; any other, such as a 500 or a
                        // timeout with no response, shows a connection error.
                        if(error == null || error.networkResponse == null
                                || error.networkResponse.statusCode != HttpURLConnection.HTTP_OK) {
                            showConnectionError((BaseActivity) context);
                        }
                    }
                }
        );
    }
}
