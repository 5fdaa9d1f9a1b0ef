/*
 * Builds a password-change request of type 7 that adds the old and new passwords, each run through
 * BxCrypto.encrypt, under a nested "pas" object in the payload. Position and text getters return
 * zero or empty values, and the receive and failure callbacks do nothing.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordChangeRequest implements Hooks.Feature {

    private String oldPassword = "";
    private String newPassword = "";

    public PasswordChangeRequest(String oldPassword, String newPassword) {

        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

    }

    @Override
    public Long getTypeId() {
        return 7L;
    }

    @Override
    public String getTypeName() {
        return "Password Change";
    }

    @Override
    public String getPrimary() {
        return "";
    }

    @Override
    public String getSecondary() {
        return "";
    }

    @Override
    public String getTertiary() {
        return "";
    }

    @Override
    public String getQuaternary() {
        return "";
    }

    @Override
    public Double getLatitude() {
        return 0.0;
    }

    @Override
    public Double getLongitude() {
        return 0.0;
    }

    @Override
    public Long getAccuracy() {
        return 0L;
    }

    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        JSONObject passwords = new JSONObject();

        // If encrypting the old password throws, the error is logged and "xold" is left out. The
        // new password is still attempted and "pas" is still added, so putPayload returns true
        // even when the object is empty.
        try {
            passwords.put("xold", BxCrypto.encrypt(oldPassword));
        }
        catch (Exception e) {
            Log2.error(e);
        }

        try {
            passwords.put("xnew", BxCrypto.encrypt(newPassword));
        }
        catch (Exception e) {
            Log2.error(e);
        }

        payload.put("pas", passwords);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {


    }

}
