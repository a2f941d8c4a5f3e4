/*
 * Drives the home screen through Host, clicking each home button and side-menu entry and checking
 * the activity it opens. Logged out, the screens that need an account open login. Logged in, they
 * open their own screens, and the toolbar badge shows the unread count. The tests also check that
 * the exported home screen ignores a navigation extra naming a class outside the menu, and that
 * logging out unregisters the device and clears the stored user. The menu and home helpers move
 * through the menu and the back stack, badge reads back the text the toolbar icon draws, and
 * browser lets the app's links resolve so Host records them as external intents.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.solvebex.laso.activities.BaseMenuActivity.MainMenuItem;
import com.solvebex.laso.activities.CommentsActivity;
import com.solvebex.laso.activities.FavoritesActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.activities.MyAppointmentsActivity;
import com.solvebex.laso.activities.MyDataActivity;
import com.solvebex.laso.activities.MyNotificationsActivity;
import com.solvebex.laso.activities.RecomendSalonActivity;
import com.solvebex.laso.activities.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen and its side menu; log out from the menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The order matches what lands in host.external: the owner button's link first, then the three
     * social links in the order their menu entries are clicked.
     */
    private static final int[] LINKS = {R.string.link_salon_owner, R.string.link_facebook, R.string.link_twitter,
            R.string.link_pinterest};

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        Host host = new Host();
        // Registered before the launch so each link's VIEW intent resolves. Host records these in
        // external because they do not name an activity of the app.
        browser();
        host.launch(HomeActivity.class);
        for (int button : new int[] {R.id.btn_reserve, R.id.btn_saloons, R.id.btn_stylists}) {
            Activity search = host.click(button);
            assertTrue(search instanceof SearchActivity);
            // The type extra maps reserve to 0, salons to 1 and stylists to 2. A value of -1 would
            // mean the extra is missing.
            assertEquals(button == R.id.btn_reserve ? 0 : button == R.id.btn_saloons ? 1 : 2,
                    search.getIntent().getIntExtra("type", -1));
            home(host);
        }
        assertTrue(host.click(R.id.btn_recommend) instanceof RecomendSalonActivity);
        home(host);
        // Logged out, the screens that need an account open the login screen.
        for (int button : new int[] {R.id.btn_login, R.id.btn_reservations, R.id.btn_favorites}) {
            assertTrue(host.click(button) instanceof LoginActivity);
            home(host);
        }
        for (MainMenuItem item : new MainMenuItem[] {MainMenuItem.LOGIN, MainMenuItem.NOTIFICATIONS,
                MainMenuItem.RESERVATIONS, MainMenuItem.FAVORITES, MainMenuItem.COMMENTS}) {
            assertTrue(item.name(), menu(host, item) instanceof LoginActivity);
            home(host);
        }
        assertTrue(menu(host, MainMenuItem.RECOMMEND) instanceof RecomendSalonActivity);
        home(host);
        // Choosing HOME from the menu on the home screen starts nothing, so the same activity
        // stays on top.
        Activity top = host.top();
        assertEquals(top, menu(host, MainMenuItem.HOME));
        // The owner button and the three social entries each open a link and leave home on top,
        // giving four external intents in all.
        host.click(R.id.btn_owner);
        for (MainMenuItem item : new MainMenuItem[] {MainMenuItem.FACEBOOK, MainMenuItem.TWITTER, MainMenuItem.PINTEREST}) {
            assertEquals(top, menu(host, item));
        }
        assertEquals(4, host.external.size());
        for (int i = 0; i < LINKS.length; i++) {
            assertEquals(top.getString(LINKS[i]), host.external.get(i).getDataString());
        }
    }

    @Test
    public void loggedInUserSeesTheUnreadCountAndTheirScreens() {
        Host host = new Host();
        Accounts.login(host, Accounts.create(true));
        // A booking made for this user on the server leaves an unread notification.
        AppointmentTest.book(1, 101, System.currentTimeMillis() / 1000 / 60 * 60 + 86400L * (400 + System.nanoTime() % 3000));
        Activity home = host.launch(HomeActivity.class);
        // The one booking leaves one unread notification, so the badge draws "1".
        assertEquals("1", badge(home));
        // When logged in, the login button reads as notifications, and clicking it opens them.
        assertEquals(home.getString(R.string.menu_notifications), ((TextView) home.findViewById(R.id.btn_login)).getText().toString());

        Activity notifications = host.click(R.id.btn_login);
        assertTrue(notifications instanceof MyNotificationsActivity);
        assertTrue(host.texts(), host.texts().contains("Appointment confirmed: Studio Bella"));
        home(host);
        assertTrue(host.click(R.id.btn_reservations) instanceof MyAppointmentsActivity);
        home(host);
        assertTrue(host.click(R.id.btn_favorites) instanceof FavoritesActivity);
        home(host);
        assertTrue(menu(host, MainMenuItem.NOTIFICATIONS) instanceof MyNotificationsActivity);
        home(host);
        assertTrue(menu(host, MainMenuItem.RESERVATIONS) instanceof MyAppointmentsActivity);
        home(host);
        assertTrue(menu(host, MainMenuItem.FAVORITES) instanceof FavoritesActivity);
        home(host);
        assertTrue(menu(host, MainMenuItem.COMMENTS) instanceof CommentsActivity);
        home(host);
        assertTrue(menu(host, MainMenuItem.MY_DATA) instanceof MyDataActivity);
    }

    /** Home is exported: a class another app names opens nothing but the menu's own screens. */
    @Test
    public void homeOpensOnlyTheMenuScreens() {
        Host host = new Host();
        // One name is an app activity that is not in the menu, the other is not an activity at
        // all. In both cases home must stay on top.
        for (String name : new String[] {"com.solvebex.laso.activities.TermsCondsActivity", "java.lang.String"}) {
            Intent intent = new Intent(App.getInstance(), HomeActivity.class).putExtra(HomeActivity.EXTRA_NAVIGATE_TO, name);
            assertTrue(name, host.launch(intent) instanceof HomeActivity);
        }
    }

    @Test
    public void logOutFromTheMenu() {
        Host host = new Host();
        Accounts.login(host, Accounts.create(true));
        host.launch(HomeActivity.class);
        // The server and its log serve every test in the JVM, so only the part written after this
        // point is searched.
        String before = Host.serverLog();
        Activity home = menu(host, MainMenuItem.LOGOUT);
        assertTrue(home instanceof HomeActivity);
        assertTrue(Host.serverLog().substring(before.length()).contains("/unregister_device/"));
        Preferences prefs = App.getInstance().getPreferences();
        assertNull(prefs.getLoggedInUser());
        // A new Preferences over the same app checks the stored value, not only the app's own
        // instance.
        assertNull(new Preferences(App.getInstance()).getLoggedInUser());
        // Logging out also resets the time of the last areas check to zero.
        assertEquals(0, prefs.getAreasLastCheck());
        assertEquals(home.getString(R.string.menu_login), ((TextView) home.findViewById(R.id.btn_login)).getText().toString());
        assertTrue(menu(host, MainMenuItem.LOGIN) instanceof LoginActivity);
    }

    /** Clicks a side menu entry of the top screen and follows what it opens. */
    static Activity menu(Host host, MainMenuItem item) {
        // Menu entries are found by comparing the adapter's items with the enum constant by
        // identity.
        ListView list = host.top().findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                list.performItemClick(null, i, i);
                return host.follow();
            }
        }
        // An entry the menu does not show in the current login state fails the test, naming the
        // entry.
        throw new AssertionError(item + " is not in the menu");
    }

    /** Goes back until a home screen shows. */
    static void home(Host host) {
        while (!(host.top() instanceof HomeActivity)) {
            host.top().finish();
            // Following after each finish lets Host pop the screen and resume the one beneath
            // before top is checked again.
            host.follow();
        }
    }

    /** The text drawn on the toolbar's logo badge. */
    private static String badge(Activity activity) {
        StringBuilder drawn = new StringBuilder();
        // The overridden drawText collects each string instead of painting it, so the badge text
        // can be read back. The 300 by 100 bounds give the icon room to draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.append(text);
            }
        };
        Drawable icon = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getNavigationIcon();
        icon.setBounds(0, 0, 300, 100);
        icon.draw(canvas);
        return drawn.toString();
    }

    /** The device's browser, which answers the app's links. */
    private static void browser() {
        // One resolver entry is registered for all four link intents.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.browser";
        info.activityInfo.name = "com.android.browser.BrowserActivity";
        for (int link : LINKS) {
            Uri uri = Uri.parse(App.getInstance().getString(link));
            shadowOf(App.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
        }
    }
}
