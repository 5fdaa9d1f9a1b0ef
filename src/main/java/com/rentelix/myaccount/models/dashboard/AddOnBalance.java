/*
 * Gson parses "inBytes" into a BigDecimal, which holds the byte count exactly as sent, with none
 * of the rounding a double could bring. A missing key leaves it null.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Data bought on top of the plan's allowance, in bytes.
 */
public class AddOnBalance {

    @SerializedName("inBytes")
    @Expose
    private BigDecimal inBytes;

    public BigDecimal getInBytes() {
        return inBytes;
    }

    public void setInBytes(BigDecimal inBytes) {
        this.inBytes = inBytes;
    }

}
