/*
 * Tests the recommend-a-salon form. From Home, a submit without a salon name puts an error on the
 * name field only and sends nothing. With a name and zone, it shows a thank-you dialog, and the
 * server log records the name, the zone as address, and the email. From a non-partner salon's
 * details, declining the reservation offer opens the form with the salon's name filled in.
 * Submitting it sends the salon's address.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.RecomendSalonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Recommend a salon, from Home and from a non-partner salon's details. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {

    @Test
    public void recommendsASalonFromHome() {
        Host host = new Host();
        host.launch(HomeActivity.class);
        Activity form = host.click(R.id.btn_recommend);
        // A fresh email per test lets the server log checks find only this submission.
        String email = Accounts.newEmail();
        field(form, R.id.email).setText(email);
        // Without a name: the field says so and nothing is sent.
        host.click(R.id.recommend);
        assertEquals(form.getString(R.string.error_mustcomplete_salonname), field(form, R.id.name).getError().toString());
        // Only the name field carries an error; the filled email has none.
        assertNull(field(form, R.id.email).getError());
        assertFalse(Host.serverLog().contains(email));

        field(form, R.id.name).setText("Salon Nou");
        field(form, R.id.zone).setText("Centre");
        host.click(R.id.recommend);
        assertTrue(Host.dialogTexts().contains(form.getString(R.string.recommend_thankyou)));
        // The zone typed into the form reaches the server as address.
        assertTrue(Host.serverLog().contains("RECOMMEND name=Salon Nou address=Centre email=" + email));
    }

    @Test
    public void recommendsANonPartnerSalonFromItsDetails() {
        Host host = new Host();
        SalonDetailsTest.details(host, SalonDetailsTest.NAIL_CORNER);
        host.click(R.id.btn_action_reservation);
        // On a non-partner salon, the reservation button opens an offer dialog; its negative
        // button leads to RecomendSalonActivity.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Activity form = host.follow();
        assertTrue(form instanceof RecomendSalonActivity);
        assertEquals("Nail Corner", field(form, R.id.name).getText().toString());
        String email = Accounts.newEmail();
        field(form, R.id.email).setText(email);
        host.click(R.id.recommend);
        assertTrue(Host.serverLog().contains("RECOMMEND name=Nail Corner address=Brasov Street 5, Bucharest email=" + email));
    }

    private static EditText field(Activity form, int id) {
        // A plain findViewById cast to EditText through generic inference.
        return form.findViewById(id);
    }
}
