/*
 * Checks the library's periodic work against the SdkServer from SdkTestSupport. Each pass sets the
 * library clock, records a Wi-Fi scan, resumes the work and waits for its uploads; the test then
 * counts what the server stored for this test's token, by type and key. The clock is pinned at the
 * start, so only the times given to pass move it, and a pass two minutes in differs from one a day
 * later in which uploads are due. gather fills the tables between passes. One test shows each
 * upload arriving when due; the other shows uploads whose settings are off being cleared or held
 * instead of sent.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.rallerix.server.SdkServer;

import org.json.JSONArray;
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
import java.util.Arrays;
import java.util.Collections;

/** PeriodicTasks' work cycle: each upload once it is due, and what is cleared when its setting is off. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicTasksTest {

    private static final String BSSID = "02:1a:11:00:00:01";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Rule
    public TestName mName = new TestName();

    private SdkServer mServer;
    private String mToken;
    private BxManager mManager;
    private long mStart;

    @Before
    public void startLibrary() {
        mServer = SdkTestSupport.server();
        // A token per test method keeps each test's stored uploads apart on the server.
        mToken = "periodic-" + mName.getMethodName();
        mStart = System.currentTimeMillis();
        // Pinned before the library starts, so whatever it stamps at start carries mStart.
        Clock.setTimeOverride(mStart);
        SdkTestSupport.startLibrary(mToken);
        mManager = BxManager.getInstance();
        // The one access point every scan returns, with the same BSSID the frequent, portal and
        // preapproval records use.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(ShadowScanResult.newInstance("Harbour Cafe", BSSID, "[ESS]", -55, 2437)));
    }

    @After
    public void stopLibrary() {
        // Both Clock values go back to 0 before the library stops, so no later test inherits this
        // one's time.
        Clock.setTimeOverride(0L);
        Clock.setServerTime(0L);
        SdkTestSupport.stopLibrary();
    }

    /** One pass of the service's work at the given time (the system's scan answered), until its uploads are done. */
    static void pass(long at) throws InterruptedException {
        BxManager manager = BxManager.getInstance();
        Clock.setTimeOverride(at);
        // Records the scan results as if the system had answered a scan at this time.
        manager.getWifi().record(at);
        manager.getWork().onResume();
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms, for at most 15 s, while the work reports that it started recently;
        // the assert below fails the test if it never settled.
        while (manager.getWork().isStartedRecently() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(manager.getWork().isStartedRecently());
        // Idles the main looper so callbacks posted by the work run before the test reads any
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int stored(int type, String key) {
        // Counts the items the server stored for this token under a numeric type and a key.
        return mServer.stored(mToken, type, key).size();
    }

    /** What the library gathers between passes: a frequent network, an ended connection, a portal, traffic, speeds. */
    private long gather() {
        // Every record is stamped with the pinned time, so all of them fall before the next pass.
        long now = Clock.currentTime();
        FrequentsTable.FrequentEntry frequent = mManager.getFrequentsTable().newEntry();
        frequent.key = BSSID;
        frequent.ssid = "Harbour Cafe";
        mManager.getFrequentsTable().save(new ArrayList<>(Collections.singletonList(frequent)));
        RequestsTest.joinApproved(7002L, "Pier Lounge", "02:1a:11:00:00:09");
        // Dropping the Wi-Fi and telling the approval of the change ends the joined connection and
        // leaves the transaction whose id is returned.
        MeasurementTest.wifi("", "", false); // the Wi-Fi leaves it
        mManager.getApproval().onStateChanged();
        long transaction = mManager.getConnectionTable().getTransactions().get(0).id;
        ConnectionTable.CaptivePortal portal = new ConnectionTable.CaptivePortal();
        portal.bssid = BSSID;
        portal.timestamp = now;
        mManager.getConnectionTable().addVisited(portal);
        DataUsageTable.UsageRecord usage = new DataUsageTable.UsageRecord();
        usage.network = "wifi";
        usage.end = now;
        usage.rx = 2048L;
        mManager.getDataUsageTable().add(DataUsage.KIND, usage);
        SpeedTable.SpeedCache speed = mManager.getSpeedTable().newRecord();
        speed.timestamp = now;
        // The same record is added twice, and the full pass later expects two stored speed items.
        mManager.getSpeedTable().addRecords(new ArrayList<>(Arrays.asList(speed, speed)));
        return transaction;
    }

    @Test
    public void eachUploadGoesWhenItIsDue() throws Exception {
        // The first pass brings the server's assets, including the speedtest media entry.
        pass(mStart);
        assertNotNull(mManager.getWebMediaTable().findByName("speedtest")); // assets on the first pass
        long transaction = gather();
        PreapprovalTable.Preapproval profile = new PreapprovalTable.Preapproval();
        profile.serverId = 7001L;
        profile.bssid = BSSID;
        profile.status = 1;
        profile.latitude = 47.6062; // not near the device, which is not asked to join it
        profile.longitude = -122.3321;
        profile.timestamp = mStart;
        mManager.getPreapprovalTable().save(profile);
        // A server action and a logged exception give the feedback and diagnostics uploads
        // something to carry.
        mManager.getActions().receive(new JSONArray("[{\"act\":\"resume\",\"oid\":61}]"));
        Log2.error(new IllegalStateException("reported"));

        // two minutes on only the feedbacks are due
        pass(mStart + 120000L);
        assertEquals(1, stored(13, "fbs"));
        assertEquals(0, stored(9, "wif") + stored(12, "fre") + stored(16, "spes") + stored(18, "use"));

        // A day and two minutes in, every upload is due.
        pass(mStart + DAY + 120000L);
        assertEquals(1, stored(12, "fre"));
        // The ended connection's result reached the server with type 3.
        assertEquals(3, mServer.result(mToken, transaction).get("typ").getAsInt());
        assertTrue(stored(9, "wif") > 0);
        // Scans are removed locally once uploaded, as speed records are below.
        assertTrue(mManager.getWifiScanTable().getAll().isEmpty());
        boolean exception = false;
        for (JsonObject item : mServer.stored(mToken, 15, "dia")) {
            // At least one diagnostic item must have the category 'exc', from the Log2.error call
            // above.
            exception |= item.get("cat").getAsString().equals("exc");
        }
        assertTrue(exception);
        assertEquals(1, stored(11, "wif"));
        assertEquals(1, stored(18, "use"));
        assertTrue(stored(21, "spa") > 0);
        assertEquals(2, stored(16, "spes"));
        assertTrue(mManager.getSpeedTable().getAll().isEmpty());
        assertTrue(stored(20, "ana") > 0);
        // lastSeen is kept in seconds: (mStart + 86,520,000) / 1000, the pass time, set although
        // the device was not asked to join the profile.
        assertEquals((mStart + DAY + 120000L) / 1000L, (long) mManager.getPreapprovalTable().getAll().get(0).lastSeen);
    }

    @Test
    public void uploadsSwitchedOffAreClearedOrHeld() throws Exception {
        pass(mStart); // the server's settings came
        // Settings 96 to 102 are all switched off except 97.
        for (int setting = 96; setting <= 102; setting++) {
            mManager.getSettings().setBoolean(setting, setting == 97); // frequents stay on, with none recorded
        }
        long transaction = gather();
        // Frequents are emptied after gather, so the one upload left on has nothing to send.
        mManager.getFrequentsTable().clear();
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.emptyList()); // and none in range to record
        pass(mStart + DAY + 120000L);
        assertTrue(mManager.getWifiScanTable().getAll().isEmpty());
        assertTrue(mManager.getDataUsageTable().getAll(DataUsage.KIND).isEmpty());
        assertTrue(mManager.getSpeedTable().getAll().isEmpty());
        // Nothing reaches the server for any switched-off upload, and the local tables checked
        // above were cleared, not sent.
        assertEquals(0, stored(9, "wif") + stored(11, "wif") + stored(12, "fre") + stored(16, "spes") + stored(18, "use")
                + stored(20, "ana") + stored(21, "spa"));
        // The connection's result is held: the server has none for the transaction.
        assertNull(mServer.result(mToken, transaction));
    }
}
