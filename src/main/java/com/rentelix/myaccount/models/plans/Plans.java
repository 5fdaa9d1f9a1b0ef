/*
 * Gson maps "_embedded" into this package's Embedded. A reply lacking that key leaves getEmbedded
 * null, so getRatePlans cannot be reached.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the plans call. The rate plans sit under the JSON key "_embedded".
 */
public class Plans {

    @SerializedName("_embedded")
    @Expose
    private Embedded embedded;

    public Embedded getEmbedded() {
        return embedded;
    }

}
