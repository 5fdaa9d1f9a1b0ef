/*
 * Wraps the single "self" JSON key in a Self_ object for Gson; self stays null if the key is
 * missing.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Links_ {

    @SerializedName("self")
    @Expose
    private Self_ self;

    public Self_ getSelf() {
        return self;
    }

    public void setSelf(Self_ self) {
        this.self = self;
    }

}
