/*
 * One href string, filled by Gson from "href", null when missing, and replaceable through setHref.
 * Its fixed serialVersionUID keeps Java serialization stable while the field list stays as it is.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Link to the shipping resource, as the server sends it under "_links".
 */
public class Shipping implements Serializable {

    private final static long serialVersionUID = -8227140342208846633L;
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
