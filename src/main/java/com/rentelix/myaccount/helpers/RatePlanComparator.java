/*
 * Sorts rate plans by upper-cased name in descending order, so "Zeta" comes before "alpha".
 */
package com.rentelix.myaccount.helpers;

import com.rentelix.myaccount.models.plans.RatePlan;

import java.util.Comparator;

// Comparator for rate plans
public class RatePlanComparator implements Comparator<RatePlan> {
    @Override
    public int compare(RatePlan o1, RatePlan o2) {
        String o1RatePlanName = o1.getName().toUpperCase();
        String o2RatePlanName = o2.getName().toUpperCase();

        return o2RatePlanName.compareTo(o1RatePlanName);
    }
}
