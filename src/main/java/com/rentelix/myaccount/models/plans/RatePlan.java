/*
 * Models one rate plan as Gson reads it from JSON, each field tied to a fixed key by
 * @SerializedName, so renaming a Java field leaves the wire format unchanged. Besides accessors it
 * overrides equals and hashCode to compare by name only, so plans that differ in price or code
 * count as the same entry in sets and map keys. It is Serializable, so writing one to an object
 * stream also writes its DataDetails and Links members.
 */
package com.rentelix.myaccount.models.plans;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RatePlan implements Serializable {

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("displayName")
    @Expose
    private String displayName;
    @SerializedName("hasAnnouncements")
    @Expose
    private Boolean hasAnnouncements;
    @SerializedName("useRetailValue")
    @Expose
    private Boolean useRetailValue;
    /**
     * The explicit null changes nothing: Gson leaves the list null when offeringTypes is absent,
     * so iterate only after a null check, while an empty JSON array gives an empty list.
     */
    @SerializedName("offeringTypes")
    @Expose
    private List<String> offeringTypes = null;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("minutesDetails")
    @Expose
    private String minutesDetails;
    @SerializedName("textsDetails")
    @Expose
    private String textsDetails;
    @SerializedName("dataDetails")
    @Expose
    private DataDetails dataDetails;
    @SerializedName("dataType")
    @Expose
    private String dataType;
    @SerializedName("productId")
    @Expose
    private String productId;
    @SerializedName("standardPlan")
    @Expose
    private Boolean standardPlan;
    @SerializedName("talkNText")
    @Expose
    private Boolean talkNText;
    @SerializedName("ildBucket")
    @Expose
    private String ildBucket;
    @SerializedName("primaryOfferingType")
    @Expose
    private String primaryOfferingType;
    /**
     * monthlyCost, standardPrice and discountPrice are independent boxed values; no getter derives
     * one from another, so a discount price is present only when the payload sent it.
     */
    @SerializedName("monthlyCost")
    @Expose
    private Double monthlyCost;
    /**
     * The JSON key is "_links" while the field is links; without this annotation Gson would look
     * for "links" and leave the field null.
     */
    @SerializedName("_links")
    @Expose
    private Links links;
    @SerializedName("discountDisplayName")
    @Expose
    private String discountDisplayName;
    @SerializedName("standardPrice")
    @Expose
    private Double standardPrice;
    @SerializedName("discountPrice")
    @Expose
    private Double discountPrice;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getHasAnnouncements() {
        return hasAnnouncements;
    }

    public void setHasAnnouncements(Boolean hasAnnouncements) {
        this.hasAnnouncements = hasAnnouncements;
    }

    public Boolean getUseRetailValue() {
        return useRetailValue;
    }

    public void setUseRetailValue(Boolean useRetailValue) {
        this.useRetailValue = useRetailValue;
    }

    public List<String> getOfferingTypes() {
        return offeringTypes;
    }

    public void setOfferingTypes(List<String> offeringTypes) {
        this.offeringTypes = offeringTypes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMinutesDetails() {
        return minutesDetails;
    }

    public void setMinutesDetails(String minutesDetails) {
        this.minutesDetails = minutesDetails;
    }

    public String getTextsDetails() {
        return textsDetails;
    }

    public void setTextsDetails(String textsDetails) {
        this.textsDetails = textsDetails;
    }

    public DataDetails getDataDetails() {
        return dataDetails;
    }

    public void setDataDetails(DataDetails dataDetails) {
        this.dataDetails = dataDetails;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Boolean getStandardPlan() {
        return standardPlan;
    }

    public void setStandardPlan(Boolean standardPlan) {
        this.standardPlan = standardPlan;
    }

    public Boolean getTalkNText() {
        return talkNText;
    }

    public void setTalkNText(Boolean talkNText) {
        this.talkNText = talkNText;
    }

    public String getIldBucket() {
        return ildBucket;
    }

    public void setIldBucket(String ildBucket) {
        this.ildBucket = ildBucket;
    }

    public String getPrimaryOfferingType() {
        return primaryOfferingType;
    }

    public void setPrimaryOfferingType(String primaryOfferingType) {
        this.primaryOfferingType = primaryOfferingType;
    }

    public Double getMonthlyCost() {
        return monthlyCost;
    }

    public void setMonthlyCost(Double monthlyCost) {
        this.monthlyCost = monthlyCost;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String getDiscountDisplayName() {
        return discountDisplayName;
    }

    public void setDiscountDisplayName(String discountDisplayName) {
        this.discountDisplayName = discountDisplayName;
    }

    public Double getStandardPrice() {
        return standardPrice;
    }

    public void setStandardPrice(Double standardPrice) {
        this.standardPrice = standardPrice;
    }

    public Double getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(Double discountPrice) {
        this.discountPrice = discountPrice;
    }

    @Override
    public boolean equals(Object o) {
        // The argument must be a RatePlan or null, since any other type fails this cast with
        // ClassCastException before the null check runs.
        RatePlan incomingRatePlan = (RatePlan) o;
        // A null argument gives false; otherwise names are compared with String.equals, which
        // needs this plan's name to be non-null. Example: plans named "A" priced 10.0 and 20.0 are
        // equal, while "A" and "a" are not.
        return incomingRatePlan != null ? getName().equals(incomingRatePlan.getName()) : false;
    }

    /**
     * From the name alone, like equals, so equal plans share a hash bucket.
     */
    @Override
    public int hashCode() {
        // A null name hashes to 0, so this works for any plan; two plans both named "Basic" with
        // different codes get the same hash, and a HashSet holding one treats the other as already
        // present.
        return getName() != null ? getName().hashCode() : 0;
    }
}
