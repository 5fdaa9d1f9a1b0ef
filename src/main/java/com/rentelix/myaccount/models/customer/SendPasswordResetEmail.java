/*
 * One href string that Gson reads from the link's "href" key. It stays null if the server omits
 * the key, and the setter can replace it.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Link to the sendPaswordResetEmail resource, as the server sends it under "_links".
 */
public class SendPasswordResetEmail {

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
