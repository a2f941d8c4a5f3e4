/*
 * Drives FcmListenerService directly for a logged-in user with Home open. A new token must
 * register the device once on the server, with the token in the request URL. A push message must
 * raise the stored unread count from 0 to 1 and post exactly one notification whose tap opens the
 * notifications screen. A listener on the app's Volley queue records the URL of every request
 * event.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.MyNotificationsActivity;
import com.solvebex.laso.connection.VolleyQueue;
import com.solvebex.laso.services.FcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Push: a new token registers the device; a message refreshes the unread count and notifies. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void newTokenAndMessage() {
        Host host = new Host();
        Accounts.loggedIn(host);
        host.launch(HomeActivity.class);
        // The list is synchronized because Volley may report request events from its own threads.
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        VolleyQueue.getInstance(App.getInstance()).getRequestQueue().addRequestEventListener((request, event) -> sent.add(request.getUrl()));
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();

        // The server count is read first, so the assert demands exactly one new register_device.
        int registered = AppointmentTest.count("register_device");
        push.onNewToken("token-from-fcm");
        host.follow();
        assertEquals(registered + 1, AppointmentTest.count("register_device"));
        assertTrue(sent.toString(), sent.stream().anyMatch(url -> url.contains("/register_device/") && url.contains("devicetoken=token-from-fcm")));

        // The booking, 30 days ahead at noon, gives the server an unread notification, but the
        // local count stays 0 until a push arrives.
        AppointmentTest.book(2, 102, System.currentTimeMillis() / 86400000 * 86400 + 30 * 86400 + 12 * 3600);
        assertEquals(0, App.getInstance().getPreferences().getUnreadCount());
        // The body is a JSON string; its alert text becomes the notification text checked below.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("body",
                "{\"alert\":\"Appointment confirmed: Studio Bella\",\"payload\":\"default\"}")));
        host.follow();
        assertEquals(1, App.getInstance().getPreferences().getUnreadCount());

        NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Appointment confirmed: Studio Bella", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The Intent saved in the notification's PendingIntent is launched to check where a tap
        // leads.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertTrue(host.launch(tap) instanceof MyNotificationsActivity);
    }
}
