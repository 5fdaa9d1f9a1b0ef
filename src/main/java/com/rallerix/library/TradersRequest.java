/*
 * Sends a traders request of type 19 that carries one trader id under "sin". All other getters
 * return constants and both callbacks ignore the response.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class TradersRequest implements Hooks.Feature {

    private Long traderId = 0L;

    public TradersRequest(Long traderId) {
        this.traderId = traderId;
    }

    @Override
    public Long getTypeId() {
        return 19L;
    }

    @Override
    public String getTypeName() {
        return "Traders";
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

        // SignaturesRequest writes its signature id under this same key, so the two payloads look
        // alike and only the type id differs. A null id leaves the key out.
        payload.put("sin", traderId);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
