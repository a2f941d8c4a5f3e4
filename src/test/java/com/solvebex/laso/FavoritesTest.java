/*
 * For a logged-in user, adds one salon and one stylist as favourites on the server, then opens the
 * favourites screen from home. The salon tab lists only the salon, and its row opens the salon's
 * details. The stylist tab lists the stylist together with their salon, and its button starts a
 * booking that offers that salon's services.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.solvebex.laso.activities.AppointmentServicesActivity;
import com.solvebex.laso.activities.FavoritesActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.SalonDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My favourite salons and stylists. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void favouriteSalonsAndStylists() {
        Host host = new Host();
        Accounts.loggedIn(host);
        // Favourites are added through the server API directly, before any screen is launched, so
        // the list already has them on its first load.
        AppointmentTest.call("favourite", "id=2&method=add&type=salon");
        AppointmentTest.call("favourite", "id=5&method=add&type=stylist");

        host.launch(HomeActivity.class);
        Activity favourites = host.click(R.id.btn_favorites);
        assertTrue(favourites instanceof FavoritesActivity);
        String texts = host.texts();
        assertTrue(texts, texts.contains("Urban Cut") && !texts.contains("Studio Bella") && !texts.contains("Ioana Marin"));
        ListView list = favourites.findViewById(R.id.list);
        // The salon favourite is the only row, so it is clicked at position 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(host.follow() instanceof SalonDetailsActivity);
        assertTrue(host.texts(), host.texts().contains("Urban Cut"));
        // Finishing the details and following lets Host close that screen and resume the
        // favourites screen beneath it.
        host.top().finish();
        host.follow();

        // Switching tabs can start a request for the stylist list, so follow waits for the reply
        // before the texts are read.
        favourites.findViewById(R.id.radio_stylists).performClick();
        host.follow();
        texts = host.texts();
        assertTrue(texts, texts.contains("Ioana Marin") && texts.contains("Casa Relax") && !texts.contains("Urban Cut"));
        host.click(R.id.program_btn);
        assertTrue(host.top() instanceof AppointmentServicesActivity);
        assertTrue(host.texts(), host.texts().contains("Massage"));
    }
}
