/*
 * Robolectric tests of BxService, plus static helpers that the other tests and SdkExample use to
 * play the system's part. The helpers have to be called in order: start registers HOST and starts
 * the library, runService builds the service from the start the library queued, reportRunning
 * makes ActivityManager list it, and runJob runs pending job 1 until it finishes. HOST appends
 * every library event to the shared EVENTS list, which start clears; hostGot delivers pending
 * callbacks and returns the latest event with a given name. sService keeps the service controller
 * so the @After stop can destroy it, then stop ends leftover service threads, reports the service
 * stopped and unregisters HOST.
 */
package com.rallerix.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** BxService: the library started as a host app starts it, its threads, jobs and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /** The library's events as the host's local receiver gets them. */
    static final List<Intent> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * A single static receiver, so the same object that start registers is the one stop
     * unregisters.
     */
    private static final BroadcastReceiver HOST = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            EVENTS.add(intent);
        }
    };
    /**
     * Set by runService; stop destroys it only when it is non-null.
     */
    static ServiceController<BxService> sService;

    /** Starts the library as a host does; the host listens to its events. */
    static BxManager start(String token) {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared on each start, so hostGot sees only this test's events.
        EVENTS.clear();
        // The device takes its time from the network, else Clock follows Robolectric's still
        // elapsed-time clock.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(HOST, new IntentFilter(app.getPackageName() + ".bx.EVENT"));
        SdkTestSupport.startLibrary(token);
        return BxManager.getInstance();
    }

    /** Creates and starts the service the library asked for, as the system does. */
    static BxService runService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BxService.class.getName(), started.getComponent().getClassName());
        // startCommand runs with flags 0 and start id 1, as one system start would.
        sService = Robolectric.buildService(BxService.class, started).create().startCommand(0, 1);
        return sService.get();
    }

    /** Runs the pending job as the job scheduler does, until it is finished. */
    static void runJob() {
        // Job id 1 has to be the WorkJobService job; otherwise runJob fails before running
        // anything.
        assertEquals(WorkJobService.class.getName(), scheduler().getPendingJob(1).getService().getClassName());
        WorkJobService job = Robolectric.buildService(WorkJobService.class).create().get();
        // null stands for the job parameters. A true return means the work is still going, so the
        // helper waits until the job reports itself finished.
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
    }

    /** Tells the system the service runs (ActivityManager's running services). */
    static void reportRunning(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // The process name is the package name in upper case;
        // isServiceRunningMatchesProcessAndServiceName expects BxService.isServiceRunning to match
        // it.
        info.process = RuntimeEnvironment.getApplication().getPackageName().toUpperCase();
        info.service = new ComponentName(info.process, BxService.class.getName());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setServices(running ? Collections.singletonList(info) : Collections.emptyList());
    }

    static void screen(int state) {
        DisplayManager displays = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class);
        // Sets the default display's state, which the service reads to choose between its threads.
        shadowOf(displays.getDisplay(Display.DEFAULT_DISPLAY)).setState(state);
    }

    static JobScheduler scheduler() {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
    }

    /** The last such event the host got once the library's callbacks are delivered, or null. */
    static Intent hostGot(String event) {
        // Callbacks are delivered and the main looper idled first, so events already pending are
        // in EVENTS before the scan.
        BxLibrary.checkCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent intent : EVENTS) {
            // The whole list is scanned and each match overwrites the last, so the latest such
            // event wins.
            last = event.equals(intent.getStringExtra("event")) ? intent : last;
        }
        return last;
    }

    /** Runs the main looper until the condition holds, for at most 12 s. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 12000;
        boolean met;
        // The condition is checked before each idle and 20 ms sleep; met holds the last result, so
        // a condition that turns true at the deadline still passes.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is kept on the thread and the polling goes on.
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", met);
    }

    static Thread thread(Class<?> type) {
        // Returns the first live thread of the type found among all threads, or null when there is
        // none.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread) && thread.isAlive()) {
                return thread;
            }
        }
        return null;
    }

    @Before
    public void screenOn() {
        screen(Display.STATE_ON);
    }

    @After
    public void stop() {
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        SdkTestSupport.stopLibrary();
        // A stop during a pass can lose the interrupt (a preferences commit takes it): end them here.
        for (Thread thread; (thread = thread(BxService.SleepThread.class)) != null
                || (thread = thread(BxService.WorkThread.class)) != null; ) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        reportRunning(false);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(HOST);
    }

    /** new BxLibrary(context, token) then start(): the service runs a work cycle. */
    @Test
    public void hostStartRunsAWorkCycle() {
        BxManager manager = start("token-service");
        // The manager counts as running right after start, before the service is even built.
        assertTrue(manager.isRunning());
        runService();
        reportRunning(true);
        // Both notifications are queued before the job, so its cycle is the one that drains them.
        manager.getNotifications().queueNotification(18016, "Hotspot found", NotificationHelper.LevelWarning);
        manager.getNotifications().queueNotification(18002, "Signed in", NotificationHelper.LevelAlways);
        runJob();
        // The cycle left INITIALIZING, asked for a scan, told the host and drained both notifications.
        assertEquals(BxApproval.ConnectedState.SCANNING, manager.getApproval().getConnectedState());
        assertTrue(manager.getWifi().isScanning());
        assertEquals("SCANNING", hostGot("write").getStringExtra("text"));
        // Called only to deliver the pending callbacks before the events are counted.
        hostGot("postNotification");
        assertEquals(2, EVENTS.stream().filter(event -> "postNotification".equals(event.getStringExtra("event"))).count());
        // The scan's results come; the next job's cycle runs the periodic tasks (settings fetched).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        await(() -> !manager.getWifi().isScanning());
        // After the scan, a next job is still pending for runJob to run.
        assertNotNull(scheduler().getPendingJob(1));
        runJob();
        await(() -> manager.getSettings().isValid());
    }

    @Test
    public void workThreadRunsTheCycleWhenNoJobIsPending() {
        BxManager manager = start("token-threads");
        runService();
        assertNotNull(thread(BxService.SleepThread.class));
        // With no job pending, the work thread runs the cycle by itself.
        scheduler().cancelAll();
        await(() -> manager.getApproval().getConnectedState() == BxApproval.ConnectedState.SCANNING);
        // After its pass the thread moves the single job out to its next interval.
        await(() -> scheduler().getPendingJob(1) != null);
        Thread work = thread(BxService.WorkThread.class);
        sService.destroy();
        sService = null;
        // Destroying the service ends both threads and leaves no manager instance.
        await(() -> !work.isAlive() && thread(BxService.SleepThread.class) == null);
        assertNull(BxManager.getInstance());
    }

    @Test
    public void sleepThreadRunsTheCycleWhileTheScreenIsOff() {
        BxManager manager = start("token-sleep");
        screen(Display.STATE_OFF);
        runService();
        // With the screen off no WorkThread is started; the cycle runs on the sleep thread
        // instead.
        assertNull(thread(BxService.WorkThread.class));
        scheduler().cancelAll();
        await(() -> manager.getApproval().getConnectedState() == BxApproval.ConnectedState.SCANNING);
    }

    @Test
    public void stopCancelsJobsAndDisablesTheReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName receiver = new ComponentName(app, BxReceiver.class);
        start("token-stop");
        // Starting the library enables the manifest receiver and schedules job 1; stopService
        // reverses both.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertNotNull(scheduler().getPendingJob(1));
        BxService.stopService(app);
        assertEquals(BxService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(scheduler().getAllPendingJobs().isEmpty());
        assertFalse(BxService.hasWorkBeenScheduled(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }

    @Test
    public void isServiceRunningMatchesProcessAndServiceName() {
        assertFalse(BxService.isServiceRunning(RuntimeEnvironment.getApplication()));
        reportRunning(true);
        assertTrue(BxService.isServiceRunning(RuntimeEnvironment.getApplication()));
        // The same running service is not matched for another package name.
        assertFalse(BxService.isServiceRunning(RuntimeEnvironment.getApplication(), "com.other.app"));
    }

    @Test
    public void notificationsAreThrottledAndFilteredByLevel() {
        BxManager manager = start("token-notes");
        NotificationHelper notes = manager.getNotifications();
        // The queue is emptied first so only this test's notifications count.
        notes.getPendingNotifications().clear();
        // Above the configured level (LevelWarning): taken from the queue but not posted.
        notes.queueNotification(18002, "First", NotificationHelper.LevelAlways);
        notes.queueNotification(18001, "Detail", NotificationHelper.LevelError);
        // Polls until checkNotifications returns true, meaning the queue was handled and "First"
        // was posted.
        await(BxService::checkNotifications);
        assertTrue(notes.getPendingNotifications().isEmpty());
        // Within 3 s of the last one shown, the next waits in the queue.
        notes.queueNotification(18003, "Second", NotificationHelper.LevelAlways);
        // "Second" comes within 3 s of "First", so it is not posted and stays in the queue.
        assertFalse(BxService.checkNotifications());
        assertEquals(1, notes.getPendingNotifications().size());
        // The latest postNotification is still "First", and "Detail" was never posted.
        assertEquals("First", hostGot("postNotification").getStringExtra("text"));
    }

    @Test
    public void aFailedJobCycleStillSchedulesTheNext() {
        start("token-job-fails");
        runService();
        // The service is already built, so only the cycle run by the job sees the missing manager.
        BxManager.getInstance().releaseServices(); // the cycle finds no manager and throws
        runJob();
        // Even after the failure the next job is pending, with a minimum latency of 120000 ms.
        assertEquals(120000L, scheduler().getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void ongoingModeRunsTheServiceInTheForeground() {
        start("token-ongoing").getNotifications().setNotificationOngoing(true);
        // In ongoing mode the service runs in the foreground under a notification titled "WiFi
        // Monitor".
        Notification ongoing = shadowOf(runService()).getLastForegroundNotification();
        assertEquals("WiFi Monitor", shadowOf(ongoing).getContentTitle());
    }
}
