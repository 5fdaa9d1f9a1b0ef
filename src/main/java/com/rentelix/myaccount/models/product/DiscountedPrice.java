/*
 * Holds a product's discounted price as Gson reads it from the JSON keys basePrice, taxAmount and
 * totalPrice. The setters store values as given, and nothing here computes totalPrice from
 * basePrice and the tax.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DiscountedPrice implements Serializable {

    /**
     * Changing this value stops DiscountedPrice instances serialized earlier from deserializing.
     */
    private final static long serialVersionUID = 7938890523457472088L;
    @SerializedName("basePrice")
    @Expose
    private Double basePrice;
    @SerializedName("taxAmount")
    @Expose
    private TaxAmount_ taxAmount;
    @SerializedName("totalPrice")
    @Expose
    private Double totalPrice;

    public Double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(Double basePrice) {
        this.basePrice = basePrice;
    }

    public TaxAmount_ getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(TaxAmount_ taxAmount) {
        this.taxAmount = taxAmount;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

}
