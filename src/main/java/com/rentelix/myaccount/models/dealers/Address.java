/*
 * Gson fills four strings from the "company", "address1", "city" and "state" keys of a dealer's
 * address object. Any key the server leaves out stays null, and since there are no setters,
 * deserialization alone sets them.
 */
package com.rentelix.myaccount.models.dealers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A dealer's company name and street address.
 */
public class Address {

    @SerializedName("company")
    @Expose
    private String company;
    @SerializedName("address1")
    @Expose
    private String address1;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;

    public String getCompany() {
        return company;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

}
