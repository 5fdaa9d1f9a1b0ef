/*
 * Only the "formatted" text is mapped, so callers get a display string and never a number; an
 * absent key leaves null.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data left in the current period, as formatted text.
 */
public class RemainingBalance {

    @SerializedName("formatted")
    @Expose
    private String formatted;

    public String getFormatted() {
        return formatted;
    }

}
