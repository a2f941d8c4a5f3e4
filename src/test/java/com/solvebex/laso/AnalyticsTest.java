/*
 * Checks, through Robolectric's captured log, that analytics are reported: an activation message
 * under the AppEventsLogger tag at startup, then under FlurryAgent a session start, page and
 * action events marked user_logged=0 for a visitor, a session end once the last screen closes, and
 * user_logged=1 after logging in. The logs helper reads a tag's captured entries afresh on each
 * call and returns just their message texts.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertTrue;

import com.solvebex.laso.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Each screen and action reports its event; Facebook activation at start. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screensAndActionsReportEvents() {
        assertTrue(logs("AppEventsLogger").toString(), logs("AppEventsLogger").contains("App activated: com.solvebex.laso"));
        Host host = new Host();
        host.launch(HomeActivity.class);
        host.click(R.id.btn_stylists);
        List<String> events = logs("FlurryAgent");
        // The session start must be the first FlurryAgent message, before any page event.
        assertTrue(events.toString(), events.get(0).startsWith("Session started for com.solvebex.laso"));
        assertTrue(events.toString(), events.containsAll(List.of("Event page_homepage {user_logged=0}",
                "Event homepage_stylists {user_logged=0}", "Event page_stylists_by_name {user_logged=0}")));
        // Finishing the only screen on top and letting the host follow is what ends the session.
        host.top().finish();
        host.follow();
        assertTrue(events.toString(), logs("FlurryAgent").contains("Session ended"));

        // A new validated account logged in through the login screen turns the events' user_logged
        // to 1.
        Accounts.loggedIn(host);
        host.click(R.id.btn_favorites);
        assertTrue(logs("FlurryAgent").toString(), logs("FlurryAgent").contains("Event homepage_favorites {user_logged=1}"));
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
