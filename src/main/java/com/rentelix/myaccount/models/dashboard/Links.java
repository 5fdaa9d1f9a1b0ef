/*
 * Holds the six link entries of one customer account resource, each read by Gson from its
 * annotated JSON key into its own typed object, with null for any key that is missing. It is a
 * separate class from the customer package's Links, despite the shared name.
 */
package com.rentelix.myaccount.models.dashboard;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Links {

    @SerializedName("self")
    @Expose
    private Self self;
    /**
     * The "line" key maps to Line_, a type distinct from this package's Line model, so the two are
     * not interchangeable.
     */
    @SerializedName("line")
    @Expose
    private Line_ line;
    @SerializedName("makePrimary")
    @Expose
    private MakePrimary makePrimary;
    @SerializedName("removeAccount")
    @Expose
    private RemoveAccount removeAccount;
    @SerializedName("recurringPayments")
    @Expose
    private RecurringPayments recurringPayments;
    @SerializedName("accounts")
    @Expose
    private Accounts accounts;

    public Accounts getAccounts() {
        return accounts;
    }

    public void setAccounts(Accounts accounts) {
        this.accounts = accounts;
    }

    public Self getSelf() {
        return self;
    }

    public void setSelf(Self self) {
        this.self = self;
    }

    public RemoveAccount getRemoveAccount() {
        return removeAccount;
    }

    public void setRemoveAccount(RemoveAccount removeAccount) {
        this.removeAccount = removeAccount;
    }

    public Line_ getLine() {
        return line;
    }

    public void setLine(Line_ line) {
        this.line = line;
    }

    public MakePrimary getMakePrimary() {
        return makePrimary;
    }

    public void setMakePrimary(MakePrimary makePrimary) {
        this.makePrimary = makePrimary;
    }

    public RecurringPayments getRecurringPayments() {
        return recurringPayments;
    }

    public void setRecurringPayments(RecurringPayments recurringPayments) {
        this.recurringPayments = recurringPayments;
    }
}
