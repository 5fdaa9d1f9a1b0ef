/*
 * Holds a set of tax amounts plus a message as read by Gson from JSON, and is Serializable so it
 * can also pass through Java object streams. Each getter returns the stored value unchanged; the
 * total is whatever the payload supplied, not a sum computed here, so with sales 1.0 and usf 2.0
 * the total stays null unless totalTaxAmount was present.
 */
package com.rentelix.myaccount.models.orders;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxAmount implements Serializable
{

    /**
     * All amounts are boxed Doubles that are null when absent; shippingTaxAmount here accepts
     * whole or fractional values.
     */
    @SerializedName("salesTaxAmount")
    @Expose
    private Double salesTaxAmount;
    @SerializedName("e911Amount")
    @Expose
    private Double e911Amount;
    @SerializedName("usfAmount")
    @Expose
    private Double usfAmount;
    @SerializedName("rcrfAmount")
    @Expose
    private Double rcrfAmount;
    @SerializedName("totalTaxAmount")
    @Expose
    private Double totalTaxAmount;
    @SerializedName("shippingTaxAmount")
    @Expose
    private Double shippingTaxAmount;
    @SerializedName("e911Message")
    @Expose
    private String e911Message;
    /**
     * Static, so Gson skips it; Java deserialization compares it and rejects a stream written
     * under a different value with InvalidClassException.
     */
    private final static long serialVersionUID = 6313923250841228599L;

    public String getE911Message() {
        return e911Message;
    }

    public void setE911Message(String e911Message) {
        this.e911Message = e911Message;
    }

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

    public Double getShippingTaxAmount() {
        return shippingTaxAmount;
    }

    public void setShippingTaxAmount(Double shippingTaxAmount) {
        this.shippingTaxAmount = shippingTaxAmount;
    }

    public Double getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(Double totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

}
