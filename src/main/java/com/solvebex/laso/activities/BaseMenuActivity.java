/*
 * Provides a base screen with a side drawer menu, a pink toolbar whose navigation icon is a badge
 * logo showing the unread count, and a content frame that holds each subclass's own layout.
 * onCreate installs the shared layout, adapter, toolbar and a local broadcast receiver. The
 * overridden setContentView then puts the subclass layout inside that frame, so subclasses must
 * call super.onCreate before setting their content, or mContentView is still null. onResume
 * switches the menu between its logged-in and logged-out lists. A menu click logs an analytics
 * event and then navigates through HomeActivity, opens a browser link, or logs out.
 */
package com.solvebex.laso.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.User;
import com.solvebex.laso.ui.BadgeLogo;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Subclasses opt into the drawer toggle by overriding shouldShowDrawerIcon. Without it, the
 * toolbar home button acts as back.
 */
public abstract class BaseMenuActivity extends BaseActivity {
    /**
     * Row view types used by MenuAdapter. ListView requires every getItemViewType result to lie in
     * 0..MENU_TYPE_COUNT-1, so MENU_TYPE_COUNT must grow if a type is added.
     */
    public static final int MENU_TYPE_ITEM = 0;
    public static final int MENU_TYPE_HEADER = 1;
    public static final int MENU_TYPE_COUNT = 2;

    /**
     * Each entry carries an icon resource, a label string resource and a row type. An icon of 0,
     * as on SOCIAL, means the row shows no icon.
     */
    public enum MainMenuItem {
        HOME(R.drawable.ic_home, R.string.menu_home, MENU_TYPE_ITEM),
        MY_ACCOUNT(R.drawable.ic_my_account, R.string.menu_my_account, MENU_TYPE_HEADER),
        LOGIN(R.drawable.ic_my_account, R.string.menu_login, MENU_TYPE_ITEM),
        NOTIFICATIONS(R.drawable.ic_notifications, R.string.menu_notifications, MENU_TYPE_ITEM),
        RESERVATIONS(R.drawable.ic_reservations, R.string.menu_reservations, MENU_TYPE_ITEM),
        FAVORITES(R.drawable.ic_favorites, R.string.menu_favorites, MENU_TYPE_ITEM),
        COMMENTS(R.drawable.ic_comments, R.string.menu_comments, MENU_TYPE_ITEM),
        RECOMMEND(R.drawable.ic_recommend, R.string.menu_recommend, MENU_TYPE_ITEM),
        SALON_OWNER(R.drawable.ic_salon_owner, R.string.menu_salon_owner, MENU_TYPE_ITEM),
        MY_DATA(R.drawable.ic_my_data, R.string.menu_my_data, MENU_TYPE_ITEM),
        LOGOUT(R.drawable.ic_my_account, R.string.menu_logout, MENU_TYPE_ITEM),
        SOCIAL(0, R.string.menu_social, MENU_TYPE_HEADER),
        FACEBOOK(R.drawable.ic_facebook, R.string.menu_facebook, MENU_TYPE_ITEM),
        TWITTER(R.drawable.ic_twitter, R.string.menu_twitter, MENU_TYPE_ITEM),
        PINTEREST(R.drawable.ic_pinterest, R.string.menu_pinterest, MENU_TYPE_ITEM),
        ;
        
        /**
         * Display order of the drawer when a user is stored: 14 rows, including MY_DATA and LOGOUT
         * but not LOGIN. Adapter positions index straight into this array.
         */
        public static final MainMenuItem[] loggedInMenu = {
                HOME,
                MY_ACCOUNT,
                NOTIFICATIONS,
                RESERVATIONS,
                FAVORITES,
                COMMENTS,
                RECOMMEND,
                SALON_OWNER,
                MY_DATA,
                LOGOUT,
                SOCIAL,
                FACEBOOK,
                TWITTER,
                PINTEREST
        };
        
        /**
         * Display order when no user is stored: 13 rows, with LOGIN instead of MY_DATA and LOGOUT.
         */
        public static final MainMenuItem[] notLoggedInMenu = {
                HOME,
                MY_ACCOUNT,
                LOGIN,
                NOTIFICATIONS,
                RESERVATIONS,
                FAVORITES,
                COMMENTS,
                RECOMMEND,
                SALON_OWNER,
                SOCIAL,
                FACEBOOK,
                TWITTER,
                PINTEREST
        };
        
        
        private final int mDrawable;
        private final int mLabel;
        private final int mType;

        MainMenuItem(int drawable, int label, int type) {
            mDrawable = drawable;
            mLabel = label;
            mType = type;
        }

        public int getDrawable() {
            return mDrawable;
        }

        public int getLabel() {
            return mLabel;
        }

        public int getType() {
            return mType;
        }
    }

    protected DrawerLayout mMenuDrawer;

    /**
     * Maps the tapped entry to an analytics event plus one action. activityClass is set only for
     * screen navigation, so link, logout and header rows skip the navigation block at the end.
     */
    private final AdapterView.OnItemClickListener mMenuClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the adapter's getItem, which is always a MainMenuItem from
            // the active array.
            MainMenuItem item = (MainMenuItem) parent.getItemAtPosition(position);
            Class<?> activityClass = null;

            switch (item) {
                case HOME:
                    Analytics.logEvent("menu_home", null);
                    
                    activityClass = HomeActivity.class;
                    break;
                case LOGIN:
                    Analytics.logEvent("menu_login", null);

                    activityClass = LoginActivity.class;
                    break;
                case NOTIFICATIONS:
                    Analytics.logEvent("menu_notifications", null);

                    // Screens that need an account send a logged-out user to LoginActivity
                    // instead. The same pattern is used for reservations, favorites and comments
                    // below.
                    activityClass = mPrefs.isLoggedIn() ? MyNotificationsActivity.class : LoginActivity.class;
                    break;
                case RESERVATIONS:
                    Analytics.logEvent("menu_appointments", null);

                    activityClass = mPrefs.isLoggedIn() ? MyAppointmentsActivity.class : LoginActivity.class;
                    break;
                case FAVORITES:
                    Analytics.logEvent("menu_favorites", null);

                    activityClass = mPrefs.isLoggedIn() ? FavoritesActivity.class : LoginActivity.class;
                    break;
                case COMMENTS:
                    Analytics.logEvent("menu_my_comments", null);

                    activityClass = mPrefs.isLoggedIn() ? CommentsActivity.class : LoginActivity.class;
                    break;
                case RECOMMEND:
                    Analytics.logEvent("menu_recommend", null);

                    activityClass = RecomendSalonActivity.class;
                    break;
                case MY_DATA:
                    Analytics.logEvent("menu_my_account", null);

                    activityClass = MyDataActivity.class;
                    break;
                case LOGOUT:
                    Analytics.logEvent("menu_logout", null);
                    // The id is read before the stored user is cleared on the next line, because
                    // the unregister request still needs it.
                    final int userId = mPrefs.getLoggedInUser().getId();
                    
                    mPrefs.setLoggedInUser(null);
                    mPrefs.setAreasLastCheck(0);
                    
                    // The request is fired and not awaited, so navigation to home happens at once
                    // whatever the server answers. A success response is ignored.
                    Connection.unregisterDevice(getApplicationContext(), mPrefs.getDeviceUid(), userId, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A Volley error can come without a networkResponse, for example when
                            // there is no connection. Only an HTTP 401 with a response triggers
                            // treat401Code.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                treat401Code();
                            }
                        }
                    });
                    
                    // Logout goes to HomeActivity with no navigate_to extra. activityClass stays
                    // null, so the shared navigation block is skipped.
                    Intent intent = new Intent(BaseMenuActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    break;
                case SALON_OWNER:
                    Analytics.logEvent("menu_own_salon", null);

                    openLink(getString(R.string.link_salon_owner));
                    break;
                case FACEBOOK:
                    Analytics.logEvent("menu_f_like", null);

                    openLink(getString(R.string.link_facebook));
                    break;
                case TWITTER:
                    Analytics.logEvent("menu_t_follow", null);

                    openLink(getString(R.string.link_twitter));
                    break;
                case PINTEREST:
                    Analytics.logEvent("menu_p_pin", null);

                    openLink(getString(R.string.link_pinterest));
                    break;
                // Only the header entries MY_ACCOUNT and SOCIAL have no case. They are disabled
                // rows, so this just closes the drawer.
                default:
                    mMenuDrawer.closeDrawers();
                    break;
            }


            if (activityClass != null) {
                // Tapping the screen already shown, such as HOME while in HomeActivity, only
                // closes the drawer. The match is on the exact runtime class.
                if (BaseMenuActivity.this.getClass().equals(activityClass)) {
                    mMenuDrawer.closeDrawers();
                } else {
                    // Navigation always goes through HomeActivity, which opens the requested screen
                    Intent intent = new Intent(BaseMenuActivity.this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("navigate_to", activityClass.getCanonicalName());
                    startActivity(intent);
                }

            }
        }

    };

    private MenuAdapter mAdapter;
    /**
     * Frame inside activity_base_menu that receives the subclass layout in setContentView.
     */
    private ViewGroup mContentView;
    /**
     * Caches the row's TextView in the view tag, so recycled rows skip findViewById.
     */
    private static class MenuViewHolder {
        public TextView text;
    }

    /**
     * Chooses between the two menu arrays with mIsLoggedInMenu. The flag starts false, so the
     * logged-out list shows until onResume sets it.
     */
    class MenuAdapter extends BaseAdapter {

        private boolean mIsLoggedInMenu;

        /**
         * Notifies only on a real change, so calling it on every resume does not redraw the list
         * needlessly.
         */
        public void setIsLoggedInMenu(boolean mIsLoggedInMenu) {
            if (this.mIsLoggedInMenu != mIsLoggedInMenu) {
                this.mIsLoggedInMenu = mIsLoggedInMenu;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mIsLoggedInMenu ? MainMenuItem.loggedInMenu.length : MainMenuItem.notLoggedInMenu.length;
        }

        @Override
        public Object getItem(int position) {
            // The flag must only change through setIsLoggedInMenu. Otherwise a position valid for
            // the 14-row list could overflow the 13-row one.
            return mIsLoggedInMenu ? MainMenuItem.loggedInMenu[position] : MainMenuItem.notLoggedInMenu[position];
        }

        @Override
        public int getItemViewType(int position) {
            MainMenuItem item = (MainMenuItem) getItem(position);
            return item.getType();
        }

        @Override
        public int getViewTypeCount() {
            return MENU_TYPE_COUNT;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view;
            MenuViewHolder holder;
            MainMenuItem item = (MainMenuItem) getItem(position);

            if (convertView == null) {
                // Reusing convertView is only correct because the two
                // view types are declared, so ListView recycles rows per layout.
                view = getLayoutInflater().inflate(item.getType() == MENU_TYPE_ITEM ? R.layout.menu_item : R.layout.menu_item_header, parent, false);

                holder = new MenuViewHolder();
                holder.text = view.findViewById(R.id.text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (MenuViewHolder) view.getTag();
            }

            // The MY_ACCOUNT header shows the stored user's first and last name joined by a space,
            // but only in the logged-in list with a user present. Otherwise it shows its label
            // resource.
            User currentUser = mPrefs.getLoggedInUser();

            if (item == MainMenuItem.MY_ACCOUNT && mIsLoggedInMenu && currentUser != null) {
                holder.text.setText(String.format("%s %s", currentUser.getFirstName(), currentUser.getLastName()));
            } else {
                holder.text.setText(item.getLabel());
            }

            // The icon is cleared explicitly because header rows share one recycled layout. SOCIAL
            // could otherwise keep the icon left by a reused MY_ACCOUNT row.
            if (item.getDrawable() == 0) {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.text.setCompoundDrawablesWithIntrinsicBounds(item.getDrawable(), 0, 0, 0);
            }


            return view;
        }

        /**
         * Returning false makes ListView ask isEnabled per row. Header rows then cannot be clicked
         * or highlighted.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            MainMenuItem item = (MainMenuItem) getItem(position);
            return item.getType() == MENU_TYPE_ITEM;
        }

    }

    /**
     * Stays null unless shouldShowDrawerIcon returns true, so each use checks for null.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    protected Toolbar myToolbar;
    protected BadgeLogo mBadgeLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the superclass directly, because the override below relies on mContentView, which
        // is not found yet.
        super.setContentView(R.layout.activity_base_menu);

        mMenuDrawer = findViewById(R.id.drawer_layout);

        ListView menuListView = findViewById(R.id.menu_list);

        mAdapter = new MenuAdapter();
        menuListView.setAdapter(mAdapter);
        menuListView.setOnItemClickListener(mMenuClickListener);

        mContentView = findViewById(R.id.content_frame);

        mBadgeLogo = new BadgeLogo(this);
        mBadgeLogo.setBackground(R.drawable.ic_logo_default);
        
        // Only drawer-enabled screens get the pink drawer indicator on the badge and a toggle
        // wired to the drawer.
        if (shouldShowDrawerIcon()) {
            mBadgeLogo.setIndicator(R.drawable.ic_drawer_pink);
            
            mDrawerToggle = new ActionBarDrawerToggle(this, mMenuDrawer, R.string.drawer_open, R.string.drawer_close);
            mDrawerToggle.syncState();
            mMenuDrawer.addDrawerListener(mDrawerToggle);
        }

        
        myToolbar = findViewById(R.id.my_toolbar);
        // The badge logo replaces the standard navigation icon, so the unread count appears on the
        // home button.
        myToolbar.setNavigationIcon(mBadgeLogo);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.action_bar_pink));
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // A logged-out user keeps no unread count, so the badge shows 0.
        if (!mPrefs.isLoggedIn()) {
            mPrefs.setUnreadCount(0);
        }

        setBadgeCount(mPrefs.getUnreadCount());
        // Registered for the life of the activity and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("unread-event"));
    }

    protected void setBadgeCount(int count) {
        mBadgeLogo.setCount(count);
    }

    /**
     * Each call replaces whatever the frame held. Inflating with attachToRoot false and then
     * calling addView gives the layout the frame's layout params.
     */
    @Override
    public void setContentView(int layoutResID) {
        mContentView.removeAllViews();

        View stubView = getLayoutInflater().inflate(layoutResID, mContentView, false);
        mContentView.addView(stubView);
    }

    /**
     * When the toggle exists it handles the home button and opens or closes the drawer. Without a
     * drawer, home acts as back. Home is consumed either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((mDrawerToggle != null)
                && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            if (!shouldShowDrawerIcon()) {
                onBackPressed();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Login and logout happen in other activities, so the menu list is re-checked every time
        // this screen returns to the front.
        mAdapter.setIsLoggedInMenu(mPrefs.getLoggedInUser() != null);
    }

    /**
     * A broadcast carrying unread-value stores that count, for example 3, and the badge then shows
     * 3. Without the extra, the badge just redisplays the stored count.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();

            if (extras != null && extras.containsKey("unread-value")) {
                int num = extras.getInt("unread-value");
                mPrefs.setUnreadCount(num);
            }

            setBadgeCount(mPrefs.getUnreadCount());
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    /**
     * Hook read in onCreate and onOptionsItemSelected. It defaults to no drawer toggle, with home
     * acting as back.
     */
    protected boolean shouldShowDrawerIcon() {
        return false;
    }

    protected void openLink(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));

        // Starts the intent only when some app can handle the URL, avoiding
        // ActivityNotFoundException. Otherwise the tap does nothing.
        if (getPackageManager().resolveActivity(browserIntent, 0) != null) {
            startActivity(browserIntent);
        }
    }
}
