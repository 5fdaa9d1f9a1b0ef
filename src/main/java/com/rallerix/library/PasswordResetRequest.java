/*
 * Describes a password-reset request of type 10 whose only data is the password handed in. That
 * password is exposed through getPrimary rather than written into the payload.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetRequest implements Hooks.Feature {

    private String password = "";

    public PasswordResetRequest(String password) {

        this.password = password;

    }

    @Override
    public Long getTypeId() {
        return 10L;
    }

    @Override
    public String getTypeName() {
        return "Password Reset";
    }

    /**
     * Returns the password exactly as given to the constructor, unencrypted, unlike the change and
     * provisioning requests, which encrypt before writing.
     */
    @Override
    public String getPrimary() {
        return password;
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

    /**
     * Adds nothing to the payload but still returns true.
     */
    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
