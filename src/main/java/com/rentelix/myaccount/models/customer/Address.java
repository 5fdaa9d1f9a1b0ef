/*
 * Gson model for a postal address. It is filled from the customer reply or built by hand for a
 * request. address1, city, state and postalCode have no setters, so they are given only through
 * the four-argument constructor or by Gson.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The customer's name and postal address.
 */
public class Address {

    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("address1")
    @Expose
    private String address1;
    @SerializedName("address2")
    @Expose
    private String address2;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("postalCode")
    @Expose
    private String postalCode;

    /**
     * Creates an address with every field null; Gson can also use it when parsing.
     */
    public Address() {
    }

    /**
     * The name fields and address2 stay null here, and Gson's default settings leave null fields
     * out of the JSON.
     */
    public Address(String address1, String city, String state, String postalCode) {
        this.address1 = address1;
        this.city = city;
        this.state = state;
        this.postalCode = postalCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return postalCode;
    }

}
