/*
 * Packs one connection transaction into an "app" object. It holds the identity (transaction id,
 * title, BSSID, SSID), signal and link figures, traffic over the transaction, start and end times,
 * connection flags, scan data, buyer and seller details, diagnostics and cell id. Every value
 * except the three deltas, the two times and the security string is copied as read from the
 * transaction entry. The captive portal record feeds only the position getters.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports one connection transaction. A state of 0 makes it "Update" (type 2) and any other state
 * "Final" (type 3). Position comes from the captive portal record. Both position and info must be
 * non-null, since the getters and putPayload dereference them.
 */
public class TestResultRequest implements Hooks.Feature {

    private Long transactionId = 0L;
    private String bssid = "";
    private String ssid = "";
    private ConnectionTable.CaptivePortal position = null;
    private ConnectionTable.TransactionEntry info = null;

    public TestResultRequest(Long transactionId, String bssid, String ssid, ConnectionTable.CaptivePortal position, ConnectionTable.TransactionEntry info) {

        this.transactionId = transactionId;
        this.bssid = bssid;
        this.ssid = ssid;
        this.position = position;
        this.info = info;

    }

    @Override
    public Long getTypeId() {
        return this.info.state == 0 ? 2L : 3L;
    }

    @Override
    public String getTypeName() {
        return this.info.state == 0 ? "Update" : "Final";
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
        return this.position.latitude;
    }

    @Override
    public Double getLongitude() {
        return this.position.longitude;
    }

    @Override
    public Long getAccuracy() {
        return this.position.accuracy;
    }

    @Override
    public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException {

        JSONObject cache = new JSONObject();
        cache.put("tid", this.transactionId);
        cache.put("tit", this.info.title);
        cache.put("bid", this.bssid);
        cache.put("sid", this.ssid);

        cache.put("dbm", this.info.dbm);
        cache.put("bdb", this.info.baselineDbm);
        cache.put("chn", this.info.channel);
        cache.put("spd", this.info.speed);

        cache.put("thr", this.info.throughput);
        cache.put("wdb", this.info.wifiDbm);
        cache.put("wen", this.info.wifiEnabled);
        cache.put("mdb", this.info.mobileDbm);
        cache.put("men", this.info.mobileEnabled);

        // Traffic is sent as end minus start for each counter, so bytesStart 1,000 and bytesEnd
        // 5,500 give "byt" 4,500. All three deltas rely on the entry holding both readings.
        cache.put("byt", this.info.bytesEnd - this.info.bytesStart);
        cache.put("btx", this.info.txEnd - this.info.txStart);
        cache.put("brx", this.info.rxEnd - this.info.rxStart);

        // Start and end times are held in milliseconds and sent as whole seconds by integer
        // division, so 12,345,678 becomes 12,345.
        cache.put("sta", this.info.startTime / 1000L);
        cache.put("end", this.info.endTime / 1000L);

        cache.put("dis", this.info.disconnected);
        cache.put("typ", this.info.type);

        cache.put("cap", this.info.captive);
        cache.put("car", this.info.carrier);
        cache.put("vpn", this.info.vpn);

        cache.put("scs", this.info.scanStart);
        cache.put("sce", this.info.scanEnd);
        // Security is lowercased before sending, and a null value becomes an empty string, so the
        // key is always present.
        cache.put("sec", this.info.security != null ? this.info.security.toLowerCase() : "");
        cache.put("rom", this.info.roaming);
        cache.put("pha", this.info.phase);

        // Buyer and seller are nested objects with the same three keys, tag, pay and pid, taken
        // from the matching fields of the entry.
        JSONObject buyer = new JSONObject();
        buyer.put("tag", this.info.buyerTag);
        buyer.put("pay", this.info.buyerPay);
        buyer.put("pid", this.info.buyerId);
        cache.put("buy", buyer);

        JSONObject seller = new JSONObject();
        seller.put("tag", this.info.sellerTag);
        seller.put("pay", this.info.sellerPay);
        seller.put("pid", this.info.sellerId);
        cache.put("sel", seller);

        cache.put("dia", info.diagnostics);
        cache.put("cid", info.cellId);

        payload.put("app", cache);

        return true;
    }

    /**
     * Neither callback uses the response, so nothing is updated locally after sending.
     */
    @Override
    public void onReceive(BxManager bxMgr, String content) {

    }

    @Override
    public void onFailure(BxManager bxMgr, String content) {

    }

}
