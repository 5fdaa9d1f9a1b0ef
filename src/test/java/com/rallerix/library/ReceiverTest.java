/*
 * Robolectric tests that send system broadcasts through the application and check how BxReceiver
 * and BxServiceReceiver react: events reaching the host's local receiver, state held by
 * BxManager's parts (wifi, work, approval, control, server), and the Wi-Fi changes the restart
 * guard makes. Before each test, runLibrary uses ServiceTest's helpers in their required order:
 * screen on, start with a token, build the queued service, report it running, run one job. After
 * each test, ServiceTest's stop tears it all down. Checks that depend on a broadcast's handling
 * poll through ServiceTest.await, which idles the main looper for up to 12 s. The guard test calls
 * BxReceiver.getManager directly, using keys written to the package-named preferences.
 */
package com.rallerix.library;

import static com.rallerix.library.ServiceTest.await;
import static com.rallerix.library.ServiceTest.hostGot;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;

/** BxReceiver's broadcasts and restart guard; BxServiceReceiver's START/STOP_SERVICE. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private Application mApp;
    private BxManager mManager;
    private WifiManager mWifi;

    /** The library runs: its service registered the receiver and ran a first cycle. */
    @Before
    public void runLibrary() {
        mApp = RuntimeEnvironment.getApplication();
        mWifi = mApp.getSystemService(WifiManager.class);
        // The display is set on before the start, so the service begins in its screen-on mode;
        // ServiceTest's sleep-thread test shows that a start with the screen off runs no
        // WorkThread.
        ServiceTest.screen(Display.STATE_ON);
        mManager = ServiceTest.start("token-receiver");
        // runService fails unless the start just made queued a start request for BxService; it
        // builds the service from that request.
        ServiceTest.runService();
        ServiceTest.reportRunning(true);
        // runJob needs pending job 1 to belong to WorkJobService, and it returns only once that
        // job has finished, so the first cycle is complete before any test runs.
        ServiceTest.runJob();
    }

    @After
    public void stop() {
        // Reuses ServiceTest's instance teardown: it destroys the service, stops the library, ends
        // leftover threads, reports the service stopped and unregisters the host receiver.
        new ServiceTest().stop();
    }

    /**
     * A bare broadcast with no extras; tests that need EXTRA_NEW_STATE build their own intent.
     */
    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
    }

    @Test
    public void screenAndScanBroadcastsReachTheHost() {
        send(Intent.ACTION_SCREEN_ON);
        await(() -> hostGot("screenOn") != null);
        // A stale screen-off (the screen is on) raises nothing; broadcasts are handled in order.
        send(Intent.ACTION_SCREEN_OFF);
        // The scan list is set before the broadcast so the library's handling reads this single
        // CafeNet result.
        shadowOf(mWifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2437)));
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        await(() -> hostGot("scanResultsAvailable") != null);
        // The scan event arrived after the screen-off was sent, and broadcasts are handled in
        // order, so the screen-off has already been handled without raising an event.
        assertNull(hostGot("screenOff"));
        assertEquals("CafeNet", mManager.getWifi().getLastScans().get(0).ssid);
        // Once results are recorded the wifi part is no longer scanning.
        assertFalse(mManager.getWifi().isScanning());

        // With the display really off, the same broadcast now raises screenOff.
        ServiceTest.screen(Display.STATE_OFF);
        send(Intent.ACTION_SCREEN_OFF);
        await(() -> hostGot("screenOff") != null);
    }

    @Test
    public void stateBroadcastsFollowTheWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CafeNet");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-61);
        // The connection info carries RSSI -61, and the rssiChanged event is expected to pass it
        // on as its "rssi" extra.
        shadowOf(mWifi).setConnectionInfo(info);
        send(WifiManager.RSSI_CHANGED_ACTION);
        await(() -> hostGot("rssiChanged") != null);
        // The default 0 makes a missing extra fail this check.
        assertEquals(-61, hostGot("rssiChanged").getIntExtra("rssi", 0));
        send(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        await(() -> hostGot("supplicantConnectionChanged") != null);

        // On a disconnect the uploads are made due again.
        assertTrue(mManager.getWork().getLastScans() > 0L);
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        // The wait ends only when the work part's last-scans time is reset to 0, the sign that
        // uploads are due again.
        await(() -> mManager.getWork().getLastScans() == 0L);

        // Joined by the user, outside the library: verified, and the library stands back.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The network broadcast moves approval to VERIFYING for a Wi-Fi connection the library did
        // not make.
        await(() -> mManager.getApproval().getConnectedState() == BxApproval.ConnectedState.VERIFYING);
        assertEquals("CafeNet", mManager.getWifi().getSsid());
        // The suspend reason is 2, the same value leavingTheUsersNetworkEndsTheSuspension expects
        // while the device is on the user's own network.
        assertEquals(2, (int) mManager.getControl().getSuspendReason());
    }

    @Test
    public void bootContactsTheServerAMinuteLater() {
        // The service is reported as not running before the boot broadcast is sent.
        ServiceTest.reportRunning(false);
        // Uptime is Robolectric's looper clock, which only the idleFor calls below move forward.
        long sent = SystemClock.uptimeMillis();
        send(Intent.ACTION_BOOT_COMPLETED);
        await(() -> {
            // Each poll advances simulated time by 1 s, so a server contact delayed by 60 s needs
            // at least 60 polls before getLastResponseTime turns positive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return mManager.getServer().getLastResponseTime() > 0L;
        });
        // At least 60000 ms of simulated uptime has passed, which proves the contact waited a
        // minute.
        assertTrue(SystemClock.uptimeMillis() - sent >= 60000);
        // Boot skips the restart guard: no start is stamped.
        assertFalse(prefs().contains("ReceiverStartTicks"));
    }

    private SharedPreferences prefs() {
        // The package-named private preferences hold the restart guard's keys (ReceiverStartTicks,
        // ApprovedSSID and the rest written below).
        return mApp.getSharedPreferences(mApp.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void restartGuardDropsQuickRestartsAndLeavesTheApprovedNetworkOnce() {
        ServiceTest.reportRunning(false);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"CafeNet\"";
        // The configured SSID is quoted, while ApprovedSSID is stored as "cafenet" without quotes;
        // the test still expects this network to be removed.
        int networkId = mWifi.addNetwork(config);
        long now = System.currentTimeMillis();
        // The last start is 10 minutes old, which falls inside the guard's window, and an
        // approved, managed transaction is recorded.
        prefs().edit().putLong("ReceiverStartTicks", now - 10 * 60 * 1000).putString("ApprovedSSID", "cafenet")
                .putBoolean("TransactionsCreated", true).putBoolean("TransactionsManaged", true)
                .putLong("ApprovedTicks", 5L).commit();

        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);
        // Inside the window getManager returns null, turns Wi-Fi off and removes the approved
        // network's configuration.
        assertNull(BxReceiver.getManager(mApp, screenOn));
        assertFalse(mWifi.isWifiEnabled());
        assertNull(shadowOf(mWifi).getWifiConfiguration(networkId));
        // The same approval is acted on once.
        mWifi.setWifiEnabled(true);
        // A second quick restart still returns null but leaves the re-enabled Wi-Fi on, so the
        // approval stored earlier was acted on only once.
        assertNull(BxReceiver.getManager(mApp, screenOn));
        assertTrue(mWifi.isWifiEnabled());

        // Half an hour after the last start, it passes and stamps the new start.
        prefs().edit().putLong("ReceiverStartTicks", now - 31 * 60 * 1000).commit();
        assertNotNull(BxReceiver.getManager(mApp, screenOn));
        // The stamp is at least the time read before the call, so getManager wrote the current
        // time.
        assertTrue(prefs().getLong("ReceiverStartTicks", 0) >= now);
    }

    @Test
    public void serviceReceiverStopsAndStartsTheService() {
        send("com.rallerix.STOP_SERVICE");
        // Waits until the receiver's handling has actually stopped BxService.
        await(() -> shadowOf(mApp).getNextStoppedService() != null);
        assertFalse(mManager.isRunning());
        // A resume time of Long.MAX_VALUE leaves no resume scheduled.
        assertEquals(Long.MAX_VALUE, (long) mManager.getControl().getResumeTime());

        // An action it does not know changes nothing.
        BxServiceReceiver.doIntent(mManager, mApp, new Intent("com.rallerix.PAUSE_SERVICE"));
        assertFalse(mManager.isRunning());

        ServiceTest.reportRunning(false);
        // Clearing the started services means the check at the end sees only the start that
        // START_SERVICE makes.
        shadowOf(mApp).clearStartedServices();
        send("com.rallerix.START_SERVICE");
        await(() -> mManager.isRunning());
        assertFalse(mManager.getControl().isSuspended());
        assertEquals(BxService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    /** The user's own network suspends the library until the device leaves it. */
    @Test
    public void leavingTheUsersNetworkEndsTheSuspension() {
        // MeasurementTest.wifi sets a connected network that the library treats as the user's own.
        MeasurementTest.wifi("Home Net", "02:00:00:00:01:07", true);
        send(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        await(() -> mManager.getControl().isSuspended());
        assertEquals(2, (int) mManager.getControl().getSuspendReason());
        // The Wi-Fi is cleared before the disconnect broadcast, so the handling sees no network
        // and ends the suspension.
        MeasurementTest.wifi("", "", false);
        mApp.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED));
        await(() -> mManager.getControl().isActive());
    }

    /** In a fresh process (the system ended the service), boot and START_SERVICE start it. */
    @Test
    public void bootAndStartServiceStartTheServiceInAFreshProcess() {
        ServiceTest.sService.destroy();
        // sService is cleared so that ServiceTest's stop does not destroy the service a second
        // time.
        ServiceTest.sService = null;
        ServiceTest.reportRunning(false);
        // Cleared so that the wait below needs a new start made by the boot broadcast.
        shadowOf(mApp).clearStartedServices();
        send(Intent.ACTION_BOOT_COMPLETED);
        await(() -> shadowOf(mApp).getNextStartedService() != null);
        // The boot handling left a manager behind; releasing it makes START_SERVICE also begin
        // with no manager in place.
        BxManager.getInstance().releaseServices();
        send("com.rallerix.START_SERVICE");
        await(() -> shadowOf(mApp).getNextStartedService() != null);
    }

    /** A managed connection's approved network is what the guard drops on a quick restart. */
    @Test
    public void quickRestartDropsTheManagedApprovedNetwork() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"CafeNet\"";
        int networkId = mWifi.addNetwork(config);
        // joinApproved gives the library a managed connection to CafeNet, which is the network the
        // guard drops.
        RequestsTest.joinApproved(9201L, "CafeNet", "02:00:00:00:03:01");
        ServiceTest.reportRunning(false);
        send("com.rallerix.START_SERVICE");  // a start, then a quick restart
        // The second start comes straight after the first, well inside the guard's window.
        send("com.rallerix.START_SERVICE");
        await(() -> !mWifi.isWifiEnabled());
        assertNull(shadowOf(mWifi).getWifiConfiguration(networkId));
    }

    /** One broadcast's handling fails while another waits behind it: later broadcasts are still handled. */
    @Test
    public void aFailedBroadcastLeavesLaterOnesHandled() {
        shadowOf(mWifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2437)));
        SQLiteDatabase db = mManager.getDatabase().getDb();
        // Holding a transaction on the library's database blocks its writes until the transaction
        // ends.
        db.beginTransaction(); // recording the scan waits, so the screen-on queues behind it
        send(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        send(Intent.ACTION_SCREEN_ON);
        // Idling delivers both broadcasts to the receiver while the transaction is still open.
        shadowOf(Looper.getMainLooper()).idle();
        db.execSQL("DROP TABLE " + WifiScanTable.TABLE); // then recording it fails
        db.setTransactionSuccessful();
        db.endTransaction();
        // Screen-on is resent on every poll, so the test passes as long as broadcasts are still
        // handled after the failure, whether or not the queued one gets through.
        await(() -> {
            send(Intent.ACTION_SCREEN_ON);
            return hostGot("screenOn") != null;
        });
    }
}
