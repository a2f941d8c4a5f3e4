/*
 * Tests of the salon details screen, opened by salon id through details, which other tests also
 * use. They check the shown texts and that call and email on a non-partner are reported to the
 * server while those on Studio Bella are not. They also check that the favourite toggle shows up
 * in the server's favourites list, and they cover the services and stylists lists. A server
 * failure that arrives after the next screen is recreated must leave details on top, and the
 * gallery must show the full-size image.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;

import com.android.volley.Response;
import com.solvebex.laso.activities.SalonDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A salon's details, favourite, services, stylists and photos. */
@RunWith(RobolectricTestRunner.class)
public class SalonDetailsTest {

    /**
     * Salon ids known to the test server; NAIL_CORNER is the non-partner salon used here and in
     * RecommendTest.
     */
    static final long BELLA = 1;
    static final long NAIL_CORNER = 3;

    /** Opens the details screen of a salon, as a result row does. */
    static Activity details(Host host, long salonId) {
        // The id travels as a long extra named salon_id.
        return host.launch(new Intent(App.getInstance(), SalonDetailsActivity.class).putExtra("salon_id", salonId));
    }

    @Test
    public void showsTheDetailsAndReportsContactsOfNonPartners() {
        Host host = new Host();
        details(host, BELLA);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Studio Bella\nLipscani Street 12, Bucharest\nhttp://studio-bella.example\n"));
        assertTrue(texts, texts.contains("Hair, nails and cosmetics in the Old Town."));
        assertTrue(texts, texts.contains("Monday: 09:00 - 17:00\nTuesday: 09:00 - 18:00\n"));
        // Studio Bella's call button is clicked too, so the log check below shows that no contact
        // was reported for it.
        host.click(R.id.btn_action_call);

        details(host, NAIL_CORNER);
        host.click(R.id.btn_action_call);
        host.click(R.id.btn_action_email);
        // Email goes out through a chooser; the wrapped EXTRA_INTENT holds the recipient array.
        Intent mail = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[nailcorner@mail.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String log = Host.serverLog();
        assertTrue(log.contains("CONTACT salon=Nail Corner type=call") && log.contains("CONTACT salon=Nail Corner type=email"));
        assertFalse(log.contains("CONTACT salon=Studio Bella"));
    }

    @Test
    public void marksAndUnmarksAFavourite() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // The token parameter lets the test query the user's favourites on the server directly.
        String token = "token=" + App.getInstance().getPreferences().getLoggedInUser().getToken();
        Activity details = details(host, BELLA);
        Checkable favourite = details.findViewById(R.id.btn_action_favorite);
        assertFalse(favourite.isChecked());
        host.click(R.id.btn_action_favorite);
        assertTrue(favourite.isChecked());
        // The first click checks the button and adds the salon on the server; the second unchecks
        // it and leaves an empty JSON array.
        assertTrue(Accounts.post("salons_favorites", token).contains("Studio Bella"));
        host.click(R.id.btn_action_favorite);
        assertFalse(favourite.isChecked());
        assertEquals("[]", Accounts.post("salons_favorites", token));
    }

    @Test
    public void listsTheServices() {
        Host host = new Host();
        details(host, BELLA);
        host.click(R.id.btn_services);
        AdapterView<?> list = SearchTest.list(host.top());
        // The three categories come in order; tapping Hair expands it, so row 1 becomes its first
        // service with price and duration.
        assertEquals("[Hair\n, Nails\n, Cosmetics\n]", SearchTest.rows(list).toString());
        SearchTest.tap(host, list, "Hair");
        assertEquals("Women's haircut\n65 RON, 45 min\n", SearchTest.rows(list).get(1));
    }

    @Test
    public void listsTheStylists() {
        Host host = new Host();
        details(host, BELLA);
        host.click(R.id.btn_stylists);
        String rows = SearchTest.rows(SearchTest.list(host.top())).toString();
        // (?s) lets .* cross newlines, so each stylist row may carry more lines while the three
        // names must keep this order.
        assertTrue(rows, rows.matches("(?s)\\[Maria Ionescu\n.*, Andrei Pop\n.*, Elena Dumitru\n.*]"));
    }

    @Test
    public void aFailureAfterTurningTheScreenIsDropped() {
        Host host = new Host();
        // screens and paths are parallel: each button's request path sits at the same index.
        int[] screens = {R.id.btn_services, R.id.btn_stylists, R.id.btn_comments};
        String[] paths = {"/salon_services/", "/salon_stylists/", "/salon_comments/"};
        for (int i = 0; i < screens.length; i++) {
            details(host, BELLA);
            // hold keeps the requests to the path, along with their error listeners, so the
            // failure can be delivered by hand later.
            List<Map.Entry<String, Response.ErrorListener>> held = AppointmentTest.hold(paths[i]);
            host.click(screens[i]);
            // The server fails only once the screen has been turned and built again.
            host.top().recreate();
            host.follow();
            // The error is delivered to the listener held from before the recreate; afterwards the
            // top activity must be SalonDetailsActivity.
            held.get(0).getValue().onErrorResponse(AppointmentTest.SERVER_ERROR);
            Host.idle();
            assertTrue(host.top() instanceof SalonDetailsActivity);
        }
    }

    @Test
    public void showsThePhotos() {
        Host host = new Host();
        details(host, BELLA);
        host.click(R.id.btn_gallery);
        AdapterView<?> grid = host.top().findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getCount());
        // A click on position 0 with a freshly built item view opens that photo full size.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The full image (240 px wide), not the thumbnail (64 px), shows over the grid.
        ImageView full = host.top().findViewById(R.id.full_image);
        assertEquals(View.VISIBLE, full.getVisibility());
        // waitFor keeps checking until the loaded drawable is 240 px wide, which shows the full
        // image arrived rather than the thumbnail.
        assertTrue(Host.waitFor(() -> full.getDrawable() != null && full.getDrawable().getIntrinsicWidth() == 240));
    }
}
