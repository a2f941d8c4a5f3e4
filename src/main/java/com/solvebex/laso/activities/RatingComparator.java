/*
 * Orders Salon or Stylist objects by rating, highest first, and returns 0 for any other kind of
 * lhs. rhs is cast to lhs's type, so both arguments must be the same kind.
 */
package com.solvebex.laso.activities;

import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;

import java.util.Comparator;

class RatingComparator implements Comparator<Object> {
    @Override
    public int compare(Object lhs, Object rhs) {
        float lhsRating, rhsRating;
        if (lhs instanceof Salon) {
            lhsRating = ((Salon) lhs).getRating();
            rhsRating = ((Salon) rhs).getRating();
        } else if (lhs instanceof Stylist) {
            lhsRating = ((Stylist) lhs).getRating();
            rhsRating = ((Stylist) rhs).getRating();
        } else {
            return 0;
        }

        // Highest rating first
        return Float.compare(rhsRating, lhsRating);
    }
}
