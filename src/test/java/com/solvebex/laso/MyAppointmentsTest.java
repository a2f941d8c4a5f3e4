/*
 * Books two appointments for a logged-in user, one eight days ahead and one two days back. The
 * test checks that the appointments list shows only the future booking at first. Cancelling it
 * goes through a confirmation and changes its status to Cancelled, and the cancelled booking then
 * offers Reschedule, which opens the booking screen with the same service. On the past tab, the
 * old booking's menu says it cannot be rescheduled.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solvebex.laso.activities.AppointmentActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.MyAppointmentsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My appointments, future and past; cancel; rebook. */
@RunWith(RobolectricTestRunner.class)
public class MyAppointmentsTest {

    @Test
    public void futureAndPastCancelAndRebook() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // millis / 3600000 truncates to whole hours and * 3600 turns that into seconds, so booking
        // times are offsets in seconds from the start of the current hour.
        long hour = System.currentTimeMillis() / 3600000 * 3600;
        AppointmentTest.book(4, 101, hour + 8 * 24 * 3600);
        AppointmentTest.book(4, 102, hour - 2 * 24 * 3600);

        host.launch(HomeActivity.class);
        Activity list = host.click(R.id.btn_reservations);
        assertTrue(list instanceof MyAppointmentsActivity);
        String texts = host.texts();
        // Only the future booking is shown by default: its salon, status, stylist and service
        // appear, and the past booking's service must not.
        assertTrue(texts, texts.contains("Urban Cut") && texts.contains("Confirmed") && texts.contains("with Radu Stan")
                && texts.contains("Women's haircut"));
        assertFalse(texts, texts.contains("Men's haircut"));

        host.click(R.id.status);
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains("Modify") && Host.dialogTexts().contains("Cancel"));
        // The status menu must list Modify and Cancel; picking the second item asks for
        // confirmation, and OK marks the booking Cancelled.
        AppointmentTest.pick(host, 1);
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains(list.getString(R.string.my_appointments_confirm_message)));
        AppointmentTest.ok(host);
        assertTrue(host.texts(), host.texts().contains("Cancelled"));

        host.click(R.id.status);
        // Once cancelled, the menu offers Reschedule and no longer Cancel; picking it opens
        // AppointmentActivity with the same service filled in.
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains("Reschedule") && !Host.dialogTexts().contains("Cancel"));
        Activity rebook = AppointmentTest.pick(host, 0);
        assertTrue(rebook instanceof AppointmentActivity);
        assertTrue(host.texts(), host.texts().contains("Women's haircut"));
        // Finishing the booking screen and following returns the test to the list.
        rebook.finish();
        host.follow();

        // The past tab holds only the booking from two days ago, and its status menu shows the
        // cannot-reprogram message.
        list.findViewById(R.id.radio_past).performClick();
        host.follow();
        texts = host.texts();
        assertTrue(texts, texts.contains("Men's haircut") && !texts.contains("Women's haircut"));
        host.click(R.id.status);
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains(list.getString(R.string.cant_reprogram)));
    }
}
