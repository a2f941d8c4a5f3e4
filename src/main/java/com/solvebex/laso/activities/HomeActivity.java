/*
 * Runs the app's home screen and routes the user onward from it. On creation it either launches
 * LoadingActivity first, waiting for its result before acting on the launching intent, or acts on
 * that intent at once: it opens a requested screen, or else shows an invalid-token popup. The menu
 * buttons open search in three modes, the recommendation screen and an external link; the
 * notifications, appointments and favorites buttons fall back to LoginActivity when no user is
 * logged in. Each start enqueues UnreadNotificationsJob work, and each resume relabels the login
 * button.
 */
package com.solvebex.laso.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.services.UnreadNotificationsJob;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

public class HomeActivity extends BaseMenuActivity {

    /**
     * Boolean extra; when true and no navigation happened in onCreate, a popup reports an invalid
     * token.
     */
    public final static String EXTRA_SHOW_UNAUTH = "show_unauthorized";
    /**
     * String extra holding a fully qualified class name, such as that of FavoritesActivity, which
     * checkNavigation resolves and opens.
     */
    public final static String EXTRA_NAVIGATE_TO = "navigate_to";
    // The screens the menu and a push notification open through EXTRA_NAVIGATE_TO. Home is
    // exported, so a class another app names is opened only when it is one of these.
    private final static List<Class<?>> NAVIGATION_TARGETS = Arrays.asList(LoginActivity.class,
            MyNotificationsActivity.class, MyAppointmentsActivity.class, FavoritesActivity.class,
            CommentsActivity.class, RecomendSalonActivity.class, MyDataActivity.class);

    private TextView mLoginBtn;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started, so launching it from onCreate works.
     */
    final ActivityResultLauncher<Intent> mGetLoading =
       registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // LoadingActivity sets RESULT_OK only after a finished or unneeded sync.
                    // Leaving it any other way keeps the default RESULT_CANCELED, so home closes
                    // as well.
                    if (result.getResultCode() != RESULT_OK) {
                        finish();
                    } else {
                        // Navigation asked for by the launching intent is held back until loading
                        // has succeeded.
                        checkNavigation(getIntent());
                    }
                }
            });

    /**
     * Makes the homepage page-view event fire once per activity instance rather than on every
     * resume.
     */
    private boolean loggedActivityCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loading screen is launched before the layout is set; its outcome arrives later
        // through mGetLoading.
        if (mPrefs.needsInitialLoading()) {
            Intent intent = new Intent(this, LoadingActivity.class);
            mGetLoading.launch(intent);
        } else {
            // A successful redirect suppresses the invalid-token popup.
            if (!checkNavigation(getIntent())) {
                checkUnauth(getIntent());
            }
        }

        setContentView(R.layout.activity_home);

        findViewById(R.id.btn_reserve).setOnClickListener(this);
        findViewById(R.id.btn_saloons).setOnClickListener(this);
        findViewById(R.id.btn_stylists).setOnClickListener(this);
        findViewById(R.id.btn_reservations).setOnClickListener(this);
        findViewById(R.id.btn_favorites).setOnClickListener(this);
        mLoginBtn = findViewById(R.id.btn_login);
        mLoginBtn.setOnClickListener(this);
        findViewById(R.id.btn_recommend).setOnClickListener(this);
        findViewById(R.id.btn_owner).setOnClickListener(this);

        loggedActivityCreate = false;

        mBadgeLogo.setBackground(R.drawable.ic_logo);
        mBadgeLogo.setIndicator(R.drawable.ic_drawer);
        myToolbar.setNavigationIcon(mBadgeLogo);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.home_actionbar));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume so the label follows a login or logout done on another screen.
        mLoginBtn.setText(mPrefs.getLoggedInUser() != null ? R.string.menu_notifications : R.string.menu_login);
        if (!loggedActivityCreate) {
            Analytics.logEvent("page_homepage", null);
            loggedActivityCreate = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new work item is enqueued each time home becomes visible, not only when it is created.
        UnreadNotificationsJob.enqueueWork(this, new Intent(this, UnreadNotificationsJob.class));
    }

    @Override
    protected boolean shouldShowDrawerIcon() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // One empty Intent is reused and each branch sets its target class; screens that need an
        // account open LoginActivity instead when nobody is logged in.
        Intent intent = new Intent();
        if (v.getId() == R.id.btn_reserve) {
            // Reserveaza o programare
            Analytics.logEvent("homepage_make_appointment", null);
            intent.setClass(this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_SERVICE);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_saloons) {
            Analytics.logEvent("homepage_salons", null);
            intent.setClass(this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_NAME);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_stylists) {
            Analytics.logEvent("homepage_stylists", null);
            intent.setClass(this, SearchActivity.class);
            intent.putExtra("type", SearchActivity.TYPE_STYLIST);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_recommend) {
            Analytics.logEvent("homepage_recommend", null);
            intent.setClass(this, RecomendSalonActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_login) {
            if (mPrefs.isLoggedIn()) {
                Analytics.logEvent("homepage_notifications", null);
                intent.setClass(this, MyNotificationsActivity.class);
            } else {
                Analytics.logEvent("homepage_login", null);
                intent.setClass(this, LoginActivity.class);
            }
            startActivity(intent);
        } else if (v.getId() == R.id.btn_owner) {
            Analytics.logEvent("homepage_own_salon", null);
            openLink(getString(R.string.link_salon_owner));
        } else if (v.getId() == R.id.btn_reservations) {
            if (mPrefs.isLoggedIn()) {
                Analytics.logEvent("homepage_appointments", null);
                intent.setClass(this, MyAppointmentsActivity.class);
            } else {
                intent.setClass(this, LoginActivity.class);
            }
            startActivity(intent);
        } else if (v.getId() == R.id.btn_favorites) {
            if (mPrefs.isLoggedIn()) {
                Analytics.logEvent("homepage_favorites", null);
                intent.setClass(this, FavoritesActivity.class);
            } else {
                intent.setClass(this, LoginActivity.class);
            }
            startActivity(intent);
        } else {
            // Any other clicked view is left to BaseMenuActivity.
            super.onClick(v);
        }
    }

    private void checkUnauth(Intent intent) {
        if (intent.getBooleanExtra(EXTRA_SHOW_UNAUTH, false)) {
            showPopUpDialog(null, getString(R.string.error_invalid_token));
        }
    }

    private boolean checkNavigation(Intent intent) {
        String activity = intent.getStringExtra(EXTRA_NAVIGATE_TO);
        // An empty extra or home's own name means stay here. Example: the name of
        // MyAppointmentsActivity resolves and is in NAVIGATION_TARGETS, so it is started with
        // every extra of the incoming intent copied; an unknown name throws
        // ClassNotFoundException, which is recorded and yields false.
        if (!TextUtils.isEmpty(activity) && !activity.equals(HomeActivity.class.getCanonicalName())) {
            Class classType = null;
            try {
                classType = Class.forName(activity);
            } catch (ClassNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (classType == null || !NAVIGATION_TARGETS.contains(classType)) {
                return false;
            } else {
                Intent navIntent = new Intent(this, classType);
                navIntent.putExtras(intent);
                startActivity(navIntent);
                return true;
            }
        }
        return false;
    }
}
