/*
 * Groups the link objects that Product reads from its "_links" key, with one field each for self,
 * products and shipping. Gson fills them, and any key missing from the JSON leaves its field null.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Links implements Serializable {

    /**
     * Changing this value makes Links instances serialized earlier fail to deserialize.
     */
    private final static long serialVersionUID = 3802487987141580561L;
    @SerializedName("self")
    @Expose
    private Self self;
    @SerializedName("products")
    @Expose
    private Products products;
    @SerializedName("shipping")
    @Expose
    private Shipping shipping;

    public Self getSelf() {
        return self;
    }

    public void setSelf(Self self) {
        this.self = self;
    }

    public Products getProducts() {
        return products;
    }

    public void setProducts(Products products) {
        this.products = products;
    }

    public Shipping getShipping() {
        return shipping;
    }

    public void setShipping(Shipping shipping) {
        this.shipping = shipping;
    }

}
