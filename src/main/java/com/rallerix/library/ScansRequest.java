/*
 * Uploads stored Wi-Fi and cell scan records, at most maxItems of each, and after a response
 * removes what was sent from both the database tables and the in-memory lists. putPayload walks
 * each list from the front and records the id of every record it sends. onReceive deletes those
 * ids, then drops the same number of records from the head of each list. The lists passed in are
 * changed in place, and onReceive must follow putPayload on the same instance.
 */
package com.rallerix.library;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScansRequest implements Hooks.Feature {

    /**
     * The cap applies to each list on its own, so one payload holds up to 20 Wi-Fi and 20 cell
     * records.
     */
    private Integer maxItems = 20;
    private ArrayList<WifiScanTable.WifiRecord> wifiScans = null;
    private ArrayList<CellScanTable.CellRecord> cellScans = null;
    private ArrayList<Long> sentWifiIds = new ArrayList<Long>();
    private ArrayList<Long> sentCellIds = new ArrayList<Long>();

    public ScansRequest(ArrayList<WifiScanTable.WifiRecord> wifiScans, ArrayList<CellScanTable.CellRecord> cellScans) {

        this.wifiScans = wifiScans;
        this.cellScans = cellScans;

    }

    @Override
    public Long getTypeId() {
        return 9L;
    }

    @Override
    public String getTypeName() {
        return "Scans";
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

        JSONArray wifiItems = new JSONArray();
        ArrayList<ScanResultStore.WifiConfig> configs = bxMgr.getWifi().getConfiguredNetworks();

        for (WifiScanTable.WifiRecord record : this.wifiScans) {

            JSONObject item = new JSONObject();
            // BSSID and SSID are decoded through the database for the payload, while the
            // configured-network lookup below gets the stored values unchanged.
            item.put("bid", BxManager.getInstance().getDatabase().decode(record.bssid));
            item.put("sid", BxManager.getInstance().getDatabase().decode(record.ssid));
            item.put("dbm", record.level);
            item.put("sec", record.security);
            item.put("chn", record.channel);
            item.put("cfg", bxMgr.getWifi().findConfiguration(record.bssid, record.ssid, configs) != null);
            item.put("lat", record.accuracy > 0 ? record.latitude : 0);
            item.put("lng", record.accuracy > 0 ? record.longitude : 0);
            item.put("acc", record.accuracy);
            item.put("cid", record.cellId);
            item.put("zul", record.timestamp);

            wifiItems.put(item);
            this.sentWifiIds.add(record.id);

            // The size check comes after the add, so exactly 20 records are sent when more exist:
            // with 35 stored, the first 20 go out and 15 stay.
            if (this.sentWifiIds.size() >= this.maxItems) break;

        }

        payload.put("wif", wifiItems);

        JSONArray cellItems = new JSONArray();

        for (CellScanTable.CellRecord record : this.cellScans) {

            JSONObject item = new JSONObject();
            item.put("cid", record.cellId);
            item.put("net", record.network);
            item.put("typ", record.type);
            item.put("con", record.connected);
            item.put("dbm", record.level);
            item.put("lat", record.accuracy > 0 ? record.latitude : 0);
            item.put("lng", record.accuracy > 0 ? record.longitude : 0);
            item.put("acc", record.accuracy);
            item.put("zul", record.timestamp);

            cellItems.put(item);
            this.sentCellIds.add(record.id);

            if (this.sentCellIds.size() >= this.maxItems) break;

        }

        payload.put("cel", cellItems);

        return true;
    }

    @Override
    public void onReceive(BxManager bxMgr, String content) {

        // Removing from the head works because the sent records are the first ones of each list,
        // in order. After deleting 20 ids, the loop empties sentWifiIds and trims the first 20
        // records, leaving 15 for the next payload.
        if (this.sentWifiIds.size() > 0) bxMgr.getWifiScanTable().delete(this.sentWifiIds);

        while (this.sentWifiIds.size() > 0) {

            this.sentWifiIds.remove(0);
            this.wifiScans.remove(0);

        }

        if (this.sentCellIds.size() > 0) bxMgr.getCellScanTable().delete(this.sentCellIds);

        while (this.sentCellIds.size() > 0) {

            this.sentCellIds.remove(0);
            this.cellScans.remove(0);

        }

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
