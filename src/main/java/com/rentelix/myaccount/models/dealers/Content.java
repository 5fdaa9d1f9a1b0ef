/*
 * Pairs a dealer's phone number with its nested Address. Gson builds both from "phoneNumber" and
 * "address", and each is null when its key is absent.
 */
package com.rentelix.myaccount.models.dealers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One dealer of the dealer search.
 */
public class Content {

    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("address")
    @Expose
    private Address address;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Address getAddress() {
        return address;
    }

}
