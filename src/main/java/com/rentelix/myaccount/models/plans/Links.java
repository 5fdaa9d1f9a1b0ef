/*
 * Wraps the "self" link object in a Self_, which is null when the key is missing. Java
 * serialization of a RatePlan reaches this non-transient field, so Self_ must be Serializable too.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "_links" block of one rate plan. Serializable because RatePlan is.
 */
public class Links implements Serializable {

    private final static long serialVersionUID = -4150512963360178617L;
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
