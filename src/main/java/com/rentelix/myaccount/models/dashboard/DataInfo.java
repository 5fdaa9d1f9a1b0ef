/*
 * Groups a line's data figures, reached through Line.getDataInfo: usage, the remaining, base and
 * add-on balance objects, a group flag and a last-update time, all filled by Gson with null for
 * any missing key.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataInfo {

    @SerializedName("usage")
    @Expose
    private Usage usage;
    @SerializedName("remainingBalance")
    @Expose
    private RemainingBalance remainingBalance;
    @SerializedName("baseBalance")
    @Expose
    private BaseBalance baseBalance;
    @SerializedName("addOnBalance")
    @Expose
    private AddOnBalance addOnBalance;
    /**
     * Boxed Boolean with three states: true, false, and null when absent. Its accessors are named
     * getIsGroup and setIsGroup, and because Gson fills the field through its annotation, renaming
     * them does not change parsing.
     */
    @SerializedName("isGroup")
    @Expose
    private Boolean isGroup;
    /**
     * Null when the key is missing; unboxing it to long then throws.
     */
    @SerializedName("lastUpdate")
    @Expose
    private Long lastUpdate;

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    public RemainingBalance getRemainingBalance() {
        return remainingBalance;
    }

    public void setRemainingBalance(RemainingBalance remainingBalance) {
        this.remainingBalance = remainingBalance;
    }

    public BaseBalance getBaseBalance() {
        return baseBalance;
    }

    public void setBaseBalance(BaseBalance baseBalance) {
        this.baseBalance = baseBalance;
    }

    public AddOnBalance getAddOnBalance() {
        return addOnBalance;
    }

    public void setAddOnBalance(AddOnBalance addOnBalance) {
        this.addOnBalance = addOnBalance;
    }

    public Boolean getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(Boolean isGroup) {
        this.isGroup = isGroup;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
