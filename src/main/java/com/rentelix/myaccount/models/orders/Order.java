/*
 * One class serves both directions. The caller sets only productCode before Gson writes the order
 * out, and Gson fills id, createdAt, totalAmount and status from a reply. With Gson's defaults,
 * null fields are left out when writing, so a new order carries only productCode. Boxed types let
 * each reply field be null when the server omits it.
 */
package com.rentelix.myaccount.models.orders;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An order for one line. Sent with the product code of the plan bought; read back with its id,
 * creation time (epoch milliseconds), total amount and status.
 */
public class Order implements Serializable {

    private final static long serialVersionUID = -6101870733012843117L;
    @SerializedName("id")
    @Expose
    private Long id;
    /**
     * Kept as the raw millisecond count; any conversion to a date is left to callers.
     */
    @SerializedName("createdAt")
    @Expose
    private Long createdAt;
    @SerializedName("totalAmount")
    @Expose
    private Double totalAmount;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("productCode")
    @Expose
    private String productCode;

    public Long getId() {
        return id;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Double getTotalAmount() {
        return totalAmount;
    }

    public String getStatus() {
        return status;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

}
