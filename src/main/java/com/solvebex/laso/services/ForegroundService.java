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
        mAlarmManager = (AlarmManager) (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent affirmationIntent = new Intent(this, AlarmReceiver.class);
        // PendingIntent matching ignores extras, so this intent without ALARM_TYPE still matches
        // the short alarm. The request code and the target class must equal those in
        // setupAlarmManager.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_SHORT_ID, affirmationIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pendingIntent);
        Intent feedbackIntent = new Intent(this, AlarmReceiver.class);
        feedbackIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_LONG_ID);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_LONG_ID, feedbackIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pendingIntent2);
    }

    private void setupAlarmManager() {
        mAlarmManager = (AlarmManager) (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Notification in 3 months
        long triggerAt = new GregorianCalendar().getTimeInMillis() + ALARM_MANAGER_THREE_MONTHS;
        Intent affirmationIntent = new Intent(this, AlarmReceiver.class);
        affirmationIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_SHORT_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_SHORT_ID, affirmationIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        // Notification in six months
        long triggerAt2 = new GregorianCalendar().getTimeInMillis() + ALARM_MANAGER_SIX_MONTHS;
        Intent feedbackIntent = new Intent(this, AlarmReceiver.class);
        feedbackIntent.putExtra(ALARM_TYPE, ALARM_NOTIFICATION_LONG_ID);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
                this, ALARM_NOTIFICATION_LONG_ID, feedbackIntent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt2, pendingIntent2);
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
