/*
 * Models one product entry from a JSON response, which Gson maps field by field. It holds the id,
 * description, type, outcome, error, addons, links and tax locality, plus a standard and a
 * discounted price block, each with its own tax breakdown. The class only stores values: setters
 * accept anything, including null, and getters hand back the stored references.
 */
package com.rentelix.myaccount.models.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Product implements Serializable {


    /**
     * Keep this fixed so Product instances serialized earlier still read back; changing it makes
     * them fail with InvalidClassException.
     */
    private static final long serialVersionUID = -663521422901711219L;
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("standardPrice")
    @Expose
    private StandardPrice standardPrice;
    @SerializedName("discountedPrice")
    @Expose
    private DiscountedPrice discountedPrice;
    @SerializedName("outcome")
    @Expose
    private String outcome;
    @SerializedName("error")
    @Expose
    private Object error;
    @SerializedName("addons")
    @Expose
    private List<Addon> addons = null;
    @SerializedName("_links")
    @Expose
    private Links links;
    @SerializedName("taxLocality")
    @Expose
    private String taxLocality;

    public String getTaxLocality() {
        return taxLocality;
    }

    public void setTaxLocality(String taxLocality) {
        this.taxLocality = taxLocality;
    }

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public StandardPrice getStandardPrice() {
        return standardPrice;
    }

    public void setStandardPrice(StandardPrice standardPrice) {
        this.standardPrice = standardPrice;
    }

    public DiscountedPrice getDiscountedPrice() {
        return discountedPrice;
    }

    public void setDiscountedPrice(DiscountedPrice discountedPrice) {
        this.discountedPrice = discountedPrice;
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    public List<Addon> getAddons() {
        // Returns the stored list itself, so changes made through it alter this product.
        return addons;
    }

    public void setAddons(List<Addon> addons) {
        this.addons = addons;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

}
