/*
 * Drives the library's recurring work: runCycle makes one pass over the manager's components, and
 * runPeriodicTasks launches a background AsyncTask that posts each kind of queued data once its
 * interval has elapsed. Each upload kind keeps a last-run timestamp in a field, which its setter
 * mirrors to persistent storage under a named key and loadSettings reads back on the first getter
 * call. A task is due when its timestamp is older than now minus its interval, and several kinds
 * use a shorter interval while Wi-Fi is connected and a longer one otherwise. periodicStarted
 * marks a running background pass and blocks a second one for up to five minutes.
 */
package com.rallerix.library;

import android.os.AsyncTask;
import android.os.Build;

public class PeriodicTasks {
    /**
     * Static, so it is shared by all instances, and each constructor call replaces it.
     */
    private static BxManager manager = null;
    /**
     * True until loadSettings has read the persisted timestamps once; every getter calls
     * loadSettings, so the first read loads them and later reads skip the load.
     */
    private Boolean settingsPending = true;
    private Long lastBatteryCheck = 0L;
    private Long batteryCheckInterval = 120000L; // check battery level every 2 min
    private Long lastPeriodicRun = 0L;
    private Long periodicInterval = 900000L; // every 15 min
    private Long lastConnectionCheck = 0L;
    private Long connectionCheckInterval = 300000L; // every 5 min
    /**
     * -1 means no background pass has started yet, which lets the first one start even while
     * approval is busy. It holds the start time while a pass runs and 0 once the pass finishes.
     */
    private Long periodicStarted = -1L;
    private Long periodicStartTimeout = 300000L; // five minutes
    private Long lastSettingsWifi = 0L;
    /**
     * Settings refresh interval used while the current settings are not valid: 600,000 ms, or 10
     * minutes, instead of a day.
     */
    private Long invalidSettingsInterval = 600000L;
    private Long settingsInterval = 86400000L; // one day
    private Long lastPluggedFlush = 0L;
    private Long lastScans = 0L;
    private Long lastFeedbacks = 0L;
    private Long feedbacksInterval = 60000L;
    private Long lastDiagnostics = 0L;
    private Long diagnosticsInterval = 60000L; // post diagnostics every minute when connected
    private Long diagnosticsIdleInterval = 86400000L; // post diagnostics every day when idle
    private Long lastCaptives = 0L;
    private Long lastDataUsage = 0L;
    private Long lastSpeed = 0L;
    private Long speedInterval = 300000L; // every 5 min
    private Long lastAnalytics = 0L;
    private Long lastFrequents = 0L;
    private Long lastAssets = 0L;
    private Long assetsInterval = 86400000L; // one day
    private Long lastProfilesCheck = 0L;
    private Long profilesInterval = 900000L; // every 15 minutes
    /**
     * Last plug state seen by the background pass. It is persisted as "PluggedIn" and reloaded by
     * loadSettings, so a change is detected against the stored state.
     */
    private Boolean pluggedIn = false;
    /**
     * Kept only in memory; starting at 0 makes the first background pass run the preapproval
     * check.
     */
    private Long lastPreapprovalCheck = 0L;

    //
    // Objects
    //

    public PeriodicTasks(BxManager manager) {
        // Throwable is caught so that a failure in scheduleInitialWork is logged instead of
        // escaping the constructor. The manager is assigned first because scheduleInitialWork
        // reads it.
        try {
            PeriodicTasks.manager = manager;
            scheduleInitialWork();
        } catch (Throwable ex) {
            Log2.error(ex);
        }
    }

    //
    // Housework
    //

    public void loadSettings() {
        if (settingsPending) {
            // Zero makes runPeriodicTasks take its first-connection-check path on the next call,
            // where the connection-check interval test then passes at once.
            lastConnectionCheck = 0L; // force a check on first time running

            // Each timestamp falls back to 0 when its key is missing, so a task that has never run
            // is due immediately. lastPeriodicRun is not loaded and stays 0.
            lastSettingsWifi = manager.getPersists().getLong("SettingsWifiTicks", 0L);
            lastPluggedFlush = manager.getPersists().getLong("FlushPluggedInWifiTicks", 0L);
            lastScans = manager.getPersists().getLong("SendScansTicks", 0L);
            lastFeedbacks = manager.getPersists().getLong("SendFeedbacksTicks", 0L);
            lastDiagnostics = manager.getPersists().getLong("SendDiagnosticsTicks", 0L);
            lastCaptives = manager.getPersists().getLong("SendCaptivesTicks", 0L);
            lastDataUsage = manager.getPersists().getLong("SendDataUsageTicks", 0L);
            lastSpeed = manager.getPersists().getLong("SendSpeedTicks", 0L);
            lastAnalytics = manager.getPersists().getLong("SendAnalyticsTicks", 0L);
            lastFrequents = manager.getPersists().getLong("SendFrequentsTicks", 0L);
            lastAssets = manager.getPersists().getLong("RequestAssetsTicks", 0L);

            // Backdated by the profiles interval less one minute. With the 900,000 ms interval the
            // value is now minus 840,000, so the profiles check becomes due 60,000 ms later.
            lastProfilesCheck = Clock.currentTime() - profilesInterval + 60000L; // check almost immediately on startup

            pluggedIn = manager.getPersists().getBoolean("PluggedIn", pluggedIn);

            // Cleared last so the load happens once per instance. Setters never call loadSettings,
            // so a setter used before the first getter writes both the field and storage, and the
            // later load reads that stored value back.
            settingsPending = false;
        }
    }

    public void onHeartbeat() {
    }

    public void scheduleInitialWork() {
        // Runs only while "InitialWorkTicks" is absent or 0; storing the current time at the end
        // makes this a one-time step.
        if (manager.getPersists().getLong("InitialWorkTicks", 0L) == 0L) {
            // With force false, each setter writes only if its field is at least 28,800,000 ms (8
            // hours) old. Called from the constructor before loadSettings, the fields are still 0,
            // so the guard passes whenever the clock reads more than 8 hours.
            setLastScans(Clock.currentTime(), false);
            setLastFeedbacks(Clock.currentTime(), false);
            setLastDiagnostics(Clock.currentTime(), false);
            // Backdating by a settings interval minus 600,000 ms makes the first post due 10
            // minutes from now while connected. For example, with a setting of 3,600,000 the
            // stored value is now minus 3,000,000, and the connected test in runPeriodicTasks,
            // which uses the same setting, passes once 600,000 ms more have elapsed.
            setLastCaptives(Clock.currentTime() - manager.getSettings().getLong(42) + 600000L, false);
            setLastDataUsage(Clock.currentTime() - manager.getSettings().getLong(55) + 600000L, false);
            setLastSpeed(Clock.currentTime(), false);
            setLastAnalytics(Clock.currentTime() - manager.getSettings().getLong(40) + 600000L, false);
            setLastFrequents(Clock.currentTime() - manager.getSettings().getLong(38) + 600000L, false);

            manager.getPersists().putLong("InitialWorkTicks", Clock.currentTime());
            manager.getPersists().beginBatch();
        }
    }

    public void onResume() {
        // Resumes approval first, then runs a full cycle immediately.
        manager.getApproval().resume();

        runCycle();
    }

    public void runCycle() {
        // beginWork gates the whole cycle: when it returns false nothing runs. When it returns
        // true, the finally block calls endWork and endUpdate on every exit, including the early
        // returns below.
        if (manager.getApproval().beginWork()) {
            try {
                TaskTracker.checkTasks();

                // report the current suspension
                if (manager.getControl().isSuspended()) {
                    String suspendState = "";

                    // Reason codes 1 to 4 become a phrase ending in a space. Any other code yields
                    // no phrase, giving for example "Suspended indefinitely".
                    switch (manager.getControl().getSuspendReason()) {
                        case 1:
                            suspendState = "by server ";
                            break;
                        case 2:
                            suspendState = "due to user intervention ";
                            break;
                        case 3:
                            suspendState = "due to battery level ";
                            break;
                        case 4:
                            suspendState = "due to policy ";
                            break;
                        default:
                            suspendState = "";
                    }

                    String suspendStatePeriod = "indefinitely";
                    // Long.MAX_VALUE is treated as open-ended. Any shorter duration is formatted,
                    // giving for example "Suspended due to battery level for ..." followed by the
                    // span.
                    if (manager.getControl().getSuspendDuration() < Long.MAX_VALUE) {
                        suspendStatePeriod = "for " + FormatUtils.timeSpan(manager.getControl().getSuspendDuration(), false);
                    }

                    Console.write("Suspended " + suspendState + suspendStatePeriod);
                    Log2.debug("APP Suspended " + suspendState + suspendStatePeriod);

                    // Called after the report, and the reason is read again afterwards, so the
                    // server check below sees the state after the update.
                    manager.getControl().updateSuspension();

                    // Reason 1 ends the cycle here, before any Wi-Fi or approval work. Other
                    // reasons continue, so a device suspended for another reason still runs the
                    // steps below.
                    if (manager.getControl().getSuspendReason() == 1) {
                        // stop when suspended by server
                        return;
                    }
                }

                manager.getWifi().beginUpdate();
                manager.getWifi().refresh();
                manager.getAnalytics().update();

                checkBatteryLevel();

                manager.getServer().processQueue();
                manager.getDatabase().maintain();

                manager.getApproval().checkState();
                manager.getApproval().checkNetworks();
                manager.getApproval().checkTimers();
                manager.getApproval().checkRequests();

                // When Wi-Fi is sleeping, the state, network, timer and request checks above still
                // run. Scan, connection, approval, quality and captive processing, the periodic
                // tasks and the service updates are skipped.
                if (manager.getWifi().isSleeping()) {
                    // exit early when sleeping
                    return;
                }

                manager.getApproval().processScans();
                manager.getApproval().processConnection();
                manager.getApproval().processApprovals();
                manager.getApproval().processQuality();
                manager.getApproval().processCaptive();

                // Only launches the background pass when that method's own guards allow; the
                // uploads themselves run off this thread.
                runPeriodicTasks();

                updateServices();

                BxApproval.ConnectedState connectedState = manager.getApproval().getConnectedState();
                // Refreshes only in these five states; any other state, such as scanning or
                // connecting, skips both calls.
                if ((connectedState == BxApproval.ConnectedState.CONNECTED) || (connectedState == BxApproval.ConnectedState.POOR_CONNECTION) ||
                        (connectedState == BxApproval.ConnectedState.SLOW_INTERNET) || (connectedState == BxApproval.ConnectedState.NO_INTERNET) ||
                        (connectedState == BxApproval.ConnectedState.SIGN_IN_REQUIRED)) {
                    ConnectionManager.refreshConnection();
                    ConnectionManager.refreshStatus();
                }
            } catch (Throwable ex) {
                // Logged and swallowed, so one failing component ends this cycle without escaping
                // to the caller.
                Log2.error(ex, false);
            } finally {
                manager.getWifi().endUpdate();
                manager.getApproval().endWork();
            }
        }
    }

    public Boolean isStartedRecently() {
        // True while periodicStarted lies within the last five minutes. Because a finished pass
        // resets it to 0 and it starts at -1, this is false when the last pass has finished or
        // when none started in that window.
        return periodicStarted >= Clock.currentTime() - periodicStartTimeout;
    }

    public void runPeriodicTasks() {
        // Nothing runs while Wi-Fi is scanning or associating, unless an SSID is already known.
        if ((!manager.getWifi().isScanning() && !manager.getWifi().isAssociating()) || manager.getWifi().hasSsid()) {
            // first connection check after a reset
            if ((getLastPeriodicRun() == 0L) || (getLastConnectionCheck() == 0L)) {
                if (getLastPeriodicRun() < Clock.currentTime() - periodicInterval) {
                    setLastPeriodicRun(Clock.currentTime());

                    if (manager.getSettings().isEnabled(96)) {
                        manager.getDataUsage().update(false);
                    }
                }

                if (getLastConnectionCheck() < Clock.currentTime() - connectionCheckInterval) {
                    setLastConnectionCheck(Clock.currentTime());
                    manager.getDataSpans().update();
                }
            }

            // Starts a pass when approval is idle, or regardless of approval for the very first
            // pass, while periodicStarted is still -1.
            if (!manager.getApproval().isBusy() || (periodicStarted < 0L)) {
                // Also requires the previous start to be more than five minutes old. A finished
                // pass has reset periodicStarted to 0, which always passes; a pass started under
                // five minutes ago blocks a new one and logs that the tasks are busy, while one
                // running longer no longer blocks.
                if (periodicStarted < Clock.currentTime() - periodicStartTimeout) {
                    periodicStarted = Clock.currentTime();

                    try {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                TaskTracker.start(this, "PeriodicTasks");

                                try {
                                    // flush on plug in when wifi connected
                                    if (pluggedIn != manager.getDevice().isPluggedIn()) {
                                        pluggedIn = manager.getDevice().isPluggedIn();
                                        manager.getPersists().putBoolean("PluggedIn", pluggedIn);
                                        manager.getPersists().beginBatch();

                                        if (pluggedIn && manager.getWifi().isConnected()) {
                                            // A full flush happens at most once per setting 115
                                            // interval. The flush time is persisted, and the
                                            // upload timestamps are zeroed directly, without
                                            // storing them, so the scan, captive, data-usage and
                                            // analytics checks later in this same pass find them
                                            // due.
                                            if (lastPluggedFlush < Clock.currentTime() - manager.getSettings().getLong(115)) {
                                                Log2.debug("APP Plugged in, flush all");

                                                lastPluggedFlush = Clock.currentTime();
                                                manager.getPersists().putLong("FlushPluggedInWifiTicks", lastPluggedFlush);
                                                manager.getPersists().beginBatch();

                                                // Final ticks of 0 make the final-transactions check
                                                // below due in this same pass.
                                                manager.getTransactions().setFinalTicks(0L, true);

                                                lastScans = 0L;
                                                lastCaptives = 0L;
                                                lastDataUsage = 0L;
                                                lastAnalytics = 0L;
                                            } else {
                                                // Inside the flush interval only transactions are
                                                // flushed; the upload timestamps are left alone.
                                                Log2.debug("APP Plugged in, flush transactions");

                                                manager.getTransactions().setFinalTicks(0L, true);
                                            }
                                        } else {
                                            if (pluggedIn) {
                                                Log2.debug("APP Plugged in");
                                            } else {
                                                Log2.debug("APP Unplugged");
                                            }
                                        }
                                    }

                                    manager.getRecord().update();

                                    // update settings
                                    if (getLastSettingsWifi() < Clock.currentTime() - (manager.getSettings().isValid() ? settingsInterval : invalidSettingsInterval)) {
                                        manager.getSettings().refresh();
                                        setLastSettingsWifi(Clock.currentTime());
                                    }

                                    // schedule a preapproved request when the last one is too old
                                    if (lastPreapprovalCheck < Clock.currentTime() - 60000L) {
                                        lastPreapprovalCheck = Clock.currentTime();

                                        // Schedules only when the last preapproval request is
                                        // older than setting 75 and Wi-Fi reports stable. Entries
                                        // older than setting 110 are first removed and the table
                                        // compacted.
                                        if ((manager.getPreapproval().getLastRequest() < Clock.currentTime() -
                                                manager.getSettings().getLong(75)) && manager.getWifi().isStable()) {
                                            manager.getPreapprovalTable().removeOlderThan(manager.getSettings().getLong(110));
                                            manager.getPreapprovalTable().compact();

                                            if (!manager.getPreapproval().isInPreviousRegion()) {
                                                Log2.debug("Schedule a preapproved request");
                                                manager.getPreapproval().schedule(Clock.currentTime(), true);

                                                // When setting 49 is at most 32, also queues
                                                // notification 18025 at error level, requests a
                                                // location update and stores the location's current
                                                // region on the preapproval.
                                                if (manager.getSettings().getInt(49) <= 32) {
                                                    manager.getNotifications().queueNotification(18025, "", NotificationHelper.LevelError);
                                                    manager.getLocation().requestUpdate(true, true);
                                                    manager.getPreapproval().setRegion(manager.getLocation().getRegion());
                                                }
                                            } else {
                                                Log2.debug("APP Delay preapproval while in previous region");
                                            }
                                        }
                                    }

                                    // next cycle roughly 15 min (900 sec) from when last cycle started
                                    if (getLastPeriodicRun() < Clock.currentTime() - periodicInterval) {
                                        setLastPeriodicRun(Clock.currentTime());

                                        if (manager.getSettings().isEnabled(96)) {
                                            manager.getDataUsage().update(false);
                                        }
                                    }

                                    // next cycle roughly 5 min (300 sec) from when last cycle started
                                    if (getLastConnectionCheck() < Clock.currentTime() - connectionCheckInterval) {
                                        setLastConnectionCheck(Clock.currentTime());
                                        manager.getDataSpans().update();
                                    }

                                    // Every pass ticks the frequents component, whether or not
                                    // frequents are due to be posted.
                                    manager.getFrequents().onTick();

                                    // send frequents, sooner when connected
                                    if ((getLastFrequents() < Clock.currentTime() - manager.getSettings().getLong(38) && manager.getWifi().isConnected()) ||
                                            (getLastFrequents() < Clock.currentTime() - manager.getSettings().getLong(39))) {
                                        // Stored with force true before posting, so even a
                                        // disabled or empty post waits a full interval.
                                        setLastFrequents(Clock.currentTime(), true);

                                        if (manager.getSettings().isEnabled(97)) {
                                            // Posts only when the frequents table holds at least
                                            // one entry.
                                            if (manager.getFrequentsTable().getEntries().size() > 0) {
                                                manager.getServer().postFrequents();
                                            }
                                        } else {
                                            Log2.debug("APP Don't post frequents");
                                        }
                                    }

                                    // send final transactions
                                    if ((manager.getTransactions().getFinalTicks() < (Clock.currentTime() - manager.getSettings().getLong(35)))) {
                                        manager.getTransactions().setFinalTicks(Clock.currentTime(), true);

                                        if (manager.getSettings().isEnabled(102)) {
                                            manager.getTransactions().postFinal();
                                        } else {
                                            Log2.debug("APP Don't post final transactions");
                                        }
                                    }

                                    // send scans, sooner when connected
                                    if ((getLastScans() < Clock.currentTime() - manager.getSettings().getLong(53) && manager.getWifi().isConnected()) ||
                                            (getLastScans() < Clock.currentTime() - manager.getSettings().getLong(54))) {
                                        setLastScans(Clock.currentTime(), true);

                                        // When scan posting is disabled, the stored cell and Wi-Fi
                                        // scans are cleared instead of posted; data usage and
                                        // speed records below are cleared the same way when their
                                        // setting is off.
                                        if (manager.getSettings().isEnabled(98)) {
                                            manager.getServer().postScans();
                                        } else {
                                            Log2.debug("APP Don't post scans");

                                            manager.getCellScanTable().clear();
                                            manager.getWifiScanTable().clear();
                                        }
                                    }

                                    // send feedbacks every minute
                                    if ((getLastFeedbacks() < Clock.currentTime() - feedbacksInterval)) {
                                        setLastFeedbacks(Clock.currentTime(), true);
                                        manager.getServer().postFeedbacks();
                                    }

                                    // send diagnostics every minute while connected, every day otherwise
                                    if ((getLastDiagnostics() < Clock.currentTime() - diagnosticsInterval && manager.getWifi().isConnected()) ||
                                            (getLastDiagnostics() < Clock.currentTime() - diagnosticsIdleInterval)) {
                                        setLastDiagnostics(Clock.currentTime(), true);
                                        manager.getServer().postDiagnostics();
                                    }

                                    // send captives, sooner when connected
                                    if ((getLastCaptives() < Clock.currentTime() - manager.getSettings().getLong(42) && manager.getWifi().isConnected()) ||
                                            (getLastCaptives() < Clock.currentTime() - manager.getSettings().getLong(43))) {
                                        setLastCaptives(Clock.currentTime(), true);

                                        if (manager.getSettings().isEnabled(99)) {
                                            manager.getCaptive().getResults().post();
                                        } else {
                                            Log2.debug("APP Don't post captives");
                                        }
                                    }

                                    // send data usage, sooner when connected
                                    if ((getLastDataUsage() < Clock.currentTime() - manager.getSettings().getLong(55) && manager.getWifi().isConnected()) ||
                                            (getLastDataUsage() < Clock.currentTime() - manager.getSettings().getLong(56))) {
                                        setLastDataUsage(Clock.currentTime(), true);

                                        // Data usage and data spans share setting 96, the same
                                        // setting that gates the data-usage updates above.
                                        if (manager.getSettings().isEnabled(96)) {
                                            manager.getDataUsage().post();
                                            manager.getDataSpans().post();
                                        } else {
                                            Log2.debug("APP Don't post data usage and spans");

                                            manager.getDataUsageTable().clearAll();
                                        }
                                    }

                                    // send speeds every 5 min
                                    if ((getLastSpeed() < Clock.currentTime() - speedInterval)) {
                                        setLastSpeed(Clock.currentTime(), true);

                                        if (manager.getSettings().isEnabled(100)) {
                                            manager.getQuality().flushSpeedRecords();
                                        } else {
                                            Log2.debug("APP Don't post speeds");

                                            manager.getSpeedTable().clear();
                                        }
                                    }

                                    // send analytics, sooner when connected
                                    if ((getLastAnalytics() < Clock.currentTime() - manager.getSettings().getLong(40) && manager.getWifi().isConnected()) ||
                                            (getLastAnalytics() < Clock.currentTime() - manager.getSettings().getLong(41))) {
                                        setLastAnalytics(Clock.currentTime(), true);

                                        if (manager.getSettings().isEnabled(101)) {
                                            manager.getAnalytics().post();
                                        } else {
                                            Log2.debug("APP Don't post analytics");
                                        }
                                    }

                                    // request assets, once a day
                                    if (getLastAssets() < Clock.currentTime() - assetsInterval) {
                                        // The assets timestamp is persisted on every request, and
                                        // loadSettings reads it back, so the daily interval also
                                        // applies to a new instance.
                                        setLastAssets(Clock.currentTime());
                                        manager.getAssets().request(false);
                                    }

                                    // Uses the in-memory timestamp set in loadSettings, so it is
                                    // never persisted and first fires about a minute after the
                                    // load.
                                    if (lastProfilesCheck < Clock.currentTime() - profilesInterval) {
                                        lastProfilesCheck = Clock.currentTime();
                                        manager.getProfiles().update();
                                    }

                                    // Cleared here on success and again in onPostExecute, so
                                    // periodicStarted is 0 after a pass even when the body threw
                                    // and skipped this line.
                                    periodicStarted = 0L;
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }

                                // Outside the try, so end always pairs with start even when the
                                // body throws.
                                TaskTracker.end(this);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                try {
                                    // onPostExecute runs on the main thread after doInBackground
                                    // returns, which covers a pass whose body threw before its own
                                    // reset.
                                    periodicStarted = 0L;
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }
                            }
                        };

                        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside
                        // other AsyncTasks, which execute() runs one at a time from that version
                        // on; earlier versions only offer execute().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            task.execute();
                        }
                    } catch (Throwable ex) {
                        Log2.error(ex);
                    }
                } else {
                    Log2.debug("APP Periodic tasks are busy");
                }
            }
        }
    }

    public void checkBatteryLevel() {
        // Checks at most every two minutes and never while already suspended, so a battery
        // suspension is not issued again on every cycle.
        if (!manager.getControl().isSuspended() && (lastBatteryCheck < Clock.currentTime() - batteryCheckInterval)) {
            Log2.debug("APP Check battery level: " + manager.getDevice().getBatteryLevel().toString() + ((manager.getDevice().isPluggedIn() ? "*" : "")));

            lastBatteryCheck = Clock.currentTime();

            // Suspends only when unplugged and below the setting 4 threshold. The duration comes
            // from setting 3, and reason 3 is the code runCycle reports as "due to battery level".
            if ((!manager.getDevice().isPluggedIn()) &&
                    (manager.getDevice().getBatteryLevel() < manager.getSettings().getInt(4))) {
                Log2.debug("APP Suspend due to battery level: " + manager.getDevice().getBatteryLevel().toString() + ((manager.getDevice().isPluggedIn() ? "*" : "")));
                manager.getControl().suspend(manager.getSettings().getLong(3), 3);
            }
        }
    }

    private void updateServices() {
        // Called at the end of each cycle that is not cut short by sleep or a server suspension,
        // after the periodic pass has been launched.
        manager.getPreapproval().update();
        manager.getActions().update();
    }

    public void resetTicks() {
        // Makes every upload due on the next background pass. The final ticks and the in-memory
        // timestamps go to 0 without being persisted, so a new instance would reload the stored
        // values. The assets, settings, periodic-run and connection-check timestamps are left
        // unchanged.
        manager.getTransactions().setFinalTicks(0L, true);

        lastScans = 0L;
        lastFeedbacks = 0L;
        lastDiagnostics = 0L;
        lastCaptives = 0L;
        lastDataUsage = 0L;
        lastSpeed = 0L;
        lastAnalytics = 0L;
        lastFrequents = 0L;

        manager.getTransactions().setSentTicks(0L);
    }

    //
    // Properties
    //

    public Long getLastPeriodicRun() {
        // Each getter calls loadSettings first, so whichever getter is read first triggers the
        // one-time load.
        loadSettings();
        return lastPeriodicRun;
    }

    public Long getLastConnectionCheck() {
        loadSettings();
        return lastConnectionCheck;
    }

    public Long getLastSettingsWifi() {
        loadSettings();
        return lastSettingsWifi;
    }

    public Long getLastScans() {
        loadSettings();
        return lastScans;
    }

    public Long getLastFeedbacks() {
        loadSettings();
        return lastFeedbacks;
    }

    public Long getLastDiagnostics() {
        loadSettings();
        return lastDiagnostics;
    }

    public Long getLastCaptives() {
        loadSettings();
        return lastCaptives;
    }

    public Long getLastDataUsage() {
        loadSettings();
        return lastDataUsage;
    }

    public Long getLastSpeed() {
        loadSettings();
        return lastSpeed;
    }

    public Long getLastAnalytics() {
        loadSettings();
        return lastAnalytics;
    }

    public Long getLastFrequents() {
        loadSettings();
        return lastFrequents;
    }

    public Long getLastAssets() {
        loadSettings();
        return lastAssets;
    }

    public void setLastPeriodicRun(Long value) {
        // This setter and setLastConnectionCheck keep the value in memory only, unlike the setters
        // that follow.
        lastPeriodicRun = value;
    }

    public void setLastConnectionCheck(Long value) {
        lastConnectionCheck = value;
    }

    public void setLastSettingsWifi(Long value) {
        // Persisted, so loadSettings on a new instance restores the settings refresh schedule.
        lastSettingsWifi = value;
        manager.getPersists().putLong("SettingsWifiTicks", lastSettingsWifi);
        manager.getPersists().beginBatch();
    }

    public void setLastScans(Long value, Boolean force) {
        // Without force, the write happens only when the current timestamp is at least 28,800,000
        // ms (8 hours) old, so a recent timestamp is kept. With force true it always writes. Each
        // upload setter below uses the same guard.
        if (force || (lastScans <= Clock.currentTime() - 28800000L)) {
            lastScans = value;
            manager.getPersists().putLong("SendScansTicks", lastScans);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastFeedbacks(Long value, Boolean force) {
        if (force || (lastFeedbacks <= Clock.currentTime() - 28800000L)) {
            lastFeedbacks = value;
            manager.getPersists().putLong("SendFeedbacksTicks", lastFeedbacks);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastDiagnostics(Long value, Boolean force) {
        if (force || (lastDiagnostics <= Clock.currentTime() - 28800000L)) {
            lastDiagnostics = value;
            manager.getPersists().putLong("SendDiagnosticsTicks", lastDiagnostics);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastCaptives(Long value, Boolean force) {
        if (force || (lastCaptives <= Clock.currentTime() - 28800000L)) {
            lastCaptives = value;
            manager.getPersists().putLong("SendCaptivesTicks", lastCaptives);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastDataUsage(Long value, Boolean force) {
        if (force || (lastDataUsage <= Clock.currentTime() - 28800000L)) {
            lastDataUsage = value;
            manager.getPersists().putLong("SendDataUsageTicks", lastDataUsage);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastSpeed(Long value, Boolean force) {
        if (force || (lastSpeed <= Clock.currentTime() - 28800000L)) {
            lastSpeed = value;
            manager.getPersists().putLong("SendSpeedTicks", lastSpeed);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastAnalytics(Long value, Boolean force) {
        if (force || (lastAnalytics <= Clock.currentTime() - 28800000L)) {
            lastAnalytics = value;
            manager.getPersists().putLong("SendAnalyticsTicks", lastAnalytics);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastFrequents(Long value, Boolean force) {
        if (force || (lastFrequents <= Clock.currentTime() - 28800000L)) {
            lastFrequents = value;
            manager.getPersists().putLong("SendFrequentsTicks", lastFrequents);
            manager.getPersists().beginBatch();
        }
    }

    public void setLastAssets(Long value) {
        // Always persists, since this setter has no force parameter.
        lastAssets = value;
        manager.getPersists().putLong("RequestAssetsTicks", lastAssets);
        manager.getPersists().beginBatch();
    }
}
