/*
 * Checks that Preferences keeps the logged-in user and the last location: a new Preferences built
 * on the same app reads back what the first one wrote. The writes run under the German locale,
 * which uses decimal commas, so the stored numbers must read back correctly under any default
 * locale. The unread helper runs UnreadNotificationsJob and collects its broadcasts, which shows
 * whether the stored user restored a session token. Clearing both values must also end that
 * session.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.models.User;
import com.solvebex.laso.services.UnreadNotificationsJob;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Preferences: the logged-in user and the last location outlive the process. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void userAndLocationAreReadBackAtTheNextStart() throws Exception {
        Host.server();
        App app = App.getInstance();
        // A new account logs in by posting to authentication, and the User is built from the JSON
        // reply together with the password.
        String email = Accounts.create(true);
        User user = new User(new JSONObject(Accounts.post("authentication", "email=" + email + "&password="
                + Accounts.PASSWORD)), Accounts.PASSWORD);
        Locale locale = Locale.getDefault();
        Location here = new Location("gps");
        here.setLatitude(44.4313);
        here.setLongitude(26.1003);
        here.setAccuracy(12);
        here.setTime(1700000000000L);
        // The finally block puts back the default locale even if a write throws, so later code
        // does not run under GERMANY.
        try {
            // Stored under a locale that writes decimal commas.
            Locale.setDefault(Locale.GERMANY);
            app.getPreferences().setLoggedInUser(user);
            app.getPreferences().setLocation(here);
        } finally {
            Locale.setDefault(locale);
        }

        // The next start: a new process has no session until the stored user gives it back.
        Connection.setToken(null);
        Preferences next = new Preferences(app);
        assertEquals(email, next.getLoggedInUser().getEmail());
        assertTrue(next.isLoggedIn());
        // "[0]" is one broadcast with an unread count of 0, meaning the job got through with a
        // valid session.
        assertEquals("[0]", unread(app));
        Location read = next.getLocation();
        // Coordinates must match within 1e-6 degrees; accuracy and time must come back exact.
        assertEquals(44.4313, read.getLatitude(), 1e-6);
        assertEquals(26.1003, read.getLongitude(), 1e-6);
        assertEquals(12, read.getAccuracy(), 0);
        assertEquals(1700000000000L, read.getTime());

        // Setting both values to null clears them: a new instance reads null, and the job then
        // broadcasts nothing.
        next.setLoggedInUser(null);
        next.setLocation(null);
        Preferences after = new Preferences(app);
        assertNull(after.getLoggedInUser());
        assertNull(after.getLocation());
        assertEquals("[]", unread(app));
    }

    /** The unread counts the app receives for its session ([] when it sends no valid token). */
    private static String unread(App app) {
        List<Integer> counts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra would be recorded as -1.
                counts.add(intent.getIntExtra(UnreadNotificationsJob.UNREAD_VALUE, -1));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(UnreadNotificationsJob.UNREAD_EVENT));
        UnreadNotificationsJob.enqueueWork(app, new Intent(app, UnreadNotificationsJob.class));
        // The order matters: runJobs runs the queued job, and idle delivers the local broadcasts
        // on the main looper. Only then may the receiver be unregistered, or the counts would be
        // lost.
        Host.runJobs();
        Host.idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return counts.toString();
    }
}
