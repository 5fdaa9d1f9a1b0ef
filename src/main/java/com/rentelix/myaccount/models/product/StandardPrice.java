/*
 * Holds a product's standard price as Gson reads it from basePrice, taxAmount and totalPrice. The
 * setters store values unchecked, and nothing derives totalPrice from the other two, so each stays
 * exactly as the JSON sent it.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StandardPrice implements Serializable {


    /**
     * Changing this value makes StandardPrice instances serialized earlier unreadable.
     */
    private final static long serialVersionUID = 685715861477627401L;
    @SerializedName("basePrice")
    @Expose
    private Double basePrice;
    @SerializedName("taxAmount")
    @Expose
    private TaxAmount taxAmount;
    @SerializedName("totalPrice")
    @Expose
    private Double totalPrice;

    public Double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Double basePrice) {
        this.basePrice = basePrice;
    }

    public TaxAmount getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(TaxAmount taxAmount) {
        this.taxAmount = taxAmount;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

}
