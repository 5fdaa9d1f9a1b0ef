/*
 * Holds a single outcome string, with a plain getter and setter.
 */
package com.rentelix.myaccount.models;

public class VerifyPhoneResponse {
    String outcome;

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }
}
