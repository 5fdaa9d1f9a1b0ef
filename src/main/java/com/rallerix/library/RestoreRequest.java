/*
 * Describes a restore request of type 33 that holds no state and carries no data. Every getter
 * returns a constant, putPayload neither reads nor changes the payload and returns true, and both
 * callbacks ignore the response content.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreRequest implements Hooks.Feature {

    @Override
    public Long getTypeId() {
        return 33L;
    }

    @Override
    public String getTypeName() {
        return "Restore";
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
        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
