/*
 * Carries the tax and fee breakdown attached to a standard price, mapped by Gson from JSON keys
 * with the same names as the fields. Each amount is boxed, so a key missing from the JSON leaves
 * its value null rather than zero. totalTaxAmount is kept as received and is not summed from the
 * other amounts.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxAmount implements Serializable {


    /**
     * Changing this value stops TaxAmount instances serialized earlier from deserializing.
     */
    private final static long serialVersionUID = -7139630020560717355L;
    @SerializedName("salesTaxAmount")
    @Expose
    private Double salesTaxAmount;
    @SerializedName("e911Amount")
    @Expose
    private Double e911Amount;
    @SerializedName("e911Message")
    @Expose
    private String e911Message;
    @SerializedName("usfAmount")
    @Expose
    private Double usfAmount;
    @SerializedName("rcrfAmount")
    @Expose
    private Double rcrfAmount;
    @SerializedName("shippingTaxAmount")
    @Expose
    private Integer shippingTaxAmount;
    @SerializedName("totalTaxAmount")
    @Expose
    private Double totalTaxAmount;

    public String getE911Message() {
        return e911Message;
    }

    public void setE911Message(String e911Message) {
        this.e911Message = e911Message;
    }

    /**
     * Returns null when the key was absent, and unboxing that into a double throws
     * NullPointerException.
     */
    public Double getSalesTaxAmount() {
        return salesTaxAmount;
    }

    public void setSalesTaxAmount(Double salesTaxAmount) {
        this.salesTaxAmount = salesTaxAmount;
    }

    public Double getE911Amount() {
        return e911Amount;
    }

    public void setE911Amount(Double e911Amount) {
        this.e911Amount = e911Amount;
    }

    public Double getUsfAmount() {
        return usfAmount;
    }

    public void setUsfAmount(Double usfAmount) {
        this.usfAmount = usfAmount;
    }

    public Double getRcrfAmount() {
        return rcrfAmount;
    }

    public void setRcrfAmount(Double rcrfAmount) {
        this.rcrfAmount = rcrfAmount;
    }

    public Integer getShippingTaxAmount() {
        return shippingTaxAmount;
    }

    public void setShippingTaxAmount(Integer shippingTaxAmount) {
        this.shippingTaxAmount = shippingTaxAmount;
    }

    public Double getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(Double totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

}
