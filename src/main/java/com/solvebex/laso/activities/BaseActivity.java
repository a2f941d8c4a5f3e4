/*
 * Provides the base that the app's activities share. On create it takes the preferences and the
 * database from the application singleton, on resume it shows the logged-in user's email as the
 * action-bar subtitle, and between start and stop it keeps analytics running and a binding to the
 * foreground service. It also offers helpers for one non-cancelable loading dialog and for
 * one-button pop-up dialogs tagged with a request code, plus a handler that signs the user out.
 * Its click and dialog callbacks are empty, so subclasses override only the ones they need.
 */
package com.solvebex.laso.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.App;
import com.solvebex.laso.Preferences;
import com.solvebex.laso.R;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.fragments.dialogs.BaseDialogFragment;
import com.solvebex.laso.fragments.dialogs.ProgressDialogFragment;
import com.solvebex.laso.models.DatabaseHandler;
import com.solvebex.laso.models.User;
import com.solvebex.laso.services.ForegroundService;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, BaseDialogFragment.OnDismissListener, ActionDialogFragment.ActionDialogListener {

    /**
     * Request code given to the progress dialog.
     */
    protected final static int DIALOG_LOADING = -1;

    /**
     * Set in onCreate, so subclasses can use mPrefs and mDBHandler only after calling
     * super.onCreate.
     */
    protected Preferences mPrefs;
    protected DatabaseHandler mDBHandler;
    private ProgressDialogFragment mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceData) {
        super.onCreate(savedInstanceData);
        mPrefs = App.getInstance().getPreferences();
        mDBHandler = App.getInstance().getDatabase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so a login or logout done in another screen shows up on
        // return.
        refreshLoggedInUser();
    }

    private void refreshLoggedInUser() {
        if(getSupportActionBar() != null) {
            User user = App.getInstance().getPreferences().getLoggedInUser();
            if (user != null) {
                getSupportActionBar().setSubtitle(user.getEmail());
            } else {
                getSupportActionBar().setSubtitle(null);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.initAnalytics(this);
        // Bound in onStart and unbound in onStop, so the calls pair up on each visible cycle;
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, ForegroundService.class), mForegroundConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // Undoes onStart in reverse order before handing over to the superclass.
        unbindService(mForegroundConnection);
        Analytics.endAnalytics(this);
        super.onStop();
    }

    /**
     * Dismisses any earlier dialog first, so at most one loading dialog is tracked, and creates a
     * new instance on each call.
     */
    public void showLoadingDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = ProgressDialogFragment.newInstance(this, DIALOG_LOADING, 0, R.string.loading);
        mProgressDialog.setCancelable(false);
        if (!mProgressDialog.isShowing())
            mProgressDialog.show(getSupportFragmentManager(), null);
    }

    public void dismissLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    public void showConnectionError() {
        showConnectionError(this);
    }

    public static void showConnectionError(BaseActivity activity) {
        showPopUpDialog(activity, "connectionErrorOnDialog", activity.getString(R.string.error_connection), false);
    }

    public void showPopUpDialog(String requestCode, String message) {
        showPopUpDialog(this, requestCode, message, false);
    }

    /**
     * The request code becomes the fragment tag, or "PopUpOnDialog" when it is null, and is copied
     * into the arguments only when withRequestCode is true.
     */
    public static void showPopUpDialog(BaseActivity activity, String requestCode, String message, boolean withRequestCode) {

        ActionDialogFragment popUpDialog = new ActionDialogFragment();
        Bundle b = new Bundle();
        b.putString("message", message);
        b.putString("buttonPositiveText", activity.getResources().getString(R.string.ok));
        b.putBoolean("cancelable", false);
        b.putBoolean("buttonWithBorder", false);

        if (withRequestCode)
            b.putString("requestCode", requestCode != null ? requestCode : "PopUpOnDialog");
        popUpDialog.setArguments(b);
        // Nothing is shown on an activity that is finishing.
        if (!activity.isFinishing())
            popUpDialog.show(activity.getSupportFragmentManager(), requestCode == null ? "PopUpOnDialog" : requestCode);
    }

    /**
     * Clears the stored user and returns to HomeActivity with a flag telling it to show an
     * unauthorized message; CLEAR_TOP removes any activities above an existing HomeActivity in the
     * task.
     */
    public void treat401Code() {
        mPrefs.setLoggedInUser(null);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("show_unauthorized", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Both callbacks are empty; the binding serves only to keep the service alive while an
     * activity is started.
     */
    private final ServiceConnection mForegroundConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    //for BaseDialogFragment.OnDismissListener
    @Override
    public void onDialogDismiss(int requestCode, int resultCode) {
    }

    //for ActionDialogFragment.ActionDialogListener
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }
}
