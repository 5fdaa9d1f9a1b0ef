/*
 * Sends a signatures request of type 39 that carries one id under the "sin" key. Everything else
 * is constant and the callbacks ignore the response.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class SignaturesRequest implements Hooks.Feature {

    private Long signatureId = 0L;

    public SignaturesRequest(Long signatureId) {
        this.signatureId = signatureId;
    }

    @Override
    public Long getTypeId() {
        return 39L;
    }

    @Override
    public String getTypeName() {
        return "Signatures";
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

        // TradersRequest uses the same "sin" key, so the two payloads differ only by the type id
        // each reports, 39 here and 19 there. A null id makes org.json drop the key.
        payload.put("sin", signatureId);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
