/*
 * Builds an account-provisioning request of type 6 that writes a "pro" object. It holds the name,
 * email and username as given, plus the password encrypted with BxCrypto. Position getters return
 * zeros, text getters return empty strings, and the callbacks do nothing.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningRequest implements Hooks.Feature {

    private String name = "";
    private String email = "";
    private String username = "";
    private String password = "";

    public ProvisioningRequest(String name, String email, String username, String password) {

        this.name = name;
        this.email = email;
        this.username = username;
        this.password = password;

    }

    @Override
    public Long getTypeId() {
        return 6L;
    }

    @Override
    public String getTypeName() {
        return "Provisioning";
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
        return 0.00;
    }

    @Override
    public Double getLongitude() {
        return 0.00;
    }

    @Override
    public Long getAccuracy() {
        return 0L;
    }

    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        JSONObject profile = new JSONObject();

        // Values are put unchanged; org.json's put with a null value removes the key, so a null
        // name, email or username yields no entry.
        profile.put("nam", name);
        profile.put("ema", email);
        profile.put("usr", username);

        // When encryption throws, the error is logged and "xpwd" is omitted, yet "pro" is still
        // added with the other three fields and the method reports true.
        try {
            profile.put("xpwd", BxCrypto.encrypt(password));
        }
        catch (Exception e) {
            Log2.error(e);
        }

        payload.put("pro", profile);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
