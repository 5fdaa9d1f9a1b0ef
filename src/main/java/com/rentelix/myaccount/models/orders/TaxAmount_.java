/*
 * Same shape as TaxAmount, with the same seven JSON keys and accessors, but a separate
 * Serializable class with its own serialVersionUID, and shippingTaxAmount is an Integer rather
 * than a Double. Gson fills it from JSON and each getter returns what was parsed, with null for
 * absent keys.
 */
package com.rentelix.myaccount.models.orders;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TaxAmount_ implements Serializable
{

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
    /**
     * Because this is an Integer, a payload value of 0 or 3 parses, but 1.5 cannot be read as a
     * whole number and Gson throws JsonSyntaxException for the whole object, where TaxAmount's
     * Double field would take 1.5.
     */
    @SerializedName("shippingTaxAmount")
    @Expose
    private Integer shippingTaxAmount;
    @SerializedName("e911Message")
    @Expose
    private String e911Message;
    /**
     * Static and therefore skipped by Gson; Java deserialization rejects a stream of this class
     * written with another value.
     */
    private final static long serialVersionUID = -5406932081715295505L;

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
