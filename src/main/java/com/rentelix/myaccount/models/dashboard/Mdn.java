/*
 * Holds a phone-number record read from JSON by Gson, keeping the whole number, its npa, nxx and
 * station parts and a ready-made display string as separate nullable strings.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Mdn {

    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("npa")
    @Expose
    private String npa;
    @SerializedName("nxx")
    @Expose
    private String nxx;
    @SerializedName("station")
    @Expose
    private String station;
    /**
     * Nothing links this string to the other fields: setting number, npa, nxx or station leaves it
     * unchanged, so callers that edit the parts must set it as well.
     */
    @SerializedName("formattedString")
    @Expose
    private String formattedString;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNpa() {
        return npa;
    }

    public void setNpa(String npa) {
        this.npa = npa;
    }

    public String getNxx() {
        return nxx;
    }

    public void setNxx(String nxx) {
        this.nxx = nxx;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getFormattedString() {
        return formattedString;
    }

    public void setFormattedString(String formattedString) {
        this.formattedString = formattedString;
    }

}
