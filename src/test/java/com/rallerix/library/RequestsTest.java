/*
 * Robolectric tests that build each request class the library sends and pass it through Server
 * (mLink) to the SdkServer that SdkTestSupport runs, then check the replies and what the server
 * stored through its stored and result queries. Each test's token is built from its method name,
 * so records on the one shared server do not mix between tests. startLibrary points the library at
 * the server and starts it, and stopLibrary stops the service and releases the manager. A null
 * reply from send marks a refused request. Several tests first try without a token (a BxLibrary
 * built with "") and check that nothing changed, then repeat with the token. joinApproved is
 * shared with ReceiverTest to set up an approved, managed connection.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.google.gson.JsonObject;
import com.rallerix.server.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

/** Each request type of the library, sent through its own classes to the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private static final String PHONE = "+15550100";

    @Rule
    public TestName mName = new TestName();

    private SdkServer mServer;
    private String mToken;
    private BxManager mManager;
    private Server mLink;

    @Before
    public void startLibrary() {
        mServer = SdkTestSupport.server();
        mToken = "requests-" + mName.getMethodName();
        SdkTestSupport.startLibrary(mToken);
        mManager = BxManager.getInstance();
        // Every request in these tests is sent through this Server instance.
        mLink = mManager.getServer();
    }

    @After
    public void stopLibrary() {
        SdkTestSupport.stopLibrary();
    }

    @Test
    public void settingsFromTheServerOverrideTheDefaults() {
        Settings settings = mManager.getSettings();
        // An empty URL leaves refresh with no server to reach.
        mManager.getPersists().putString(PersistentStore.URL, "");
        mManager.getPersists().beginBatch();
        settings.refresh();
        assertFalse(settings.isValid());
        // Without a server reply the setting keeps its built-in default, and isValid stays false.
        assertEquals(21600000L, (long) settings.getLong(53));

        mServer.setSetting(53, 5400000L);
        mManager.getPersists().putString(PersistentStore.URL, mServer.getUrl());
        // As in SdkTestSupport.startLibrary, beginBatch is called after the URL is written and
        // before the refresh reads it.
        mManager.getPersists().beginBatch();
        settings.refresh();
        assertTrue(settings.isValid());
        // The server's value now replaces the default.
        assertEquals(5400000L, (long) settings.getLong(53));
    }

    @Test
    public void restoreBringsBackTheServersSettings() {
        Settings settings = mManager.getSettings();
        mServer.setSetting(98, true);
        settings.refresh();
        // A local value is set, and the refresh after it does not undo it.
        settings.setBoolean(98, false);
        settings.refresh();
        assertFalse(settings.isEnabled(98));

        // A library with an empty token cannot restore: send returns null and the local false
        // stays.
        new BxLibrary(RuntimeEnvironment.getApplication(), "", false);
        assertNull(mLink.send(new RestoreRequest()));
        assertFalse(settings.isEnabled(98));

        new BxLibrary(RuntimeEnvironment.getApplication(), mToken, false);
        assertNotNull(mLink.send(new RestoreRequest()));
        // With the token, restore brings back the server's true.
        assertTrue(settings.isEnabled(98));
    }

    @Test
    public void provisioningSendsThePasswordUnderTheServersKey() throws Exception {
        ProvisioningRequest request = new ProvisioningRequest("Ann", "ann@example.com", mToken, "secret1");
        // Refused at first: the client has no server key until a settings refresh hands one out.
        assertNull(mLink.send(request));

        mManager.getSettings().refresh();
        String reply = mLink.send(request);
        // The reply's "usr" is the token the account was provisioned with.
        assertEquals(mToken, new JSONObject(reply).getString("usr"));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        provision("old-pass");
        // The wrong old password is refused. The right one is accepted, after which "old-pass" no
        // longer works and "new-pass" does.
        assertNull(mLink.send(new PasswordChangeRequest("wrong", "new-pass")));
        assertNotNull(mLink.send(new PasswordChangeRequest("old-pass", "new-pass")));
        assertNull(mLink.send(new PasswordChangeRequest("old-pass", "other")));
        assertNotNull(mLink.send(new PasswordChangeRequest("new-pass", "other")));
    }

    @Test
    public void passwordResetSetsTheGivenPassword() {
        provision("old-pass");
        // An empty password is refused. The reset password then works as the old password of a
        // change.
        assertNull(mLink.send(new PasswordResetRequest("")));
        assertNotNull(mLink.send(new PasswordResetRequest("reset-pass")));
        assertNotNull(mLink.send(new PasswordChangeRequest("reset-pass", "other")));
    }

    @Test
    public void scansUploadDeletesTheRowsSent() {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Each result gets an index-based BSSID (index 20 gives :14) and an RSSI from -50 down
            // to -70.
            results.add(ShadowScanResult.newInstance("Net" + i, String.format("02:00:00:00:00:%02x", i), "[WPA2-PSK-CCMP]", -50 - i, 2437));
        }
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        // One record call stores all 21 results as rows.
        mManager.getWifi().record(Clock.currentTime());
        assertEquals(21, mManager.getWifiScanTable().getAll().size());

        new BxLibrary(RuntimeEnvironment.getApplication(), "", false);
        mLink.postScans();
        // Without a token the upload does not happen and no rows are deleted.
        assertEquals(21, mManager.getWifiScanTable().getAll().size());

        new BxLibrary(RuntimeEnvironment.getApplication(), mToken, false);
        mLink.postScans();
        // With the token, every row sent is deleted.
        assertEquals(0, mManager.getWifiScanTable().getAll().size());
        List<JsonObject> stored = mServer.stored(mToken, 9, "wif");
        assertEquals(21, stored.size());
        // The server keeps the rows in order, so the 21st entry is Net20.
        assertEquals("Net20", stored.get(20).get("sid").getAsString());
    }

    @Test
    public void visitedPortalsAreReported() {
        Captive.Results visited = mManager.getCaptive().getResults();
        // With no visited portal recorded, post stores nothing.
        visited.post();
        assertEquals(0, mServer.stored(mToken, 11, "wif").size());

        ConnectionTable.CaptivePortal portal = new ConnectionTable.CaptivePortal();
        portal.bssid = "02:00:00:00:01:01";
        portal.ssid = "Hotel Guest";
        mManager.getConnectionTable().addVisited(portal);
        visited.post();
        List<JsonObject> stored = mServer.stored(mToken, 11, "wif");
        assertEquals(1, stored.size());
        // The one recorded portal is stored with its SSID as "sid".
        assertEquals("Hotel Guest", stored.get(0).get("sid").getAsString());
    }

    @Test
    public void preapprovalStoresTheApprovedNetworksNearby() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6065);
        here.setLongitude(-122.3325);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // The location is simulated before preapproval runs, so its request has a position to use.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Preapproval preapproval = mManager.getPreapproval();

        preapproval.schedule(Clock.currentTime() + 3600000L, true);
        preapproval.update();
        // Scheduled an hour ahead, update sends nothing and getLastRequest stays 0.
        assertEquals(0L, (long) preapproval.getLastRequest());

        preapproval.schedule(Clock.currentTime(), true);
        preapproval.update();
        // The request finishes off the test thread, so the table is polled for up to 10 s until
        // both rows are present.
        long end = System.currentTimeMillis() + 10000;
        while (mManager.getPreapprovalTable().getAll().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> ids = new ArrayList<>();
        for (PreapprovalTable.Preapproval profile : mManager.getPreapprovalTable().getAll()) {
            assertEquals(ApprovalStates.APPROVED, (int) profile.status);
            ids.add(profile.bssid);
        }
        ids.sort(null);
        // The two approved BSSIDs are the ones SdkServer lists for this position, sorted so the
        // check does not depend on their order.
        assertEquals("[02:1a:11:00:00:01, 02:1a:11:00:00:02]", ids.toString());
    }

    @Test
    public void speedsUploadDeletesWhatItSent() {
        mManager.getServer().uploadRecords();
        // With no speed records, the upload stores nothing.
        assertEquals(0, mServer.stored(mToken, 16, "spes").size());

        ArrayList<SpeedTable.SpeedCache> batch = new ArrayList<>();
        for (long throughput : new long[] {800000L, 1600000L}) {
            SpeedTable.SpeedCache record = mManager.getSpeedTable().newRecord();
            record.timestamp = Clock.currentTime();
            record.throughput = throughput;
            batch.add(record);
        }
        mManager.getSpeedTable().addRecords(batch);
        // The flush uploads the two records and deletes them.
        mManager.getQuality().flushSpeedRecords();
        assertEquals(0, mManager.getSpeedTable().getAll().size());
        List<JsonObject> stored = mServer.stored(mToken, 16, "spes");
        assertEquals(2, stored.size());
        // Order is kept: the second stored entry is the 1600000 record.
        assertEquals(1600000L, stored.get(1).get("thr").getAsLong());
    }

    @Test
    public void tradersAndSignaturesEchoTheStoredItem() throws Exception {
        assertEquals("harbour", new JSONObject(mLink.send(new TradersRequest(501L))).getJSONObject("trd").getString("tag"));
        // An unknown trader id gets a null reply, and so does a null signature id below.
        assertNull(mLink.send(new TradersRequest(999L)));

        assertEquals(801L, new JSONObject(mLink.send(new SignaturesRequest(801L))).getJSONObject("sig").getLong("sin"));
        assertNull(mLink.send(new SignaturesRequest(null)));
    }

    @Test
    public void smsCodeIsSetWhenIssued() throws Exception {
        // An empty code asks the server to issue one, and the issued code is saved in the
        // "SmsCode" preference.
        String issued = new JSONObject(mLink.send(new SmsCodeRequest(PHONE, ""))).getString("sms");
        assertEquals(issued, mManager.getPersists().getString("SmsCode", ""));

        // A wrong code gets mid 1002 and the issued code gets mid 1001; neither changes the saved
        // code.
        assertEquals(1002, new JSONObject(mLink.send(new SmsCodeRequest(PHONE, "1"))).getInt("mid"));
        assertEquals(1001, new JSONObject(mLink.send(new SmsCodeRequest(PHONE, issued))).getInt("mid"));
        assertEquals(issued, mManager.getPersists().getString("SmsCode", ""));
        // An empty phone number is refused.
        assertNull(mLink.send(new SmsCodeRequest("", "")));
    }

    @Test
    public void testResultsReportEndedConnections() {
        joinApproved(9101L, "Cafe Ended", "02:00:00:00:02:01");
        // The first connection ends with reason 7, which the result below reports as "dis".
        mManager.getApproval().disconnect(18010, 7L); // the server's disconnect command
        joinApproved(9102L, "Cafe Open", "02:00:00:00:02:00");
        // postFinal reports only the ended connection; the open one has no result yet.
        mManager.getTransactions().postFinal();
        List<ConnectionTable.TransactionEntry> entries = mManager.getConnectionTable().getTransactions();
        // Transactions are listed in join order: index 0 is the ended connection and index 1 the
        // open one.
        ConnectionTable.TransactionEntry open = entries.get(1);
        assertNull(mServer.result(mToken, open.id));
        JsonObject ended = mServer.result(mToken, entries.get(0).id);
        assertEquals(3, ended.get("typ").getAsInt());
        assertEquals("Cafe Ended", ended.get("sid").getAsString());
        assertEquals(7, ended.get("dis").getAsInt());

        assertNotNull(mLink.send(new TestResultRequest(open.id, open.bssid, open.ssid, new ConnectionTable.CaptivePortal(), open)));
        // Sending the open connection's result explicitly stores it with typ 2, where the ended
        // connection got 3.
        assertEquals(2, mServer.result(mToken, open.id).get("typ").getAsInt());
    }

    /** An ended connection reports the speed its quality test measured. */
    @Test
    public void endedConnectionReportsItsMeasuredSpeed() throws Exception {
        MeasurementTest network = new MeasurementTest(); // its network: speed-test file, captive probe, ping host
        network.setUp();
        try {
            joinApproved(9103L, "Cafe Tested", "02:00:00:00:02:02");
            BxApproval approval = BxManager.getInstance().getApproval();
            // The captive and quality steps are repeated until the connection reaches CONNECTED,
            // for up to 20 s.
            MeasurementTest.await(() -> {
                approval.processCaptive();
                approval.processQuality();
                return approval.getConnectedState() == BxApproval.ConnectedState.CONNECTED;
            }, 20000);
            MeasurementTest.wifi("", "", false);
            // The Wi-Fi is dropped and approval is told, which ends the connection so postFinal
            // can report it.
            approval.onStateChanged();
            BxManager.getInstance().getTransactions().postFinal();
            long id = BxManager.getInstance().getConnectionTable().getTransactions().get(0).id;
            // The result is read under "measure-token" rather than mToken, matching the library
            // that MeasurementTest.setUp runs.
            JsonObject ended = mServer.result("measure-token", id);
            assertTrue(ended.get("spd").getAsLong() > 75000);
            // The throughput must be above 600000, eight times the speed bound.
            assertTrue(ended.get("thr").getAsLong() > 8 * 75000);
        } finally {
            network.tearDown();
        }
    }

    /** An account provisioned from this client with the password (after a reply handed out the key). */
    private void provision(String password) {
        // The refresh comes first so the client holds the server's key; without it provisioning is
        // refused.
        mManager.getSettings().refresh();
        assertNotNull(mLink.send(new ProvisioningRequest("Ann", "ann@example.com", mToken, password)));
    }

    /**
     * The device, at an approved network the server listed (stored as Preapproval keeps it), joins
     * it; the library's approval step starts the record of the connection.
     */
    static void joinApproved(long serverId, String ssid, String bssid) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5074);
        here.setLongitude(-0.1278);
        here.setTime(System.currentTimeMillis());
        // The simulated position is also stored on the profile below, so the approved network lies
        // where the device is.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        PreapprovalTable.Preapproval profile = new PreapprovalTable.Preapproval();
        profile.serverId = serverId;
        profile.ssid = ssid;
        profile.bssid = bssid;
        profile.status = ApprovalStates.APPROVED;
        profile.latitude = here.getLatitude();
        profile.longitude = here.getLongitude();
        BxManager.getInstance().getPreapprovalTable().save(profile);
        // The device is then shown as connected to the same SSID and BSSID.
        MeasurementTest.wifi(ssid, bssid, true);
        BxApproval approval = BxManager.getInstance().getApproval();
        // The approval steps are run directly, in this order, instead of waiting for service
        // cycles: resume, read the new state, match networks against the stored preapprovals, then
        // start the connection record.
        approval.resume();
        approval.onStateChanged();
        approval.checkNetworks();
        approval.processApprovals();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
