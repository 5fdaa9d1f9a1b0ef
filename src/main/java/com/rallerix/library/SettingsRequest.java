/*
 * Sends a settings request of type 36 whose payload carries a single flag, passed in at
 * construction, under "ini". All other getters return constants and neither callback acts on the
 * response.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequest implements Hooks.Feature {

    /**
     * A boxed Boolean: a null passed to the constructor replaces the false default, and org.json's
     * put would then drop "ini" from the payload.
     */
    private Boolean initialized = false;

    public SettingsRequest(Boolean initialized) {
        this.initialized = initialized;
    }

    @Override
    public Long getTypeId() {
        return 36L;
    }

    @Override
    public String getTypeName() {
        return "Settings";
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

        payload.put("ini", initialized);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
