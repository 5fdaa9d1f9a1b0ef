/*
 * Drives the library's measurements against a local HttpServer on a free loopback port. /speedtest
 * serves a paced 262,144-byte body and raises the shadowed receive counter as it goes.
 * /generate_204 answers the captive probe with an empty 204, or with a 200 sign-in page when
 * mWalled is set. setUp starts the server, routes plain HTTP through it as a proxy, starts the
 * library, points its speed-test media entry at the server and puts the device on a connected
 * Wi-Fi. tearDown undoes this and waits for the library's threads to end. The static helpers wifi,
 * await and events are also used by other test classes; await advances the main looper while real
 * time passes, which is how every asynchronous step is observed.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.rallerix.library.BxApproval.ConnectedState;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Speed test, ping, captive check, quality test and speed recording. The Wi-Fi link's far side is
 * a local HTTP server: it serves the speed-test file at a paced rate, counting what it sends into
 * the device's receive counters (TrafficStats), and answers the captive probe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeasurementTest {

    private HttpServer mNet;
    /**
     * Runs the server's handlers and the background downloads; being cached, it can serve a
     * download and a probe at the same time. It is shut down only after the server stops.
     */
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    /**
     * Read on handler threads, hence volatile; a test sets it before the captive check runs.
     */
    private volatile boolean mWalled = false;
    /**
     * Reset in every setUp so each test counts from zero; writes are made under the class lock
     * because several handler threads may download at once.
     */
    private static long sRx = 0;
    private BxManager mManager;

    @Before
    public void setUp() throws Exception {
        sRx = 0;
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        mNet = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mNet.createContext("/speedtest", ex -> {
            // Declares the exact length, 16 chunks of 16384 = 262,144 bytes, so the client knows
            // where the body ends.
            ex.sendResponseHeaders(200, 16 * 16384);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 16; i++) {
                    out.write(new byte[16384]);
                    synchronized (MeasurementTest.class) {
                        // Each chunk is counted right after it is written, so the receive counter
                        // grows while the client is still reading, as on a real link.
                        ShadowTrafficStats.setTotalRxBytes((int) (sRx += 16384));
                    }
                    // 25 ms per chunk puts a floor of 16 × 25 = 400 ms under each download,
                    // capping the served rate near 262,144 / 0.4 ≈ 655,000 bytes per second; the
                    // tests' lower bounds sit well under that.
                    Thread.sleep(25);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag when shutdownNow interrupts a pool thread
                // mid-download.
                Thread.currentThread().interrupt();
            }
        });
        mNet.createContext("/generate_204", ex -> {
            byte[] page = "<html><form action=\"/login\">Sign in</form></html>".getBytes();
            // A length of -1 tells HttpServer there is no body, which is the usual 204 reply; when
            // walled, the 200 carries the page so the probe sees content instead.
            ex.sendResponseHeaders(mWalled ? 200 : 204, mWalled ? page.length : -1);
            if (mWalled)
                ex.getResponseBody().write(page);
            // Ends the exchange in both branches, since the body stream here is not closed by a
            // try block.
            ex.close();
        });
        mNet.setExecutor(mPool);
        mNet.start();
        // The captive probe names a fixed outside host: the JVM's proxy setting sends it here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(mNet.getAddress().getPort()));

        SdkTestSupport.startLibrary("measure-token");
        mManager = BxManager.getInstance();
        mManager.getSettings().refresh();
        mManager.getSettings().update(new JSONObject().put("129", "127.0.0.1"));
        // The download test fetches its file from this 'speedtest' entry; one test later
        // overwrites it with a path the server does not serve.
        mManager.getWebMediaTable().save("speedtest", "http://127.0.0.1:" + mNet.getAddress().getPort() + "/speedtest");
        // Every test starts on this connected network, whose SSID later appears in the captive and
        // speed records.
        wifi("Harbour Cafe", "02:1a:11:00:00:01", true);
    }

    @After
    public void tearDown() throws InterruptedException {
        wifi("", "", false);  // a quality thread ends with its current test
        mManager.getQuality().stopQualityThread();
        mManager.getQuality().stopSpeedRecording();
        // Waits up to 10 s until no thread whose class lies in the library package is alive, so
        // nothing keeps running into the next test or against the stopped server. Only threads of
        // Thread subclasses in that package are matched by this name test.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.rallerix.library.")), 10000);
        SdkTestSupport.stopLibrary();
        // Cleared so later tests in the same JVM do not send HTTP through a server that is about
        // to stop.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Stopped with no grace period for open exchanges, before the pool that runs them is shut
        // down.
        mNet.stop(0);
        mPool.shutdownNow();
    }

    /** Sets the Wi-Fi the device is on (connected or not) and lets the library read it. */
    static void wifi(String ssid, String bssid, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // When disconnected, the SSID and BSSID take the values Android reports with no network:
        // the '<unknown ssid>' placeholder and null.
        shadowOf(info).setSSID(connected ? ssid : "<unknown ssid>");
        shadowOf(info).setBSSID(connected ? bssid : null);
        shadowOf(info).setRssi(-55);
        shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        // The network info follows the same connected flag as the supplicant state, so the library
        // sees one consistent connection whichever it reads.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        // Without this refresh the library would keep its earlier view of the Wi-Fi.
        BxManager.getInstance().getWifi().refresh();
    }

    /** Waits (at most ms) for the condition, moving the device's clock along with real time. */
    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        // The condition is checked before any waiting, so one that is already true returns at
        // once. Once the deadline has passed, the next false check fails the test with 'timed
        // out'.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Besides sleeping, the main looper is run 50 ms forward, so delayed main-thread tasks
            // fire at about the pace of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The events the library queued for the host, delivered as BxLibrary.checkCallbacks does. */
    static Map<String, Intent> events() {
        // Keyed by the 'event' extra: a later event with the same name replaces an earlier one, so
        // the map holds the last of each.
        Map<String, Intent> events = new HashMap<>();
        Context context = RuntimeEnvironment.getApplication();
        // A new receiver is registered on every call and never unregistered.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.put(intent.getStringExtra("event"), intent);
            }
        }, new IntentFilter(context.getPackageName() + ".bx.EVENT"));
        BxLibrary.checkCallbacks();
        // Runs the main looper so the queued broadcasts reach the receiver before the map is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /**
     * Walks the approval states of a new connection: it repeats the captive check until
     * TESTING_QUALITY, then the quality step until CONNECTED, and then reads the speed and ping
     * events that were left.
     */
    @Test
    public void qualityTestOfANewConnection() throws Exception {
        // the library's server stops answering: a clean captive check is enough for the tests
        mManager.getPersists().putString(PersistentStore.URL, "http://127.0.0.1:1/");
        // Port 1 on loopback normally has no listener, so contact fails and the server is reported
        // unreachable.
        mManager.getServer().contact(true);
        await(() -> !mManager.getServer().isReachable(), 5000);
        BxApproval approval = mManager.getApproval();
        approval.resume();
        // processCaptive is called on every poll, pushing the state forward until the clean probe
        // lets it reach TESTING_QUALITY.
        await(() -> {
            approval.processCaptive();
            return approval.getConnectedState() == ConnectedState.TESTING_QUALITY;
        }, 5000);
        await(() -> {
            approval.processQuality();
            return approval.getConnectedState() == ConnectedState.CONNECTED;
        }, 15000);

        assertFalse(mManager.getCaptive().isCaptive());
        assertFalse(mManager.getServer().isReachable());
        Map<String, Intent> events = events();
        // 75000 is far below the paced ceiling, so any completed download clears it.
        assertTrue(events.get("reportSpeed").getLongExtra("speed", 0) > 75000);
        // A loss of 0 and a non-negative ping show that the loopback pings were answered.
        assertEquals(0, events.get("reportPing").getIntExtra("loss", -1));
        assertTrue(events.get("reportPing").getIntExtra("ping", -1) >= 0);
    }

    @Test
    public void captiveCheckFindsAWalledGarden() throws Exception {
        // The probe now gets 200 with a login form, which the captive check must read as a sign-in
        // page.
        mWalled = true;
        BxApproval approval = mManager.getApproval();
        approval.resume();
        await(() -> {
            approval.processCaptive();
            return approval.getConnectedState() == ConnectedState.SIGN_IN_REQUIRED;
        }, 5000);

        assertTrue(mManager.getCaptive().isCaptive());
        // The walled network is recorded as visited under the SSID set in setUp.
        assertEquals("Harbour Cafe", mManager.getConnectionTable().getVisited().values().iterator().next().ssid);
    }

    @Test
    public void pingOnLoopbackAndWithoutPings() throws Exception {
        PingTester ping = mManager.getQuality().getPingTest();
        // Loopback answers, and the host that answered becomes the tester's address.
        assertTrue(ping.pingHost("127.0.0.1") >= 0);
        assertEquals("127.0.0.1", ping.getAddress());

        // a ping count of 0 skips the ping: the test passes and reports nothing
        ping.setHost("127.0.0.2");
        mManager.getSettings().update(new JSONObject().put("135", 0));
        assertTrue(ping.runTest());
        // The address is still the loopback one, showing that nothing was pinged at 127.0.0.2.
        assertEquals("127.0.0.1", ping.getAddress());
    }

    @Test
    public void closestHopOnLoopback() throws Exception {
        PingTester ping = mManager.getQuality().getPingTest();
        assertTrue(ping.findClosestHop("127.0.0.1") >= 0);
        // the first hop already answers, and its ping keeps that limit
        assertEquals(1, (int) ping.getHops());
        assertEquals("127.0.0.1", ping.getAddress());
    }

    @Test
    public void speedRecordingStoresASample() throws Exception {
        mManager.getApproval().resume();
        SpeedAndQualityMonitor quality = mManager.getQuality();
        // speedSampleMs is private, so reflection is used to shorten it to 200 ms; a sample then
        // starts well within the 10 s wait.
        Field sample = SpeedAndQualityMonitor.class.getDeclaredField("speedSampleMs");
        sample.setAccessible(true);
        sample.set(quality, 200L);  // the wait for a location fix before each sample, 30 s
        quality.startSpeedRecording(Long.MAX_VALUE, 120000L);
        // A row appears only after a whole sample has downloaded and been stored.
        await(() -> !mManager.getSpeedTable().getAll().isEmpty(), 10000);

        SpeedTable.SpeedCache row = mManager.getSpeedTable().getAll().get(0);
        assertEquals("Harbour Cafe", row.ssid);
        assertTrue(row.throughput > 8 * 75000);
        quality.stopSpeedRecording();
        assertFalse(quality.getSpeedRecording());
    }

    @Test
    public void speedRecordingRestartedDuringASample() throws Exception {
        mManager.getApproval().resume();
        SpeedAndQualityMonitor quality = mManager.getQuality();
        Field sample = SpeedAndQualityMonitor.class.getDeclaredField("speedSampleMs");
        sample.setAccessible(true);
        sample.set(quality, 200L);
        quality.startSpeedRecording(Long.MAX_VALUE, 120000L);
        // sRx rises only as the server writes chunks, so a positive value means a download is in
        // progress.
        await(() -> sRx > 0, 10000);  // the first sample is downloading

        quality.stopSpeedRecording();
        // Restarting at once means the old recorder thread is still alive when the new one begins.
        quality.startSpeedRecording(Long.MAX_VALUE, 120000L);
        // the stopped thread ends after its sample; the new recording goes on
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof SpeedAndQualityMonitor.SpeedRecorder).count() == 1, 10000);
        // The old thread's ending must not clear the flag of the recording that replaced it.
        assertTrue(quality.getSpeedRecording());
    }

    @Test
    public void speedTestWithoutItsFileRightAfterADownload() throws Exception {
        SpeedTest speed = mManager.getQuality().getDownloadTest();
        // Run on a pool thread because the test thread has to keep advancing the main looper in
        // await while the download runs.
        Future<Long> download = mPool.submit(speed::runDefaultLoad);
        await(download::isDone, 10000);
        assertTrue(download.get() > 75000);

        // /missing matches neither context, so HttpServer answers 404 and there is no file to
        // time.
        mManager.getWebMediaTable().save("speedtest", "http://127.0.0.1:" + mNet.getAddress().getPort() + "/missing");
        // Called on the test thread, where the looper is not advanced, so the result has to come
        // back without it.
        assertEquals(0L, (long) speed.runDefaultLoad());
        // the device's clock stands still here: a measuring thread left running would not end
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Any MeasureThread left from either download must end by itself within 1 s.
            if (thread instanceof SpeedTest.MeasureThread) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
