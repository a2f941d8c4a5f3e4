/*
 * Unit checks on how Salon and Stylist read JSON replies, written in org.json's lenient form with
 * unquoted keys and single quotes. A stylist gets a placeholder salon when the reply has none,
 * reads its working week, turns ServerDate from seconds into milliseconds and skips its numbers
 * when status is 0. A salon's distance is measured from the stored location only while the fix is
 * recent. Summary and details replies keep their own rules for favourite, partner, services,
 * program and gallery.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Rules of the salon and stylist replies (models/Salon, models/Stylist) the search and details rest on. */
@RunWith(RobolectricTestRunner.class)
public class SalonModelsTest {

    @Test
    public void stylistReadsItsWeekAndServerDateAndKeepsASalon() throws JSONException {
        Stylist stylist = new Stylist(new JSONObject("{Employes: {id: 7, name: 'Ana', status: 0, rating: 4, nr_comments: 3},"
                + " ServicesParent: [2, 3], Working: {day1: 1, day2: 2, day3: 0, day7: 1}, ServerDate: 1500}"));
        // No "salons": a placeholder salon, which takes the service categories.
        assertEquals(0, stylist.getSalon().getId());
        assertNull(stylist.getSalon().getName());
        assertArrayEquals(new long[] {2, 3}, stylist.getSalon().getServices());
        // Only 1 marks a working day; day1 is the first.
        assertArrayEquals(new boolean[] {true, false, false, false, false, false, true}, stylist.getWorking());
        // ServerDate is in seconds: 1500 × 1000 gives 1500000 ms.
        assertEquals(1500000L, stylist.getServerDate());
        // Status 0, a stylist no longer in the system: the numbers are not read.
        assertEquals(0, stylist.getNbComments());

        // Without Working the week is null, rating 4.9 reads back as 4, and a missing ServerDate
        // falls back to a time within a minute of now.
        Stylist unknownWeek = new Stylist(new JSONObject("{Employes: {id: 8, name: 'Ion', rating: 4.9}}"));
        assertNull(unknownWeek.getWorking());
        assertEquals(4f, unknownWeek.getRating(), 0);
        assertTrue(Math.abs(unknownWeek.getServerDate() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void salonDistanceIsMeasuredFromARecentFixOnly() throws JSONException {
        String json = "{id: 1, name: 'Studio Bella', address: 'Lipscani Street 12', latitude: 44.432, longitude: 26.101}";
        // The fix at 44.4313, 26.1003 is 0.0007° off the salon in both latitude and longitude.
        // That is about 78 m north-south and 56 m east-west at this latitude, roughly 96 m in all.
        App.getInstance().getPreferences().setLocation(fix(System.currentTimeMillis()));
        double metres = Salon.parseSalonBasicFields(new JSONObject(json)).getDistance();
        assertTrue("" + metres, metres > 90 && metres < 100);
        // A fix three minutes old is not used, and the distance stays 0.
        App.getInstance().getPreferences().setLocation(fix(System.currentTimeMillis() - 3 * 60000));
        assertEquals(0, Salon.parseSalonBasicFields(new JSONObject(json)).getDistance(), 0);
    }

    @Test
    public void salonRepliesReadAsTheScreensShowThem() throws JSONException {
        // favorit 2 reads as not favourite, and partner 1 gives isPartner true while the type is
        // TYPE_NO_PARTNER. Service id 9 has no name in the map and is left out, so only Hair is
        // shown.
        Salon summary = Salon.parseSalonSummary(new JSONObject("{salons: {id: 5, name: 'B', address: 'y', favorit: 2, partner: 1},"
                + " Services: [9, 1]}"));
        assertFalse(summary.isFavorite());
        assertTrue(summary.isPartner());
        assertEquals(Salon.TYPE_NO_PARTNER, summary.getType());
        assertEquals(0, summary.getFirstAvailable());
        assertEquals("Hair", summary.getServicesString(Collections.singletonMap(1L, "Hair")));

        // A program shows only with one entry per day name; have_gallery must be a real boolean.
        Salon details = Salon.parseSalonDetails(new JSONArray("[{id: 1, name: 'A', address: 'x', description: '', phone: '1',"
                + " email: 'a@b.c', website: '', program: ['9-17', '9-18'], have_gallery: 1}]"));
        // Two program entries with three day names give null; with two names each line is "name:
        // hours" plus a newline.
        assertNull(details.getProgram(new String[] {"Mon", "Tue", "Wed"}));
        assertEquals("Mon: 9-17\nTue: 9-18\n", details.getProgram(new String[] {"Mon", "Tue"}));
        // have_gallery given as the number 1 reads as false.
        assertFalse(details.getHaveGallery());
    }

    private static Location fix(long time) {
        // The fix has a position and time but no accuracy.
        Location fix = new Location("gps");
        fix.setLatitude(44.4313);
        fix.setLongitude(26.1003);
        fix.setTime(time);
        return fix;
    }
}
