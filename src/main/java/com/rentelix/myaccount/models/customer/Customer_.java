/*
 * Gson model used in both directions: the no-argument constructor serves parsing, and the
 * five-argument one builds a request body. The username has no setter and is not in that
 * constructor. Under Gson's default null handling, a request built here therefore carries no
 * username key.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The customer's details, read from the customer call and sent back on create and update. The
 * password is only sent, never read back.
 */
public class Customer_ {

    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("address")
    @Expose
    private Address address;
    @SerializedName("contactNumber")
    @Expose
    private String contactNumber;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * A boxed Boolean, so it can be null and is then left out of the JSON rather than sent as
     * false.
     */
    @SerializedName("wantsCommunication")
    @Expose
    private Boolean wantsCommunication;

    public Customer_() {
    }

    public Customer_(String password, Address address, String contactNumber, String email, Boolean wantsCommunication) {
        this.password = password;
        this.address = address;
        this.contactNumber = contactNumber;
        this.email = email;
        this.wantsCommunication = wantsCommunication;
    }

    public String getUsername() {
        return username;
    }

    public Address getAddress() {
        return address;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getEmail() {
        return email;
    }

}
