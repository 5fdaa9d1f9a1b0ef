/*
 * Lists every captive portal recorded as visited as a "wif" array of type 11, each entry holding
 * its BSSID, SSID and position. It keeps no state, and neither callback acts on the response.
 */
package com.rallerix.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitedsRequest implements Hooks.Feature {

    public VisitedsRequest() {


    }

    @Override
    public Long getTypeId() {
        return 11L;
    }

    @Override
    public String getTypeName() {
        return "Visiteds";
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

        JSONArray visited = new JSONArray();

        for (ConnectionTable.CaptivePortal portal : bxMgr.getConnectionTable().getVisited().values()) {

            JSONObject object = new JSONObject();
            object.put("bid", portal.bssid);
            object.put("sid", portal.ssid);
            // Coordinates are sent only when accuracy is positive. An accuracy of 0 or below sends
            // 0 for both, while "acc" still carries the raw value.
            object.put("lat", portal.accuracy > 0 ? portal.latitude : 0);
            object.put("lng", portal.accuracy > 0 ? portal.longitude : 0);
            object.put("acc", portal.accuracy);

            visited.put(object);

        }

        payload.put("wif", visited);

        // Returns false when there are no visited portals, though the empty array has already been
        // put under "wif".
        return visited.length() != 0;

    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
