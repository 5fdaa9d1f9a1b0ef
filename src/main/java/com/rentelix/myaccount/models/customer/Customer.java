/*
 * Wrapper that Gson fills from the reply; getCustomer returns null when the customer key is
 * missing.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the customer call; the customer's details sit under the JSON key "customer".
 */
public class Customer {

    @SerializedName("customer")
    @Expose
    private Customer_ customer;

    public Customer_ getCustomer() {
        return customer;
    }

}
