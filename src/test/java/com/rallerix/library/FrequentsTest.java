/*
 * Tests the Frequents feature with simulated Wi-Fi scans and a pinned Clock. Scans are set on
 * Robolectric's WifiManager and recorded, then recordFrequents, onTick or refreshFrequents turn
 * them into FrequentsTable entries whose keys are stored encrypted. setUp sets setting 150 to ten
 * minutes and allows offers, each test moves time with Clock.setTimeOverride, and tearDown resets
 * it. Checks cover history counts and days, the offered and connected states, the offer
 * notification and broadcast, and the frequents posted to the test server.
 */
package com.rallerix.library;

import static com.rallerix.library.MeasurementTest.await;
import static com.rallerix.library.MeasurementTest.events;
import static com.rallerix.library.MeasurementTest.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Frequents: networks seen repeatedly while off Wi-Fi are recorded, offered and marked connected. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrequentsTest {

    private static final long MINUTE = 60 * 1000L;
    private BxManager mManager;
    private Frequents mFrequents;
    /**
     * Real time at construction; the tests place their fixed times relative to it.
     */
    private final long mStart = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.startLibrary("frequents-token");
        mManager = BxManager.getInstance();
        mManager.getSettings().update(new JSONObject().put("150", 10 * MINUTE));  // lifetime: 2 intervals
        mManager.getPersists().putBoolean(PersistentStore.ALLOW_FREQUENTS, true);  // the user allowed offers
        mFrequents = mManager.getFrequents();
        // Starts with the device not connected to any Wi-Fi, the condition under which networks
        // are recorded.
        wifi("", "", false);
    }

    @After
    public void tearDown() {
        // Resets the time override and stops the library, so no fixed time leaks into the next
        // test.
        Clock.setTimeOverride(0L);
        SdkTestSupport.stopLibrary();
    }

    /** The networks a Wi-Fi scan finds (SSID and level in turn), recorded as the library does. */
    private void scan(Object... networks) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments come in SSID/level pairs. For example, scan("A", -50, "B", -90) makes two
        // results whose BSSIDs end in 0 and 2, because the suffix is the index i. Home Net, listed
        // first, always gets 02:00:00:00:00:00.
        for (int i = 0; i < networks.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = (String) networks[i];
            result.BSSID = "02:00:00:00:00:0" + i;
            result.capabilities = "[ESS]";
            result.level = (Integer) networks[i + 1];
            result.frequency = 2412;
            results.add(result);
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        // Recording at Clock.currentTime() stamps the scan with whatever time override is in
        // force.
        mManager.getWifi().record(Clock.currentTime());
    }

    /** The stored entries by plaintext key. */
    private Map<String, FrequentsTable.FrequentEntry> entries() {
        Map<String, FrequentsTable.FrequentEntry> entries = new HashMap<>();
        for (FrequentsTable.FrequentEntry entry : mManager.getFrequentsTable().getEntries())
            entries.put(mManager.getDatabase().decrypt(entry.key), entry);
        return entries;
    }

    /** One record pass at the given time; returns when it is done. */
    private void record(long time) throws InterruptedException {
        Clock.setTimeOverride(time);
        mFrequents.recordFrequents();
        // A task queued on AsyncTask's serial executor runs only after everything queued before
        // it. This wait therefore returns once the record pass's queued work has run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void frequentNetworkIsOfferedAndMarkedConnected() throws Exception {
        scan("Home Net", -50, "Far Away", -90);
        // The tick at 11 minutes records one sighting of Home Net; the tick at 23 minutes adds
        // another and leads to the offer.
        Clock.setTimeOverride(mStart + 11 * MINUTE);
        mFrequents.onTick();
        assertEquals(1L, (long) entries().get("Home Net").history.count);
        Clock.setTimeOverride(mStart + 23 * MINUTE);
        mFrequents.onTick();

        Map<String, FrequentsTable.FrequentEntry> entries = entries();
        assertFalse(entries.containsKey("Far Away"));  // too weak to count
        assertEquals(1, (int) entries.get("Home Net").state);  // offered
        // The offer goes out as a postFrequents event listing only Home Net.
        assertArrayEquals(new String[] {"Home Net"}, events().get("postFrequents").getStringArrayExtra("ssids"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification offer = shadowOf(notifications).getNotification(18037);
        // The offer notification must name the network in its text.
        assertTrue(offer.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Home Net"));

        // the user put the offer aside, then joined the network
        mFrequents.hideFrequent(entries.get("Home Net"));
        // Joins Home Net at the BSSID its scan result was given.
        wifi("Home Net", "02:00:00:00:00:00", true);
        Clock.setTimeOverride(mStart + 35 * MINUTE);
        mFrequents.onTick();
        // After the next tick the entry reads state 3, and the offer notification has been
        // removed.
        assertEquals(3, (int) entries().get("Home Net").state);
        assertNull(shadowOf(notifications).getNotification(18037));
    }

    /** The library's own cycles record off Wi-Fi, offer what they found, and post it on Wi-Fi. */
    @Test
    public void runningLibraryRecordsOffersAndPostsFrequents() throws Exception {
        scan("Home Net", -50);
        // Each PeriodicTasksTest.pass runs one library cycle at the given time, here at 0, 11, 22
        // and 33 minutes, all off Wi-Fi.
        for (int minutes = 0; minutes <= 33; minutes += 11)
            PeriodicTasksTest.pass(mStart + minutes * MINUTE);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getNotification(18037) != null);
        wifi("Home Net", "02:00:00:00:00:00", true);
        PeriodicTasksTest.pass(mStart + 44 * MINUTE);
        // The captive check on the joined network finishes in the background, so the test waits
        // for it before the pass 20 s later that posts frequents.
        await(() -> mManager.getCaptive().isCheckComplete(), 10000);
        PeriodicTasksTest.pass(mStart + 44 * MINUTE + 20000L);
        // The first item stored under type 12 and key fre must carry Home Net as its sid.
        assertEquals("Home Net", SdkTestSupport.server().stored("frequents-token", 12, "fre").get(0).get("sid").getAsString());
    }

    @Test
    public void networkOutOfRangeLosesItsShortLastDay() throws Exception {
        // Rounds mStart down to a whole UTC day in milliseconds and adds 12 hours. For example, a
        // start at 15:00 on some day gives 12:00 that same day.
        long noon = mStart / (24 * 60 * MINUTE) * (24 * 60 * MINUTE) + 12 * 60 * MINUTE;
        scan("Cafe", -50, "Home Net", -50);
        // Two passes a day ago and two today see both networks; the last pass, 22 minutes after
        // noon, sees Home Net only.
        record(noon - 24 * 60 * MINUTE);
        record(noon - 24 * 60 * MINUTE + 11 * MINUTE);
        record(noon);
        record(noon + 11 * MINUTE);
        scan("Home Net", -50);
        record(noon + 22 * MINUTE);

        Map<String, FrequentsTable.FrequentEntry> entries = entries();
        assertEquals(2, entries.size());
        // Cafe's count still holds all four sightings, while its history keeps a single day.
        assertEquals(4L, (long) entries.get("Cafe").history.count);
        assertEquals(1, entries.get("Cafe").history.days.size());
    }

    @Test
    public void refreshRecordsTwiceThenOffers() throws Exception {
        scan("Home Net", -50);
        // the device takes its time from the network, so Clock moves with real time
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // No record calls come before this, so the count of 2 comes from refreshFrequents alone.
        mFrequents.refreshFrequents();
        FrequentsTable.FrequentEntry home = entries().get("Home Net");
        assertEquals(2L, (long) home.history.count);
        assertEquals(1, (int) home.state);  // offered by the check that ends the refresh
    }

    @Test
    public void networkWithA32CharacterSsidLeavesTheOthersStored() throws Exception {
        long noon = mStart / (24 * 60 * MINUTE) * (24 * 60 * MINUTE) + 12 * 60 * MINUTE;
        scan("Cafe", -50);
        // Four passes 11 minutes apart give Cafe a count of 4.
        for (int minutes = 0; minutes <= 33; minutes += 11)
            record(noon + minutes * MINUTE);
        scan("Harbour Cafe Guest Network 5GHz!", -50);  // 32 characters, an SSID's longest
        // Two more passes see only the 32-character SSID, and Cafe's stored count must still read
        // 4 afterwards.
        record(noon + 44 * MINUTE);
        record(noon + 55 * MINUTE);

        assertEquals(4L, (long) entries().get("Cafe").history.count);
    }
}
