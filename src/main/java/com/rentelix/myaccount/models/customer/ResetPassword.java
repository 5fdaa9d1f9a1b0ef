/*
 * Gson model of one link. href maps to the JSON key of the same name and is null whenever the
 * reply leaves that key out.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Link to the resetPassword resource, as the server sends it under "_links".
 */
public class ResetPassword {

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
