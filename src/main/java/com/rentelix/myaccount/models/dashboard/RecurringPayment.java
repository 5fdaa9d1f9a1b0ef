/*
 * Carries one recurring-payment record as Gson maps it from JSON, with each field bound to the key
 * in its @SerializedName. Numeric fields are boxed, so any key missing from the payload leaves
 * null, and unboxing such a getter into a primitive throws NullPointerException. Three fields are
 * typed Object and take whatever JSON shape arrives. There are only plain getters and setters, so
 * no checks or conversions happen here.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecurringPayment {

    /**
     * Gson reads this and the other Long fields as whole numbers, so a payload value like 2.5
     * cannot be stored and deserialization fails with JsonSyntaxException instead of rounding.
     */
    @SerializedName("id")
    @Expose
    private Long id;

    @SerializedName("profileId")
    @Expose
    private String profileId;

    @SerializedName("productCode")
    @Expose
    private String productCode;

    @SerializedName("startedOn")
    @Expose
    private Long startedOn;

    /**
     * Being Object, this gets Gson's default mapping: a JSON number such as 1500 arrives as Double
     * 1500.0, a string as String, an object as a map, and null or absence as null, so check the
     * runtime type before casting.
     */
    @SerializedName("lastPaidOn")
    @Expose
    private Object lastPaidOn;

    /**
     * A binary double, so a value such as 0.1 is held only approximately and sums of amounts can
     * pick up rounding error.
     */
    @SerializedName("amount")
    @Expose
    private Double amount;

    @SerializedName("taxLocality")
    @Expose
    private String taxLocality;

    @SerializedName("period")
    @Expose
    private String period;

    @SerializedName("frequency")
    @Expose
    private Long frequency;

    @SerializedName("nextPaidOn")
    @Expose
    private Long nextPaidOn;

    @SerializedName("failedAttempts")
    @Expose
    private Long failedAttempts;

    @SerializedName("status")
    @Expose
    private String status;

    /**
     * Unlike updatedAt, which is a Long, this field is Object and follows the same loose mapping
     * as lastPaidOn.
     */
    @SerializedName("createdAt")
    @Expose
    private Object createdAt;

    @SerializedName("updatedAt")
    @Expose
    private Long updatedAt;

    @SerializedName("referralCode")
    @Expose
    private Object referralCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public Long getStartedOn() {
        return startedOn;
    }

    public void setStartedOn(Long startedOn) {
        this.startedOn = startedOn;
    }

    public Object getLastPaidOn() {
        return lastPaidOn;
    }

    public void setLastPaidOn(Object lastPaidOn) {
        this.lastPaidOn = lastPaidOn;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getTaxLocality() {
        return taxLocality;
    }

    public void setTaxLocality(String taxLocality) {
        this.taxLocality = taxLocality;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public Long getFrequency() {
        return frequency;
    }

    public void setFrequency(Long frequency) {
        this.frequency = frequency;
    }

    public Long getNextPaidOn() {
        return nextPaidOn;
    }

    public void setNextPaidOn(Long nextPaidOn) {
        this.nextPaidOn = nextPaidOn;
    }

    public Long getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(Long failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Object createdAt) {
        this.createdAt = createdAt;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Object getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(Object referralCode) {
        this.referralCode = referralCode;
    }

}
