/*
 * Holds nine link entries, each read by Gson into its own typed object from the JSON key named in
 * its annotation, with plain getters and setters and no other logic. Any key missing from the JSON
 * leaves its field null, so every getter can return null. This class shares its simple name with
 * the Links class in the dashboard package; which one a file gets depends on its package and
 * imports.
 */
package com.rentelix.myaccount.models.customer;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Links {

    @SerializedName("self")
    @Expose
    private Self self;
    @SerializedName("phones")
    @Expose
    private Phones phones;
    @SerializedName("recoverUsername")
    @Expose
    private RecoverUsername recoverUsername;
    @SerializedName("unsubscribe")
    @Expose
    private Unsubscribe unsubscribe;
    @SerializedName("changePassword")
    @Expose
    private ChangePassword changePassword;
    @SerializedName("sendVerificationEmail")
    @Expose
    private SendVerificationEmail sendVerificationEmail;
    /**
     * Gson matches this field by the annotation string exactly as written, not by the field name,
     * so editing that string changes which response key fills it.
     */
    @SerializedName("sendPaswordResetEmail")
    @Expose
    private SendPasswordResetEmail sendPasswordResetEmail;
    @SerializedName("verify")
    @Expose
    private Verify verify;
    @SerializedName("resetPassword")
    @Expose
    private ResetPassword resetPassword;

    public Self getSelf() {
        return self;
    }

    public void setSelf(Self self) {
        this.self = self;
    }

    public Phones getPhones() {
        return phones;
    }

    public void setPhones(Phones phones) {
        this.phones = phones;
    }

    public RecoverUsername getRecoverUsername() {
        return recoverUsername;
    }

    public void setRecoverUsername(RecoverUsername recoverUsername) {
        this.recoverUsername = recoverUsername;
    }

    public Unsubscribe getUnsubscribe() {
        return unsubscribe;
    }

    public void setUnsubscribe(Unsubscribe unsubscribe) {
        this.unsubscribe = unsubscribe;
    }

    public ChangePassword getChangePassword() {
        return changePassword;
    }

    public void setChangePassword(ChangePassword changePassword) {
        this.changePassword = changePassword;
    }

    public SendVerificationEmail getSendVerificationEmail() {
        return sendVerificationEmail;
    }

    public void setSendVerificationEmail(SendVerificationEmail sendVerificationEmail) {
        this.sendVerificationEmail = sendVerificationEmail;
    }

    public SendPasswordResetEmail getSendPasswordResetEmail() {
        return sendPasswordResetEmail;
    }

    public void setSendPasswordResetEmail(SendPasswordResetEmail sendPasswordResetEmail) {
        this.sendPasswordResetEmail = sendPasswordResetEmail;
    }

    public Verify getVerify() {
        return verify;
    }

    public void setVerify(Verify verify) {
        this.verify = verify;
    }

    public ResetPassword getResetPassword() {
        return resetPassword;
    }

    public void setResetPassword(ResetPassword resetPassword) {
        this.resetPassword = resetPassword;
    }

}
