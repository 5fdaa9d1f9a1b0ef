/*
 * Gson maps the reply's "_embedded" object into embedded. A reply without that key makes
 * getEmbedded return null before any deeper field can be read.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the lines call. The customer account resources sit under the JSON key "_embedded".
 */
public class Dashboard {

    @SerializedName("_embedded")
    @Expose
    private Embedded embedded;

    public Embedded getEmbedded() {
        return embedded;
    }

}
