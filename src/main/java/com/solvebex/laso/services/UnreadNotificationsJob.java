package com.solvebex.laso.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvebex.laso.connection.ApiResponse;
import com.solvebex.laso.connection.Connection;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class UnreadNotificationsJob extends JobIntentService {
    public static final String UNREAD_EVENT = "unread-event";
    public static final String UNREAD_VALUE = "unread-value";

    /**
     * Must stay distinct from 1000 and 1002, since JobIntentService ties each job ID to a single
     * service class.
     */
    static final int JOB_ID = 1001;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, UnreadNotificationsJob.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        getUnreadNumber();
    }

    private void getUnreadNumber() {
        ApiResponse countResponse = Connection.getAllUnread(getApplicationContext());
        // A non-200 response or null data sends no broadcast, so listeners keep their last count.
        // Data is cast to JSONObject.
        if (countResponse.code == HttpURLConnection.HTTP_OK && countResponse.data != null) {
            // Reads as 0 when "notifications" is absent.
            int unreadCount = ((JSONObject) countResponse.data).optInt("notifications");
            Intent intent = new Intent(UNREAD_EVENT);
            intent.putExtra(UNREAD_VALUE, unreadCount);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
