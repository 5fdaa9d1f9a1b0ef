/*
 * Holds only the server's display text for the allowance, so there is nothing numeric to compute
 * with. The fixed serialVersionUID stops Java deserialization from rejecting copies written before
 * an unchanged recompile.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Data allowance of a rate plan as the server formats it, for example "5GB". Serializable because
 * RatePlan is.
 */
public class DataDetails implements Serializable {

    private final static long serialVersionUID = -1387455436093349120L;
    @SerializedName("formatted")
    @Expose
    private String formatted;

    public String getFormatted() {
        return formatted;
    }

}
