/*
 * Gson turns the "ratePlans" array into RatePlan objects in the order sent, and getRatePlans hands
 * back that list itself.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "_embedded" block of the plans reply. The list stays null when "ratePlans" is missing.
 */
public class Embedded {

    @SerializedName("ratePlans")
    @Expose
    private List<RatePlan> ratePlans;

    public List<RatePlan> getRatePlans() {
        return ratePlans;
    }

}
