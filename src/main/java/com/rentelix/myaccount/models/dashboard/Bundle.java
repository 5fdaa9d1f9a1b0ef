/*
 * Holds one bundle of a phone line, reached through Line.getBundles: SMS, voice and MMS balances
 * as ready-formatted strings with no parsing here, plus an end date, all filled by Gson.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bundle {

    @SerializedName("formattedSmsBalance")
    @Expose
    private String formattedSmsBalance;
    @SerializedName("formattedVoiceBalance")
    @Expose
    private String formattedVoiceBalance;
    @SerializedName("formattedMmsBalance")
    @Expose
    private String formattedMmsBalance;
    /**
     * Boxed Long rather than long, so it is null when the key is missing and must be checked
     * before unboxing.
     */
    @SerializedName("endDate")
    @Expose
    private Long endDate;

    public String getFormattedSmsBalance() {
        return formattedSmsBalance;
    }

    public void setFormattedSmsBalance(String formattedSmsBalance) {
        this.formattedSmsBalance = formattedSmsBalance;
    }

    public String getFormattedVoiceBalance() {
        return formattedVoiceBalance;
    }

    public void setFormattedVoiceBalance(String formattedVoiceBalance) {
        this.formattedVoiceBalance = formattedVoiceBalance;
    }

    public String getFormattedMmsBalance() {
        return formattedMmsBalance;
    }

    public void setFormattedMmsBalance(String formattedMmsBalance) {
        this.formattedMmsBalance = formattedMmsBalance;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

}
