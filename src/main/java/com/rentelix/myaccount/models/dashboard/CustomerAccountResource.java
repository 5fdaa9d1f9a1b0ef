/*
 * Pairs one Line with its Account and its link set, as one element of Embedded's
 * customerAccountResources list.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomerAccountResource {

    @SerializedName("line")
    @Expose
    private Line line;
    @SerializedName("account")
    @Expose
    private Account account;
    /**
     * The JSON key is "_links"; Links here resolves to the class in this package, not to the
     * customer one.
     */
    @SerializedName("_links")
    @Expose
    private Links links;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Line getLine() {
        return line;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

}
