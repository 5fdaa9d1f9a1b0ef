/*
 * Models one phone line as Gson reads it: identifiers, status text, balances, an expiry time,
 * feature sets, data info and a list of Bundle balances, each under the JSON key in its
 * annotation. Gson fills the fields directly by reflection, so the getters and setters below are
 * plain accessors that parsing never calls, and their order does not have to follow the fields.
 * Every field is a reference type with no default other than null, so any key missing from the
 * response reads back as null.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Line {

    @SerializedName("mdn")
    @Expose
    private String mdn;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Fields typed Object take whatever JSON arrives. Under Gson's default handling, a string
     * becomes a String, a number a Double, a boolean a Boolean, an array a List and an object a
     * Map. A caller must test the type before casting; for example, a numeric npaNxx of 212555
     * reads back as the Double 212555.0, whose toString is "212555.0".
     */
    @SerializedName("portInRequest")
    @Expose
    private Object portInRequest;
    @SerializedName("oldEsn")
    @Expose
    private Object oldEsn;
    @SerializedName("newEsn")
    @Expose
    private Object newEsn;
    @SerializedName("newIccid")
    @Expose
    private Object newIccid;
    @SerializedName("outcome")
    @Expose
    private Object outcome;
    @SerializedName("lteStatus")
    @Expose
    private String lteStatus;
    @SerializedName("transactionId")
    @Expose
    private Object transactionId;
    @SerializedName("errorMessage")
    @Expose
    private Object errorMessage;
    @SerializedName("initiatedBy")
    @Expose
    private String initiatedBy;
    @SerializedName("errorCode")
    @Expose
    private Object errorCode;
    /**
     * Boolean rather than boolean, so an absent key leaves null. Unboxing that null in an if, or
     * in a comparison with a primitive, throws NullPointerException, so null must be handled as a
     * third state.
     */
    @SerializedName("isActiveWithPP")
    @Expose
    private Boolean isActiveWithPP;
    @SerializedName("dataInfo")
    @Expose
    private DataInfo dataInfo;
    @SerializedName("smsOptOut")
    @Expose
    private Boolean smsOptOut;
    /**
     * The Double and Long fields, this one and expiresOn among them, follow the same rule: null
     * when the key is missing, and unboxing null throws.
     */
    @SerializedName("reservedBalance")
    @Expose
    private Double reservedBalance;
    @SerializedName("expiresOn")
    @Expose
    private Long expiresOn;
    @SerializedName("min")
    @Expose
    private String min;
    /**
     * The explicit null initializer means an absent key yields a null list rather than an empty
     * one, so callers check before iterating; the same holds for stackedCards and bundles.
     */
    @SerializedName("featureSets")
    @Expose
    private List<String> featureSets = null;
    /**
     * Elements are mapped by the Object rules above, so each one may be a Map, List, String,
     * Double or Boolean.
     */
    @SerializedName("stackedCards")
    @Expose
    private List<Object> stackedCards = null;
    @SerializedName("iccid")
    @Expose
    private Object iccid;
    @SerializedName("npaNxx")
    @Expose
    private Object npaNxx;
    @SerializedName("dealerId")
    @Expose
    private Object dealerId;
    @SerializedName("pin")
    @Expose
    private Object pin;
    @SerializedName("phoneIdentifier")
    @Expose
    private String phoneIdentifier;
    @SerializedName("postalCode")
    @Expose
    private Object postalCode;
    /**
     * Each element is a Bundle holding preformatted SMS, voice and MMS balance text and an end
     * date.
     */
    @SerializedName("bundles")
    @Expose
    private List<Bundle> bundles = null;
    @SerializedName("balance")
    @Expose
    private Double balance;
    @SerializedName("talkNText")
    @Expose
    private Boolean talkNText;
    @SerializedName("ratePlan")
    @Expose
    private String ratePlan;

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Boolean getTalkNText() {
        return talkNText;
    }

    public void setTalkNText(Boolean talkNText) {
        this.talkNText = talkNText;
    }

    /**
     * Returns the stored list itself, not a copy, so changes a caller makes through it show up in
     * this Line; the same is true of getFeatureSets and getStackedCards.
     */
    public List<Bundle> getBundles() {
        return bundles;
    }

    public void setBundles(List<Bundle> bundles) {
        this.bundles = bundles;
    }

    /**
     * Returns Object, so callers get whatever type Gson produced for npaNxx, which need not be a
     * String.
     */
    public Object getNpaNxx() {
        return npaNxx;
    }

    public void setNpaNxx(Object npaNxx) {
        this.npaNxx = npaNxx;
    }

    public Object getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(Object postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhoneIdentifier() {
        return phoneIdentifier;
    }

    public void setPhoneIdentifier(String phoneIdentifier) {
        this.phoneIdentifier = phoneIdentifier;
    }

    public Object getIccid() {
        return iccid;
    }

    public void setIccid(Object iccid) {
        this.iccid = iccid;
    }

    public Object getDealerId() {
        return dealerId;
    }

    public void setDealerId(Object dealerId) {
        this.dealerId = dealerId;
    }

    public Object getPin() {
        return pin;
    }

    public void setPin(Object pin) {
        this.pin = pin;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getPortInRequest() {
        return portInRequest;
    }

    public void setPortInRequest(Object portInRequest) {
        this.portInRequest = portInRequest;
    }

    public Object getOldEsn() {
        return oldEsn;
    }

    public void setOldEsn(Object oldEsn) {
        this.oldEsn = oldEsn;
    }

    public Object getNewEsn() {
        return newEsn;
    }

    public void setNewEsn(Object newEsn) {
        this.newEsn = newEsn;
    }

    public Object getNewIccid() {
        return newIccid;
    }

    public void setNewIccid(Object newIccid) {
        this.newIccid = newIccid;
    }

    public Object getOutcome() {
        return outcome;
    }

    public void setOutcome(Object outcome) {
        this.outcome = outcome;
    }

    public String getLteStatus() {
        return lteStatus;
    }

    public void setLteStatus(String lteStatus) {
        this.lteStatus = lteStatus;
    }

    public Object getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Object transactionId) {
        this.transactionId = transactionId;
    }

    public String getInitiatedBy() {
        return initiatedBy;
    }

    public void setInitiatedBy(String initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    public Object getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(Object errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Object errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Named after the field; Gson matches the field through its annotation, so renaming the
     * accessors does not affect parsing.
     */
    public Boolean getIsActiveWithPP() {
        return isActiveWithPP;
    }

    public void setIsActiveWithPP(Boolean isActiveWithPP) {
        this.isActiveWithPP = isActiveWithPP;
    }

    public Boolean getSmsOptOut() {
        return smsOptOut;
    }

    public void setSmsOptOut(Boolean smsOptOut) {
        this.smsOptOut = smsOptOut;
    }

    public Double getReservedBalance() {
        return reservedBalance;
    }

    public void setReservedBalance(Double reservedBalance) {
        this.reservedBalance = reservedBalance;
    }

    public Long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(Long expiresOn) {
        this.expiresOn = expiresOn;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public List<String> getFeatureSets() {
        return featureSets;
    }

    public void setFeatureSets(List<String> featureSets) {
        this.featureSets = featureSets;
    }

    public List<Object> getStackedCards() {
        return stackedCards;
    }

    public void setStackedCards(List<Object> stackedCards) {
        this.stackedCards = stackedCards;
    }

    /**
     * Null when the response has no dataInfo object; otherwise a DataInfo with usage, balance
     * objects, a group flag and a last-update time.
     */
    public DataInfo getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(DataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public String getRatePlan() {
        return ratePlan;
    }

    public void setRatePlan(String ratePlan) {
        this.ratePlan = ratePlan;
    }

}
