/*
 * Gson fills inBytes from the "inBytes" key as an exact BigDecimal. There is no setter, and an
 * absent key gives null.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * The plan's data allowance for the period, in bytes.
 */
public class BaseBalance {

    @SerializedName("inBytes")
    @Expose
    private BigDecimal inBytes;

    public BigDecimal getInBytes() {
        return inBytes;
    }

}
