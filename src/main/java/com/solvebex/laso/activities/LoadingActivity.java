/*
 * Shows a progress bar while SynchronizationJob runs and returns the sync outcome to the screen
 * that launched it. Between resume and pause a local broadcast receiver listens to the job:
 * progress broadcasts set the clip level of the bar, and a finished broadcast either ends the
 * screen with RESULT_OK or, on a connection error, opens a non-cancelable dialog. Its retry button
 * enqueues the sync again, and its close button finishes without a result. The sync is enqueued on
 * every resume.
 */
package com.solvebex.laso.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvebex.laso.R;
import com.solvebex.laso.fragments.dialogs.ActionDialogFragment;
import com.solvebex.laso.services.SynchronizationJob;

public class LoadingActivity extends BaseActivity {

    /**
     * Layer 1 of the loading image; its level, from 0 to 10000, sets how much of the bar is drawn.
     */
    private ClipDrawable mLoadingDrawable;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(SynchronizationJob.ACTION_FINISHED.equals(action)) {

                // A missing status counts as a connection error
                final int status = intent.getIntExtra(SynchronizationJob.EXTRA_STATUS, SynchronizationJob.STATUS_CONNECTION_ERROR);
                // Status values not listed here are ignored, leaving the screen waiting.
                switch (status) {
                    case SynchronizationJob.STATUS_CONNECTION_ERROR:
                        ActionDialogFragment dialog = new ActionDialogFragment();
                        Bundle args = new Bundle();
                        args.putString("message", getString(R.string.error_connection));
                        args.putString("buttonNeutralText", context.getResources().getString(R.string.close));
                        args.putString("buttonPositiveText", context.getResources().getString(R.string.try_again));
                        // Non-cancelable, so the user must choose retry or close; the tag given to
                        // show() is matched in the dialog callbacks.
                        args.putBoolean("cancelable", false);
                        args.putBoolean("buttonWithBorder", false);
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "syncConectionErrorOnDialog");
                        break;

                    case SynchronizationJob.STATUS_DOWNLOADED:
                    case SynchronizationJob.STATUS_NO_NEED:
                        // RESULT_OK lets HomeActivity go on to any requested navigation.
                        LoadingActivity.this.setResult(RESULT_OK);
                        finish();
                        break;
                }

            } else if(SynchronizationJob.ACTION_PROGRESS.equals(action)) {
                final float progress = intent.getFloatExtra("progress", 0f);
                if (mLoadingDrawable != null) {
                    // Progress is read as a fraction: 0.42 becomes level 4200 and shows 42% of the
                    // bar.
                    mLoadingDrawable.setLevel((int)(progress * 10000));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        ImageView loading = findViewById(R.id.loading);
        LayerDrawable drawable = (LayerDrawable) loading.getDrawable();
        // The cast requires the layout's image to be a layer list whose second layer is a clip
        // drawable.
        mLoadingDrawable = (ClipDrawable) drawable.getDrawable(1);

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SynchronizationJob.ACTION_STARTED);
        intentFilter.addAction(SynchronizationJob.ACTION_FINISHED);
        intentFilter.addAction(SynchronizationJob.ACTION_PROGRESS);
        // The receiver is registered only while resumed, because LocalBroadcastManager does not
        // hold broadcasts for it while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        SynchronizationJob.enqueueWork(this, new Intent(this, SynchronizationJob.class));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag != null && tag.equals("syncConectionErrorOnDialog")) {
            // Retry enqueues a fresh sync; the receiver is still registered because the activity
            // is resumed while the dialog shows.
            SynchronizationJob.enqueueWork(this, new Intent(this, SynchronizationJob.class));
        }
        super.onDialogPositiveClick(dialog);
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        if (tag != null && tag.equals("syncConectionErrorOnDialog")) {
            // Finishing without setResult leaves RESULT_CANCELED, which makes HomeActivity finish
            // too.
            finish();
        }
        super.onDialogNeutralClick(dialog);
    }
}
