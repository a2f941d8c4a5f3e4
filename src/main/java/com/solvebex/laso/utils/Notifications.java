package com.solvebex.laso.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solvebex.laso.Preferences;
import com.solvebex.laso.R;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.MyNotificationsActivity;

public class Notifications {
    private static final String CHANNEL_ID = "laso_notifications";

    /**
     * Posts a system notification with the message. sound is the push payload, or "-1" and "-2"
     * for the reminders from AlarmReceiver. A tap on a push opens the notifications screen through
     * HomeActivity's navigate_to, as the menu does; a reminder opens Home. Called from receivers
     * and worker threads.
     */
    public static void sendNotification(Context context, String message, String sound) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!"-1".equals(sound) && !"-2".equals(sound)) {
            intent.putExtra(HomeActivity.EXTRA_NAVIGATE_TO, MyNotificationsActivity.class.getCanonicalName());
        }

        // The id is also the request code, so each notification keeps its own intent.
        int notificationId = Preferences.getCurrentNotificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());
    }
}
