/*
 * Orders Salon objects directly, or Stylist objects through their salon, by ascending distance
 * using Double.compare; the left argument's type chooses the path and any other type compares as
 * equal.
 */
package com.solvebex.laso.activities;

import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;

import java.util.Comparator;

class DistanceComparator implements Comparator<Object> {
    @Override
    public int compare(Object lhs, Object rhs) {
        Salon s1;
        Salon s2;

        if (lhs instanceof Salon) {
            s1 = (Salon)lhs;
            s2 = (Salon)rhs;
        } else if (lhs instanceof  Stylist) {
            s1 = ((Stylist)lhs).getSalon();
            s2 = ((Stylist)rhs).getSalon();
        } else
            return 0;

        return Double.compare(s1.getDistance(), s2.getDistance());
    }
}
