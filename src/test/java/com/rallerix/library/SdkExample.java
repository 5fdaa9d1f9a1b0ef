/*
 * Runs the library end to end as an example, not as a check. A local receiver stands in for the
 * host's listener, the library is pointed at SdkServer and started with a token, and the test then
 * plays the system with ServiceTest's helpers: build the service, report it running, run a job,
 * deliver a scan, and run the next job. Once the scan is recorded and settings are valid, it
 * delivers pending callbacks and prints the host's events, posted notifications, the approval
 * state and the "Bx" log. It ends with ServiceTest's stop, like the tests.
 */
package com.rallerix.library;

import static com.rallerix.library.ServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Collections;

/**
 * A host app that embeds the Wi-Fi SDK: it points the library at its server (the stand-in, started
 * on a free port of this machine), starts it with its token and listens to its events. The system's
 * part (starting the service, running the scheduled jobs, a scan's results) is played under
 * Robolectric. Prints the events the host got and the library's log.
 * Run: mvn -q -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the same automatic-time setting that ServiceTest.start makes, for the same clock
        // reason.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent event) {
                // Every event is expected to carry extras; "text" is printed only when it is
                // present.
                Object text = event.getExtras().get("text");
                System.out.println("host got event " + event.getStringExtra("event") + (text != null ? ": " + text : ""));
            }
        }, new IntentFilter(app.getPackageName() + ".bx.EVENT"));

        // The host: the server's URL (persisted "URL"), then the library with its token, started.
        BxManager.setContext(app); // this test's process (earlier tests in the JVM had their own)
        // The URL is persisted before the library is constructed, so its first requests go to
        // SdkServer.
        BxManager.obtain(app).getPersists().putString(PersistentStore.URL, SdkTestSupport.server().getUrl());
        BxLibrary library = new BxLibrary(app, "example-token", false);
        library.start();

        // The system: starts the service, runs its first job, delivers a scan, runs the next job.
        ServiceTest.runService();
        ServiceTest.reportRunning(true);
        ServiceTest.runJob();
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -55, 2437)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        BxManager manager = BxManager.getInstance();
        // Waits until the scan results have been recorded before the next job runs.
        await(() -> !manager.getWifi().isScanning());
        ServiceTest.runJob();
        // Settings become valid once the second job's periodic tasks have fetched them.
        await(() -> manager.getSettings().isValid());
        BxLibrary.checkCallbacks();
        // Pending callbacks are queued on the main looper, and idling delivers them to the
        // receiver before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(notification).getContentTitle() + " - " + shadowOf(notification).getContentText());
        }

        System.out.println("--- library state: " + manager.getApproval().getConnectedState() + ", running "
                + manager.isRunning() + ", settings from the server " + manager.getSettings().isValid());
        System.out.println("--- library log ---");
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Bx")) {
            System.out.println(log.msg);
        }
        new ServiceTest().stop();
    }
}
