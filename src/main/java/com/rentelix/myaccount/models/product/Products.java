/*
 * Gson fills href from the link's "href" key, null if absent, and the setter can replace it. The
 * fixed serialVersionUID keeps Java serialization of the containing product data stable.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Link to the products resource, as the server sends it under "_links".
 */
public class Products implements Serializable {

    private final static long serialVersionUID = 6014863197766352128L;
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
