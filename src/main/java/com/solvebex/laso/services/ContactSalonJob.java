package com.solvebex.laso.services;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.solvebex.laso.connection.Connection;

public class ContactSalonJob extends JobIntentService {
    /**
     * Must stay distinct from the other job IDs here (1001, 1002), since JobIntentService ties
     * each job ID to a single service class.
     */
    static final int JOB_ID = 1000;
    public static final String TYPE_CALL = "call";
    public static final String TYPE_EMAIL = "email";

    public static final String SALON_ID = "salon_id";
    public static final String TYPE = "type";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ContactSalonJob.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing salon id extra reads as 0 and is still passed on.
        long salonId = intent.getLongExtra(SALON_ID, 0);
        String type = intent.getStringExtra(TYPE);
        Connection.contactSalon(getApplicationContext(), salonId, type);
    }
}
