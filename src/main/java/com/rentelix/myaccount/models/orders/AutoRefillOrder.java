/*
 * The caller fills productCode through the only accessor, and Gson turns the object into
 * {"productCode": ...}. With Gson's default settings, a null productCode is left out. The fixed
 * serialVersionUID keeps Java serialization stable.
 */
package com.rentelix.myaccount.models.orders;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Asks for a line's plan to be bought again each period; names the product code of the plan.
 */
public class AutoRefillOrder implements Serializable {

    private final static long serialVersionUID = 3583457005717620731L;
    @SerializedName("productCode")
    @Expose
    private String productCode;

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

}
