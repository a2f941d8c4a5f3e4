package com.solvebex.laso;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's job scheduler: Robolectric's JobScheduler only records jobs, so the work given to
 * enqueueWork is kept here and {@link Host#runJobs()} runs it as Android would.
 */
@Implements(JobIntentService.class)
public class ShadowJobIntentService extends ShadowService {

    static final List<Intent> sQueue = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        synchronized (sQueue) {
            sQueue.add(new Intent(work).setComponent(component));
        }
    }
}
