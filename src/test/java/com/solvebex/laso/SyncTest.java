/*
 * Robolectric tests of the data sync against the stub server: the first start through
 * LoadingActivity, its error dialog, the once-a-day check, and which datasets are fetched after a
 * partial failure. Failures come from offline, which registers a listener on the app's Volley
 * queue that fails matching requests as they are queued; each use removes it in finally.
 * Background runs go through sync, which enqueues the SynchronizationJob, runs the queued jobs and
 * idles the main looper. Server traffic is checked on the part of Host.serverLog added since a
 * saved point.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.LoadingActivity;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.connection.VolleyQueue;
import com.solvebex.laso.models.DatabaseHandler;
import com.solvebex.laso.services.ForegroundService;
import com.solvebex.laso.services.SynchronizationJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The first start's sync, its Try again / Close, its throttle, versions and errors. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void firstStartFillsTheDatabaseAndReturnsHome() {
        Host host = new Host();
        Activity home = host.launch(HomeActivity.class);
        assertTrue(home instanceof HomeActivity);
        DatabaseHandler db = App.getInstance().getDatabase();
        assertEquals("Bucharest", db.getCities().get(0).getName());
        assertEquals(3, db.getCities().size());
        assertEquals("Drumul Taberei", db.getAreas(1).get(0).getName());
        assertEquals(2, db.getAreas(2).size());
        assertEquals("Cosmetics", db.getServiceCategories().get(0).getName());
        assertEquals(4, db.getServiceCategories().size());
        assertEquals(2, db.getService(104).getGroupId());
        // Once this flag is cleared, a new start goes straight to Home, as the same-day launch
        // below shows.
        assertFalse(App.getInstance().getPreferences().needsInitialLoading());
    }

    /** Close ends the app; Try again syncs once the server answers; one sync a day. */
    @Test
    public void failedSyncOffersTryAgainAndCloseThenThrottles() {
        Host.server();
        // A new process holds no session (a token an earlier test left would be sent).
        Connection.setToken(null);
        Host host = new Host();
        Activity loading;
        // Every request URL holds "/", so all requests fail while this listener is registered.
        RequestQueue.RequestEventListener offline = offline("/");
        try {
            // With the sync failing, launching Home stays on the loading screen and shows its
            // error dialog.
            assertTrue(host.launch(HomeActivity.class) instanceof LoadingActivity);
            String dialog = Host.dialogTexts();
            assertTrue(dialog, dialog.contains(App.getInstance().getString(R.string.error_connection)));
            assertTrue(dialog, dialog.contains("Try again") && dialog.contains("Close"));
            AccountTest.press(DialogInterface.BUTTON_NEUTRAL);
            // Neutral is Close. Nothing is left to follow, so the app has ended.
            assertNull(host.follow());

            // A new launch, still offline, shows the loading screen and dialog again. Try again is
            // pressed only after the listener is removed, so the retry reaches the server.
            loading = host.launch(HomeActivity.class);
            assertTrue(loading instanceof LoadingActivity);
        } finally {
            queue().removeRequestEventListener(offline);
        }
        AccountTest.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.follow() instanceof HomeActivity);
        assertEquals(3, App.getInstance().getDatabase().getCities().size());
        ImageView bar = loading.findViewById(R.id.loading);
        // 10000 is the top of a drawable's level range, so the bar's second layer is full.
        assertEquals(10000, ((LayerDrawable) bar.getDrawable()).getDrawable(1).getLevel());

        // A second start the same day: the service Android binds syncs nothing.
        assertTrue(host.launch(HomeActivity.class) instanceof HomeActivity);
        String before = Host.serverLog();
        // Only create runs, as when Android binds the service; runJobs then runs any sync work it
        // enqueued.
        Robolectric.buildService(ForegroundService.class).create();
        Host.runJobs();
        // substring(before.length()) keeps only the requests logged since the saved point.
        assertFalse(Host.serverLog().substring(before.length()).contains("get_version"));
        // A day later it asks again, and downloads nothing when the versions did not change.
        App.getInstance().getPreferences().setAreasLastCheck(System.currentTimeMillis() - 86400001L);
        Robolectric.buildService(ForegroundService.class).create();
        Host.runJobs();
        String log = Host.serverLog().substring(before.length());
        assertTrue(log, log.contains("get_version") && !log.contains("get_cities") && !log.contains("services_data"));
    }

    /** A failed step reports an error and keeps its version, so the next run fetches only that. */
    @Test
    public void onlyOutdatedDatasetsAreDownloaded() {
        Host.server();
        Preferences prefs = App.getInstance().getPreferences();
        List<Integer> statuses = new ArrayList<>();
        // The receiver keeps each run's status in order: index 0 for the run with the failure,
        // index 1 for the retry.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(SynchronizationJob.EXTRA_STATUS, 0));
            }
        }, new IntentFilter(SynchronizationJob.ACTION_FINISHED));

        // Only the services request fails; cities and areas still complete.
        offline("/services_data/", SyncTest::sync);
        assertEquals(SynchronizationJob.STATUS_CONNECTION_ERROR, (int) statuses.get(0));
        assertEquals(1, prefs.getCitiesVersion());
        assertEquals(1, prefs.getAreasVersion());
        // -1 leaves the services unversioned, and the last check stays 0 until a run succeeds, as
        // the check after the retry shows.
        assertEquals(-1, prefs.getServicesVersion());
        assertEquals(0, prefs.getAreasLastCheck());
        assertEquals(2, App.getInstance().getDatabase().getAreas(2).size());

        String before = Host.serverLog();
        sync();
        String log = Host.serverLog().substring(before.length());
        assertEquals(SynchronizationJob.STATUS_DOWNLOADED, (int) statuses.get(1));
        // The second run downloads services only. Cities and areas keep version 1 and are not
        // fetched again.
        assertTrue(log, log.contains("services_data") && !log.contains("get_cities") && !log.contains("city_data"));
        assertEquals(4, App.getInstance().getDatabase().getServiceCategories().size());
        assertEquals(1, prefs.getServicesVersion());
        assertTrue(prefs.getAreasLastCheck() > 0);
    }

    /** Areas that failed alone are fetched on the next run, for the cities already stored. */
    @Test
    public void areasFailedAloneAreFetchedNextRun() {
        Host.server();
        Preferences prefs = App.getInstance().getPreferences();
        // Only the areas request fails, after the cities have been stored.
        offline("/city_data/", SyncTest::sync);
        assertEquals(1, prefs.getCitiesVersion());
        assertEquals(-1, prefs.getAreasVersion());

        sync();
        assertEquals(1, prefs.getAreasVersion());
        // The areas are fetched for the cities already stored, and city 2 again has its 2 areas.
        assertEquals(2, App.getInstance().getDatabase().getAreas(2).size());
    }

    private static void sync() {
        // enqueueWork lands in the shadow queue and runJobs runs it. Idling then delivers the
        // finished broadcast, which LocalBroadcastManager posts to the main looper.
        SynchronizationJob.enqueueWork(App.getInstance(), new Intent(App.getInstance(), SynchronizationJob.class));
        Host.runJobs();
        Host.idle();
    }

    static RequestQueue queue() {
        return VolleyQueue.getInstance(App.getInstance()).getRequestQueue();
    }

    /**
     * Until removed, requests whose URL holds this text fail as if the server could not be reached;
     * a screen's request gets its error later on the main thread, as Volley delivers it.
     */
    static RequestQueue.RequestEventListener offline(String path) {
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // REQUEST_QUEUED fires as each request is added, before it can reach the network.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(path)) {
                // A request added on the main thread gets its error posted, so the error arrives
                // after the add call returns.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // The error listener is read before cancel, because Volley's cancel clears it.
                    Response.ErrorListener failed = request.getErrorListener();
                    request.cancel();
                    new Handler(Looper.getMainLooper()).post(() -> failed.onErrorResponse(new NoConnectionError()));
                    return;
                }
                // Off the main thread, as in the sync job, the error is delivered at once. The
                // request is then cancelled so it is never sent.
                request.deliverError(new NoConnectionError());
                request.cancel();
            }
        };
        queue().addRequestEventListener(listener);
        return listener;
    }

    /** Runs the action while requests whose URL holds this text fail, as offline(path) makes them. */
    static void offline(String path, Runnable action) {
        RequestQueue.RequestEventListener offline = offline(path);
        try {
            action.run();
        } finally {
            // The listener is removed even when the action throws, so no later request fails.
            queue().removeRequestEventListener(offline);
        }
    }
}
