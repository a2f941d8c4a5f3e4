/*
 * Turns an alarm broadcast into a notification: the intent's alarm type picks one of two
 * string-array resources, one entry is drawn at random, and it is posted through the notification
 * helper with a tag string that differs per type.
 */
package com.solvebex.laso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;

import com.solvebex.laso.services.ForegroundService;
import com.solvebex.laso.utils.Notifications;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra reads as 0, and any type other than the two known IDs posts nothing.
        if (intent.getIntExtra(ForegroundService.ALARM_TYPE, 0) == ForegroundService.ALARM_NOTIFICATION_SHORT_ID) {
            TypedArray array = context.getResources().obtainTypedArray(R.array.alarm_message_short_array);
            // nextInt needs a positive bound, so each array resource must hold at least one entry.
            String message = array.getString(new Random().nextInt(array.length()));
            Notifications.sendNotification(App.getInstance(), message, "-1");
            array.recycle();
        } else if (intent.getIntExtra(ForegroundService.ALARM_TYPE, 0) == ForegroundService.ALARM_NOTIFICATION_LONG_ID) {
            TypedArray array = context.getResources().obtainTypedArray(R.array.alarm_message_long_array);
            String message = array.getString(new Random().nextInt(array.length()));
            Notifications.sendNotification(App.getInstance(), message, "-2");
            array.recycle();
        }
    }
}
