/*
 * Uploads every cached throughput measurement as a "spes" array of type 16, then deletes exactly
 * the rows it sent once a response arrives. The ids gathered in putPayload are the state linking
 * the two calls, so onReceive must follow putPayload on the same instance.
 */
package com.rallerix.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedsRequest implements Hooks.Feature {

    private ArrayList<Long> sentIds = new ArrayList<Long>();

    public SpeedsRequest() {


    }

    @Override
    public Long getTypeId() {
        return 16L;
    }

    @Override
    public String getTypeName() {
        return "Speeds";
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

        JSONArray cache = new JSONArray();

        // Each row's id is recorded before its JSON is built. Timestamps are stored in
        // milliseconds and divided down to whole seconds, so 90,500 becomes 90.
        for (SpeedTable.SpeedCache speedCache : bxMgr.getSpeedTable().getAll()) {

            this.sentIds.add(speedCache.id);

            JSONObject object = new JSONObject();
            object.put("zul", speedCache.timestamp / 1000L);
            object.put("cid", speedCache.cellId);
            object.put("bid", speedCache.bssid);
            object.put("sid", speedCache.ssid);
            object.put("mdb", speedCache.mobileDbm);
            object.put("wdb", speedCache.wifiDbm);
            object.put("thr", speedCache.throughput);
            object.put("lat", speedCache.latitude);
            object.put("lng", speedCache.longitude);
            object.put("acc", speedCache.accuracy);
            cache.put(object);

        }

        payload.put("spes", cache);

        // Returns false when getAll gave no rows, though the empty array is still put under
        // "spes".
        return cache.length() == 0 ? false : true;

    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

        // onFailure does nothing, so rows sent in a failed request stay in the table.
        if (this.sentIds.size() > 0) bxMgr.getSpeedTable().delete(this.sentIds);

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
