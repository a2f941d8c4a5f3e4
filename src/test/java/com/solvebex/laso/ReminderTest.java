/*
 * Checks that Home binds one service while open and that finishing it leaves none bound. A created
 * ForegroundService, after pending jobs run and it is unbound, has two alarms scheduled about 90
 * and 180 days ahead. Each alarm's saved intent is handed to AlarmReceiver, which must post one
 * notification per alarm. The first text comes from the short message array and the second from
 * the long one.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.services.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

/** Leaving the app arms reminders at 3 and 6 months; each shows a notification. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * One day in milliseconds; the long suffix keeps the product in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void leavingArmsRemindersThatNotify() {
        Host host = new Host();
        App app = App.getInstance();
        host.launch(HomeActivity.class);
        // One bound connection while Home is up, and none once it is finished and followed.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        host.top().finish();
        host.follow();
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());

        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        Host.runJobs();
        // now is read after the jobs run, and rounding to whole days absorbs the small gap: an
        // alarm a few milliseconds short of 90 days still rounds to 90.
        long now = System.currentTimeMillis();
        service.unbind();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarms are read after the service is unbound.
        List<ShadowAlarmManager.ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, armed.size());
        assertEquals(90, Math.round((armed.get(0).getTriggerAtMs() - now) / (double) DAY));
        assertEquals(180, Math.round((armed.get(1).getTriggerAtMs() - now) / (double) DAY));

        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            // Each alarm's PendingIntent is delivered straight to AlarmReceiver instead of waiting
            // for its trigger time.
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            new AlarmReceiver().onReceive(app, fired);
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        // The texts are chosen from string arrays, so only membership in the right array is
        // checked.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.alarm_message_short_array))
                .contains(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.alarm_message_long_array))
                .contains(shown.get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
    }
}
