package com.solvebex.laso.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solvebex.laso.AlarmReceiver;

import java.util.GregorianCalendar;

public class ForegroundService extends Service {
    public static final String ALARM_TYPE = "alarm_type";
    public static final int ALARM_NOTIFICATION_SHORT_ID = -1;
    public static final int ALARM_NOTIFICATION_LONG_ID = -2;
    /**
     * A month is taken as 30 days: 1000*60*60*24*30*3 = 7,776,000,000 ms. The 1000L keeps the
     * product in long arithmetic, because the six-month value (15,552,000,000) exceeds the int
     * range.
     */
    private static final long ALARM_MANAGER_THREE_MONTHS = 1000L * 60 * 60 * 24 * 30 * 3;
    private static final long ALARM_MANAGER_SIX_MONTHS = 1000L * 60 * 60 * 24 * 30 * 6;

    private AlarmManager mAlarmManager;

    public ForegroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent synch = new Intent(this, SynchronizationJob.class);
        SynchronizationJob.enqueueWork(this, synch);
        Intent notification = new Intent(this, UnreadNotificationsJob.class);
        UnreadNotificationsJob.enqueueWork(this, notification);
        // Pending reminder alarms are cleared while the service exists. They are re-armed only in
        // onUnbind.
        cancelAlarms();
    }

    private void cancelAlarms() {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent shortAlarmIntent = new Intent(this, AlarmReceiver.class);
        // PendingIntent matching ignores extras, so this intent without ALARM_TYPE still matches
        // the short alarm. The request code and the target class must equal those in
        // setupAlarmManager.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_SHORT_ID, shortAlarmIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pendingIntent);
        Intent longAlarmIntent = new Intent(this, AlarmReceiver.class);
        longAlarmIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_LONG_ID);
        PendingIntent longPendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_LONG_ID, longAlarmIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(longPendingIntent);
    }

    private void setupAlarmManager() {
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Notification in 3 months
        long triggerAt = new GregorianCalendar().getTimeInMillis() + ALARM_MANAGER_THREE_MONTHS;
        Intent shortAlarmIntent = new Intent(this, AlarmReceiver.class);
        shortAlarmIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_SHORT_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_SHORT_ID, shortAlarmIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        // Notification in six months
        long longTriggerAt = new GregorianCalendar().getTimeInMillis() + ALARM_MANAGER_SIX_MONTHS;
        Intent longAlarmIntent = new Intent(this, AlarmReceiver.class);
        longAlarmIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_LONG_ID);
        PendingIntent longPendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_LONG_ID, longAlarmIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, longTriggerAt, longPendingIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Each unbind restarts both countdowns from now. FLAG_UPDATE_CURRENT with the same request
        // code replaces the earlier alarm rather than adding a second one.
        setupAlarmManager();
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
