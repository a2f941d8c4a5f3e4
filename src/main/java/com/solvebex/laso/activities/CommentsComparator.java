/*
 * Orders Salon or Stylist objects by comment count, highest first, with the left argument's type
 * choosing the path; any other type compares as equal.
 */
package com.solvebex.laso.activities;

import com.solvebex.laso.models.Salon;
import com.solvebex.laso.models.Stylist;

import java.util.Comparator;

class CommentsComparator implements Comparator<Object> {

    @Override
    public int compare(Object lhs, Object rhs) {
        if (lhs instanceof Salon) {
            Salon s1 = (Salon)lhs;
            Salon s2 = (Salon)rhs;
            // For counts 5 and 12 this returns 7, placing the salon with 12 comments first.
            return s2.getNbComments() - s1.getNbComments();
        } else if (lhs instanceof Stylist) {
            Stylist st1 = (Stylist)lhs;
            Stylist st2 = (Stylist) rhs;
            return st2.getNbComments()-st1.getNbComments();
        }

        return 0;
    }
}
