/*
 * Builds a preapproval request of type 14 from a position, a search range, a history window and a
 * known-networks list. putPayload writes a segment object holding the current count, the range, a
 * list of known networks and, when the device has a position, every current Wi-Fi scan stamped
 * with that position. The known networks come from the constructor or, when that was null, from
 * in-range profiles that have a server id and were seen after the history cutoff.
 */
package com.rallerix.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreapprovalRequest implements Hooks.Feature {

    private Double latitude = 0.00;
    private Double longitude = 0.00;
    private Long accuracy = 0L;
    private Integer range = 0;
    /**
     * Holds a day count until putPayload runs, after which it holds the cutoff in seconds derived
     * from it.
     */
    private Long historyDays = 0L;
    private Integer currentCount = 0;
    /**
     * Null means putPayload builds the list itself and stores it here, so a later call reuses that
     * built list.
     */
    private JSONArray knownNetworks = null;

    public PreapprovalRequest(Double latitude, Double longitude, Long accuracy, Integer range, Long historyDays, Integer currentCount, JSONArray knownNetworks) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.range = range;
        this.historyDays = historyDays;
        this.currentCount = currentCount;
        this.knownNetworks = knownNetworks;

    }

    @Override
    public Long getTypeId() {
        return 14L;
    }

    @Override
    public String getTypeName() {
        return "Preapproval";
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
        return this.latitude;
    }

    @Override
    public Double getLongitude() {
        return this.longitude;
    }

    @Override
    public Long getAccuracy() {
        return this.accuracy;
    }

    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        JSONObject segment = new JSONObject();
        segment.put("cur", this.currentCount);
        segment.put("siz", 200);
        payload.put("seg", segment);

        payload.put("ran", this.range);

        try {

            // turns the day count into a cutoff time in seconds
            this.historyDays = Clock.currentTime() / 1000L - this.historyDays * 24 * 3600;

            // A known-networks array from the constructor is sent as is. Only when it is null is one
            // built from in-range profiles and kept on the field.
            if (this.knownNetworks == null) {

                this.knownNetworks = new JSONArray();

                // Profiles with server id 0 are skipped, as are those whose lastSeen is at or
                // before the cutoff. With 7 days and a clock of 1,000,000 s the cutoff is
                // 1,000,000 − 604,800 = 395,200, so lastSeen 395,200 is dropped and 395,201 is
                // kept.
                for (ApprovalStates.ApprovalState item : bxMgr.getProfiles().getInRange(this.latitude, this.longitude, this.range).values()) {
                    if (item.serverId == 0L) continue;
                    if (item.lastSeen <= this.historyDays) continue;
                    JSONObject object = new JSONObject();
                    object.put("oid", item.serverId);
                    object.put("zul", item.timestamp);
                    this.knownNetworks.put(object);
                }

            }

            payload.put("cur", this.knownNetworks);

        }
        catch (Exception e) {

        }

        // Any exception while building the known networks is discarded above, which leaves "cur"
        // out. The Wi-Fi part below still runs and the method still returns true.
        Double mobileLatitude = bxMgr.getLocation().getLatitude();
        Double mobileLongitude = bxMgr.getLocation().getLongitude();
        Long mobileAccuracy = bxMgr.getLocation().getAccuracy();
        Long mobileTimeStamp = Clock.currentTime() / 1000L;

        // Scans are attached only when the device position is not exactly 0,0. Each scan gets the
        // same device position, accuracy and timestamp in seconds, and "cfg" tells whether a
        // configured network matches its BSSID and SSID.
        if (mobileLatitude != 0.00 || mobileLongitude != 0.00) {
            JSONArray array = new JSONArray();
            ArrayList<ScanResultStore.WifiConfig> configs = bxMgr.getWifi().getConfiguredNetworks();
            for (ScanResultStore.WifiScan scan : bxMgr.getWifi().getScanResults()) {
                JSONObject object = new JSONObject();
                object.put("bid", scan.bssid);
                object.put("sid", scan.ssid);
                object.put("dbm", scan.level);
                object.put("sec", scan.security);
                object.put("chn", scan.channel);
                object.put("cfg", bxMgr.getWifi().findConfiguration(scan.bssid, scan.ssid, configs) != null);
                object.put("lat", mobileLatitude);
                object.put("lng", mobileLongitude);
                object.put("acc", mobileAccuracy);
                object.put("zul", mobileTimeStamp);
                array.put(object);
            }
            payload.put("wif", array);
        }

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }
}
