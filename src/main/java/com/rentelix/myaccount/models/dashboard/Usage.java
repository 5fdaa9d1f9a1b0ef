/*
 * Gson fills the two fields on their own from "formatted" and "inBytes", so either can be null
 * while the other is set. inBytes is an exact BigDecimal, not the display text.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Data used in the current period, as formatted text and in bytes.
 */
public class Usage {

    @SerializedName("formatted")
    @Expose
    private String formatted;
    @SerializedName("inBytes")
    @Expose
    private BigDecimal inBytes;

    public String getFormatted() {
        return formatted;
    }

    public BigDecimal getInBytes() {
        return inBytes;
    }

}
