/*
 * Wraps the customerAccountResources array; each entry pairs a line with its account and links.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Embedded {

    /**
     * Starts as null, so when the key is absent the getter returns null rather than an empty list.
     */
    @SerializedName("customerAccountResources")
    @Expose
    private List<CustomerAccountResource> customerAccountResources = null;

    public List<CustomerAccountResource> getCustomerAccountResources() {
        return customerAccountResources;
    }

    public void setCustomerAccountResources(List<CustomerAccountResource> customerAccountResources) {
        this.customerAccountResources = customerAccountResources;
    }

}
