/*
 * Gson sets mdn from the "mdn" key. With no setter, only deserialization changes it, and a missing
 * key leaves it null.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The account a line belongs to, named by its phone number (MDN).
 */
public class Account {

    @SerializedName("mdn")
    @Expose
    private String mdn;

    public String getMdn() {
        return mdn;
    }

}
