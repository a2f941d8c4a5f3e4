/*
 * Robolectric tests of the map view of the search results. The first test searches for stylists
 * near a set position and switches the results to the map. It then checks the salon markers, the
 * info window, the Navigate intent, what my-location does to the markers and that the window opens
 * the salon details. The second test checks that a location fix arriving after the user has left
 * the results screen changes nothing. Markers and the info window are found by content description
 * through marker, which requires exactly one match.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;
import com.solvebex.laso.activities.SearchResultsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The results on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void showsTheResultsOnTheMap() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        host.click(R.id.btn_stylists);
        // A position of 44.40, 26.15 is supplied before my-location is pressed, so the search runs
        // around that point and finds four stylists.
        SearchTest.locate(44.40, 26.15);
        host.click(R.id.btn_my_location);
        Activity results = host.click(R.id.btn_search);
        // Four stylists around me, in two salons.
        assertEquals(4, SearchTest.list(results).getAdapter().getCount());

        // Host.idle() lets the tab switch and the fragment transaction finish before the map
        // fragment is looked up, with tag "map", under the container fragment's child manager.
        results.findViewById(R.id.radio_map).performClick();
        Host.idle();
        Fragment mapFragment = ((SearchResultsActivity) results).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getChildFragmentManager().findFragmentByTag("map");
        // One marker for each of the two salons.
        View map = mapFragment.getView();
        // marker fails if the name matches no view or more than one, so a missing or doubled salon
        // marker breaks the test here.
        marker(map, "Urban Cut");

        // Tapping a marker opens its info window; Navigate then hands its position to a maps app.
        View bella = marker(map, "Studio Bella");
        bella.performClick();
        // The info window is found by its fixed content description; its texts are the salon name
        // and address, each followed by a newline.
        View window = marker(map, GoogleMap.INFO_WINDOW_DESCRIPTION);
        assertEquals("Studio Bella\nLipscani Street 12, Bucharest\n", Host.texts(window));
        ComponentName mapsApp = new ComponentName("com.example.maps", "Maps");
        // Navigate only has a target once an activity answering ACTION_VIEW on https is
        // registered. The last intent sent out is a chooser whose EXTRA_INTENT carries the salon's
        // coordinates to six decimals as daddr.
        shadowOf(results.getPackageManager()).addActivityIfNotPresent(mapsApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        shadowOf(results.getPackageManager()).addIntentFilterForActivity(mapsApp, filter);
        host.click(R.id.navigate);
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals("https://maps.google.com/maps?daddr=44.432000,26.101000",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // My location, south-east of the salons, widens the view: the markers move.
        int left = bella.getLeft();
        // The left edge is recorded first, so a camera that moves to take in my location shows up
        // as a new x position after idling.
        host.click(R.id.my_location);
        Host.idle();
        assertNotEquals(left, bella.getLeft());

        // Clicking the info window itself leads to the salon details screen.
        window.performClick();
        assertTrue(host.follow() instanceof SalonDetailsActivity);
    }

    @Test
    public void aFixAfterLeavingTheMapIsNotAwaited() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        Activity search = host.click(R.id.btn_stylists);
        ((EditText) search.findViewById(R.id.edit_stylist)).setText("Elena");
        Activity results = host.click(R.id.btn_search);
        results.findViewById(R.id.radio_map).performClick();
        Host.idle();
        // Location is allowed and on, but no fix has come yet: the map waits for one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(results.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With permission granted and GPS on but no fix yet, my-location starts waiting; pressing
        // back then returns to the search screen.
        host.click(R.id.my_location);
        results.onBackPressed();
        assertSame(search, host.follow());

        // A fix that arrives now must not bring the results back: the search screen stays on top.
        SearchTest.locate(44.40, 26.15);
        Host.idle();
        assertSame(search, host.top());
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches descriptions that contain
     * the text, ignoring case. The count check therefore also fails if another view's description
     * includes the same words.
     */
    private static View marker(View map, String description) {
        ArrayList<View> found = new ArrayList<>();
        map.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(description, 1, found.size());
        return found.get(0);
    }
}
