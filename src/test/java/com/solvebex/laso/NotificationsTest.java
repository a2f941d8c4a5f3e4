/*
 * Tests of the notifications screen for a logged-in user. The first test books two appointments to
 * get two notifications, then checks expanding messages and the read toggle against the unread
 * count kept in preferences. It goes on to check sorting from the menu, and marking and deleting
 * through row selection. The second test makes the mark request fail while offline and expects the
 * connection error dialog. Rows are read with getChildAt, so each row used must be laid out on
 * screen.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.MyNotificationsActivity;
import com.solvebex.laso.ui.ShrinkableTextLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My notifications: expand, mark read or unread, delete, sort. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void expandMarkSortAndDelete() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // millis / 86400000 truncates to whole days and * 86400 turns that into seconds; the
        // bookings fall 20 and 21 days ahead at 09:00, which is 9 * 3600 seconds.
        long day = System.currentTimeMillis() / 86400000 * 86400;
        AppointmentTest.book(3, 201, day + 20 * 86400 + 9 * 3600);
        AppointmentTest.book(5, 401, day + 21 * 86400 + 9 * 3600);

        host.launch(HomeActivity.class);
        // For a logged-in user this Home button leads to MyNotificationsActivity, which the next
        // assert checks.
        Activity screen = host.click(R.id.btn_login);
        assertTrue(screen instanceof MyNotificationsActivity);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Casa Relax", title(list, 0));
        assertTrue(message(list, 1).getText().toString().startsWith("Appointment confirmed: Studio Bella"));

        message(list, 1).performClick();
        host.follow();
        // An expanded message has Integer.MAX_VALUE max lines. Expanding row 0 puts row 1 back to
        // its collapsed 2 lines, so only one message is open at a time.
        assertEquals(Integer.MAX_VALUE, message(list, 1).getMaxLines());
        message(list, 0).performClick();
        host.follow();
        assertEquals(Integer.MAX_VALUE, message(list, 0).getMaxLines());
        assertEquals(2, message(list, 1).getMaxLines());

        // Toggling row 0, Casa Relax, to read leaves one of the two notifications unread.
        list.getChildAt(0).findViewById(R.id.read_unread_chkbox).performClick();
        host.follow();
        assertEquals(1, App.getInstance().getPreferences().getUnreadCount());

        shadowOf(screen).clickMenuItem(R.id.menu_notification_sort);
        // The third sort option puts Studio Bella first, so Casa Relax, the one read earlier,
        // moves to row 1.
        AppointmentTest.pick(host, 2);
        assertEquals("Studio Bella", title(list, 0));

        // Selecting row 1 and marking it turns Casa Relax back to unread, so the count returns to
        // two.
        list.getChildAt(1).findViewById(R.id.icon).performClick();
        host.click(R.id.btn_mark);
        assertEquals(2, App.getInstance().getPreferences().getUnreadCount());

        list.getChildAt(0).findViewById(R.id.icon).performClick();
        // After the delete, one row remains and Studio Bella is the one left at the top.
        host.click(R.id.btn_delete);
        assertEquals(1, list.getCount());
        assertEquals("Studio Bella", title(list, 0));
    }

    @Test
    public void unsentMarkShowsTheConnectionError() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // One booking, 22 days ahead at 09:00, gives a single notification in row 0.
        AppointmentTest.book(5, 401, System.currentTimeMillis() / 86400000 * 86400 + 22 * 86400 + 9 * 3600);
        Activity screen = host.launch(MyNotificationsActivity.class);
        ListView list = screen.findViewById(R.id.list);
        // The checkbox click runs inside SyncTest.offline for the mark path. String.valueOf turns
        // a missing dialog into the text "null", so the assert fails instead of throwing.
        SyncTest.offline("/mark_notification/", () -> {
            list.getChildAt(0).findViewById(R.id.read_unread_chkbox).performClick();
            host.follow();
        });
        assertTrue(String.valueOf(Host.dialogTexts()), String.valueOf(Host.dialogTexts()).contains(screen.getString(R.string.error_connection)));
    }

    private static String title(ListView list, int row) {
        // Reads the title text of a laid-out row; getChildAt gives null for rows that are not on
        // screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    private static TextView message(ListView list, int row) {
        // The message TextView sits inside the row's ShrinkableTextLayout; its max lines tell
        // collapsed from expanded.
        ShrinkableTextLayout section = list.getChildAt(row).findViewById(R.id.text_section);
        return section.getTextView();
    }
}
