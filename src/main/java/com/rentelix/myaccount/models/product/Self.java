/*
 * href comes from the "href" key through Gson, or stays null without it, and the accessors read or
 * replace it. A fixed serialVersionUID keeps serialized copies compatible.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Link to the self resource, as the server sends it under "_links".
 */
public class Self implements Serializable {

    private final static long serialVersionUID = -2968420546163512262L;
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
