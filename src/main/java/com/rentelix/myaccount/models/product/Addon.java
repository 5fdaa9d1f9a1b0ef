/*
 * Gson fills id and description from the keys of the same names, and each stays null when its key
 * is missing. Both have setters, so callers can build or alter an add-on as well as read one. The
 * fixed serialVersionUID keeps serialized Product data readable.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An add-on offered with a product. Serializable because Product is.
 */
public class Addon implements Serializable {

    private final static long serialVersionUID = 5320816716381729283L;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("description")
    @Expose
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
