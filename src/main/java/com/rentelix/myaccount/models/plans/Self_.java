/*
 * Holds a rate plan's own href, which Gson fills from "href" and the setter can change. It must be
 * Serializable because Links keeps it in a field that RatePlan serialization walks.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Self link of a rate plan. Serializable because RatePlan is.
 */
public class Self_ implements Serializable {

    private final static long serialVersionUID = 2787617463525306921L;
    @SerializedName("href")
    @Expose
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

}
