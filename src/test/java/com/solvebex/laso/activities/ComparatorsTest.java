/*
 * Sorts salons built from minimal JSON, with distances, ratings and comment counts set, using each
 * results comparator and compares the ids in the order they come out. It then sorts two stylists
 * by their salons' distances.
 */
package com.solvebex.laso.activities;

import static org.junit.Assert.assertEquals;

import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The results' sort orders (DistanceComparator, RatingComparator, CommentsComparator). */
@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {

    @Test
    public void sortsNearestAndBestFirst() throws JSONException {
        Salon far = salon(1, 2500, 5, 1);
        Salon near = salon(2, 300, 3, 12);
        Salon middle = salon(3, 900, 4, 0);
        // Distances 2500, 300, 900 sort upward to 2, 3, 1. Ratings 5, 3, 4 sort downward to 1, 3,
        // 2. Comment counts 1, 12, 0 sort downward to 2, 1, 3.
        assertEquals("[2, 3, 1]", sorted(new DistanceComparator(), far, near, middle));
        assertEquals("[1, 3, 2]", sorted(new RatingComparator(), far, near, middle));
        assertEquals("[2, 1, 3]", sorted(new CommentsComparator(), far, near, middle));
        // Less than 1 apart still sorts nearest first.
        assertEquals("[5, 4]", sorted(new DistanceComparator(), salon(4, 2.9, 0, 0), salon(5, 2.3, 0, 0)));

        // Stylists go by their salon's distance.
        Stylist atFar = new Stylist(new JSONObject("{Employes: {id: 10, name: 'A'}, salons: {id: 1, name: 'F', address: ''}}"));
        // The employee is nested under Employes and the salon under salons; the salon's distance
        // is set afterwards through getSalon.
        Stylist atNear = new Stylist(new JSONObject("{Employes: {id: 20, name: 'B'}, salons: {id: 2, name: 'N', address: ''}}"));
        atFar.getSalon().setDistance(2500);
        atNear.getSalon().setDistance(300);
        List<Stylist> stylists = new ArrayList<>(Arrays.asList(atFar, atNear));
        stylists.sort(new DistanceComparator());
        assertEquals(20, stylists.get(0).getId());
    }

    private static Salon salon(long id, double distance, int rating, int comments) throws JSONException {
        // Only id, name, address, rating and nr_comments are given, which is all these orders
        // read.
        Salon salon = Salon.parseSalonBasicFields(new JSONObject("{id: " + id + ", name: 'S', address: '', rating: " + rating
                + ", nr_comments: " + comments + "}"));
        salon.setDistance(distance);
        return salon;
    }

    /**
     * The comparators take Object, so the same DistanceComparator sorts both salons and stylists.
     */
    private static String sorted(Comparator<Object> order, Salon... salons) {
        List<Long> ids = new ArrayList<>();
        List<Salon> list = new ArrayList<>(Arrays.asList(salons));
        list.sort(order);
        for (Salon salon : list) {
            ids.add(salon.getId());
        }
        return ids.toString();
    }
}
