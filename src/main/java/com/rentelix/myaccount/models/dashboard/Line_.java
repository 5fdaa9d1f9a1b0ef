/*
 * href comes from the link's "href" key through Gson and stays null when that key is missing; the
 * accessors read or replace it.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Link to the line resource, as the server sends it under "_links".
 */
public class Line_ {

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
