package com.rallerix.library;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Drives the foreground work cycle and the timed uploads. Every tick is a Clock.currentTime()
 * value in ms, and a tick of 0 makes its task due on the next pass.
 */
public class PeriodicTasks {
    /**
     * Static and overwritten by every constructor, so all instances share the most recently passed
     * manager.
     */
    private static BxManager appContext = null;
    /**
     * Persisted ticks are read once and lazily, by the first getter call, rather than in the
     * constructor.
     */
    private Boolean settingsPending = true;
    private Long lastBatteryCheck = 0L;
    private Long batteryCheckInterval = 120000L; // check battery level every 2 min
    private Long lastPeriodicRun = 0L;
    private Long periodicInterval = 900000L; // every 15 min
    private Long lastConnectionCheck = 0L;
    private Long connectionCheckInterval = 300000L; // every 5 min
    /**
     * -1 means never launched and 0 means the last background run finished; any other value is the
     * launch time of a run still in progress.
     */
    private Long periodicStarted = -1L;
    private Long periodicStartTimeout = 300000L; // five minutes
    private Long lastSettingsWifi = 0L;
    /**
     * Used as the settings refresh interval (10 min) while the settings are not valid; see the
     * "update settings" step.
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
    private Boolean pluggedIn = false;
    private Long lastPreapprovalCheck = 0L;

    //
    // Objects
    //

    public PeriodicTasks(BxManager appContext) {
        try {
            PeriodicTasks.appContext = appContext;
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
            // The connection check tick is never persisted, so a fresh process always runs the
            // inline check in runPeriodicTasks first.
            lastConnectionCheck = 0L; // force a check on first time running

            lastSettingsWifi = appContext.getPersists().getLong("SettingsWifiTicks", 0L);
            lastPluggedFlush = appContext.getPersists().getLong("FlushPluggedInWifiTicks", 0L);
            lastScans = appContext.getPersists().getLong("SendScansTicks", 0L);
            lastFeedbacks = appContext.getPersists().getLong("SendFeedbacksTicks", 0L);
            lastDiagnostics = appContext.getPersists().getLong("SendDiagnosticsTicks", 0L);
            lastCaptives = appContext.getPersists().getLong("SendCaptivesTicks", 0L);
            lastDataUsage = appContext.getPersists().getLong("SendDataUsageTicks", 0L);
            lastSpeed = appContext.getPersists().getLong("SendSpeedTicks", 0L);
            lastAnalytics = appContext.getPersists().getLong("SendAnalyticsTicks", 0L);
            lastFrequents = appContext.getPersists().getLong("SendFrequentsTicks", 0L);
            lastAssets = appContext.getPersists().getLong("RequestAssetsTicks", 0L);

            // With profilesInterval 900000 this sets the tick to now - 840000, so the profiles
            // update becomes due 60 s after startup.
            lastProfilesCheck = Clock.currentTime() - profilesInterval + 60000L; // check almost immediately on startup

            pluggedIn = appContext.getPersists().getBoolean("PluggedIn", pluggedIn);

            settingsPending = false;
        }
    }

    public void onHeartbeat() {
    }

    /**
     * Runs only on the first start, while InitialWorkTicks is 0. The non-forced setters write here
     * because their fields are still 0, which is always at least 8 h old.
     */
    public void scheduleInitialWork() {
        if (appContext.getPersists().getLong("InitialWorkTicks", 0L) == 0L) {
            setLastScans(Clock.currentTime(), false);
            setLastFeedbacks(Clock.currentTime(), false);
            setLastDiagnostics(Clock.currentTime(), false);
            // Backdating by the setting's interval, minus 10 min, makes the first connected
            // captives post due about 10 min after install. The same applies to the three lines
            // below.
            setLastCaptives(Clock.currentTime() - appContext.getSettings().getLong(42) + 600000L, false);
            setLastDataUsage(Clock.currentTime() - appContext.getSettings().getLong(55) + 600000L, false);
            setLastSpeed(Clock.currentTime(), false);
            setLastAnalytics(Clock.currentTime() - appContext.getSettings().getLong(40) + 600000L, false);
            setLastFrequents(Clock.currentTime() - appContext.getSettings().getLong(38) + 600000L, false);

            appContext.getPersists().putLong("InitialWorkTicks", Clock.currentTime());
            appContext.getPersists().beginBatch();
        }
    }

    public void onResume() {
        appContext.getApproval().resume();

        runCycle();
    }

    public void runCycle() {
        // endUpdate and endWork in the finally block run only when beginWork succeeded, and they
        // also run on both early returns below.
        if (appContext.getApproval().beginWork()) {
            try {
                TaskTracker.checkTasks();

                // report the current suspension
                if (appContext.getControl().isSuspended()) {
                    String suspendState = "";

                    switch (appContext.getControl().getSuspendReason()) {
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
                    // A duration of Long.MAX_VALUE is reported as indefinite.
                    if (appContext.getControl().getSuspendDuration() < Long.MAX_VALUE) {
                        suspendStatePeriod = "for " + FormatUtils.timeSpan(appContext.getControl().getSuspendDuration(), false);
                    }

                    Console.write("Suspended " + suspendState + suspendStatePeriod);
                    Log2.debug("APP Suspended " + suspendState + suspendStatePeriod);

                    // The reason is read again after this call, so the suspension as updated here
                    // decides whether the cycle stops.
                    appContext.getControl().updateSuspension();

                    if (appContext.getControl().getSuspendReason() == 1) {
                        // stop when suspended by server
                        return;
                    }
                }

                appContext.getWifi().beginUpdate();
                appContext.getWifi().refresh();
                appContext.getAnalytics().update();

                checkBatteryLevel();

                appContext.getServer().processQueue();
                appContext.getDatabase().maintain();

                appContext.getApproval().checkState();
                appContext.getApproval().checkNetworks();
                appContext.getApproval().checkTimers();
                appContext.getApproval().checkRequests();

                // While sleeping, the approval checks above still run, but scans, periodic tasks
                // and service updates do not.
                if (appContext.getWifi().isSleeping()) {
                    // exit early when sleeping
                    return;
                }

                appContext.getApproval().processScans();
                appContext.getApproval().processConnection();
                appContext.getApproval().processApprovals();
                appContext.getApproval().processQuality();
                appContext.getApproval().processCaptive();

                runPeriodicTasks();

                updateServices();

                BxApproval.ConnectedState connectedState = appContext.getApproval().getConnectedState();
                // Connection and status are refreshed only in states where a network is
                // associated, including ones without working internet.
                if ((connectedState == BxApproval.ConnectedState.CONNECTED) || (connectedState == BxApproval.ConnectedState.POOR_CONNECTION) ||
                        (connectedState == BxApproval.ConnectedState.SLOW_INTERNET) || (connectedState == BxApproval.ConnectedState.NO_INTERNET) ||
                        (connectedState == BxApproval.ConnectedState.SIGN_IN_REQUIRED)) {
                    ConnectionManager.refreshConnection();
                    ConnectionManager.refreshStatus();
                }
            } catch (Throwable ex) {
                Log2.error(ex, false);
            } finally {
                appContext.getWifi().endUpdate();
                appContext.getApproval().endWork();
            }
        }
    }

    public Boolean isStartedRecently() {
        return periodicStarted >= Clock.currentTime() - periodicStartTimeout;
    }

    public void runPeriodicTasks() {
        // Skipped while a scan or association is in progress, unless an SSID is already present.
        if ((!appContext.getWifi().isScanning() && !appContext.getWifi().isAssociating()) || appContext.getWifi().hasSsid()) {
            // first connection check after a reset
            if ((getLastPeriodicRun() == 0L) || (getLastConnectionCheck() == 0L)) {
                if (getLastPeriodicRun() < Clock.currentTime() - periodicInterval) {
                    setLastPeriodicRun(Clock.currentTime());

                    if (appContext.getSettings().isEnabled(96)) {
                        appContext.getDataUsage().update(false);
                    }
                }

                if (getLastConnectionCheck() < Clock.currentTime() - connectionCheckInterval) {
                    setLastConnectionCheck(Clock.currentTime());
                    appContext.getDataSpans().update();
                }
            }

            // A new background run starts only when approval is idle or no run has ever started.
            if (!appContext.getApproval().isBusy() || (periodicStarted < 0L)) {
                // A run that has not cleared periodicStarted within 5 min is treated as stuck, so
                // another may start. Values of 0 and -1 always pass.
                if (periodicStarted < Clock.currentTime() - periodicStartTimeout) {
                    periodicStarted = Clock.currentTime();

                    try {
                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                TaskTracker.start(this, "PeriodicTasks");

                                try {
                                    // flush on plug in when wifi connected
                                    if (pluggedIn != appContext.getDevice().isPluggedIn()) {
                                        pluggedIn = appContext.getDevice().isPluggedIn();
                                        appContext.getPersists().putBoolean("PluggedIn", pluggedIn);
                                        appContext.getPersists().beginBatch();

                                        if (pluggedIn && appContext.getWifi().isConnected()) {
                                            // A full flush happens at most once per setting 115
                                            // interval. A plug-in inside that window flushes only
                                            // the final transactions.
                                            if (lastPluggedFlush < Clock.currentTime() - appContext.getSettings().getLong(115)) {
                                                Log2.debug("APP Plugged in, flush all");

                                                lastPluggedFlush = Clock.currentTime();
                                                appContext.getPersists().putLong("FlushPluggedInWifiTicks", lastPluggedFlush);
                                                appContext.getPersists().beginBatch();

                                                // Zeroing the final tick and the ticks below makes
                                                // those posts due later in this same pass.
                                                appContext.getTransactions().setFinalTicks(0L, true);

                                                lastScans = 0L;
                                                lastCaptives = 0L;
                                                lastDataUsage = 0L;
                                                lastAnalytics = 0L;
                                            } else {
                                                Log2.debug("APP Plugged in, flush transactions");

                                                appContext.getTransactions().setFinalTicks(0L, true);
                                            }
                                        } else {
                                            if (pluggedIn) {
                                                Log2.debug("APP Plugged in");
                                            } else {
                                                Log2.debug("APP Unplugged");
                                            }
                                        }
                                    }

                                    appContext.getRecord().update();

                                    // update settings
                                    if (getLastSettingsWifi() < Clock.currentTime() - (appContext.getSettings().isValid() ? settingsInterval : invalidSettingsInterval)) {
                                        appContext.getSettings().refresh();
                                        setLastSettingsWifi(Clock.currentTime());
                                    }

                                    // schedule a preapproved request when the last one is too old
                                    if (lastPreapprovalCheck < Clock.currentTime() - 60000L) {
                                        lastPreapprovalCheck = Clock.currentTime();

                                        if ((appContext.getPreapproval().getLastRequest() < Clock.currentTime() -
                                                appContext.getSettings().getLong(75)) && appContext.getWifi().isStable()) {
                                            // Entries older than setting 110 are removed and the
                                            // table compacted before a new request is scheduled.
                                            appContext.getPreapprovalTable().removeOlderThan(appContext.getSettings().getLong(110));
                                            appContext.getPreapprovalTable().compact();

                                            if (!appContext.getPreapproval().isInPreviousRegion()) {
                                                Log2.debug("Schedule a preapproved request");
                                                appContext.getPreapproval().schedule(Clock.currentTime(), true);

                                                if (appContext.getSettings().getInt(49) <= 32) {
                                                    appContext.getNotifications().queueNotification(18025, "", NotificationHelper.LevelError);
                                                    appContext.getLocation().requestUpdate(true, true);
                                                    appContext.getPreapproval().setRegion(appContext.getLocation().getRegion());
                                                }
                                            } else {
                                                Log2.debug("APP Delay preapproval while in previous region");
                                            }
                                        }
                                    }

                                    // next cycle roughly 15 min (900 sec) from when last cycle started
                                    if (getLastPeriodicRun() < Clock.currentTime() - periodicInterval) {
                                        setLastPeriodicRun(Clock.currentTime());

                                        if (appContext.getSettings().isEnabled(96)) {
                                            appContext.getDataUsage().update(false);
                                        }
                                    }

                                    // next cycle roughly 5 min (300 sec) from when last cycle started
                                    if (getLastConnectionCheck() < Clock.currentTime() - connectionCheckInterval) {
                                        setLastConnectionCheck(Clock.currentTime());
                                        appContext.getDataSpans().update();
                                    }

                                    appContext.getFrequents().onTick();

                                    // send frequents, sooner when connected
                                    if ((getLastFrequents() < Clock.currentTime() - appContext.getSettings().getLong(38) && appContext.getWifi().isConnected()) ||
                                            (getLastFrequents() < Clock.currentTime() - appContext.getSettings().getLong(39))) {
                                        // The tick advances even when posting is disabled, so the
                                        // disabled branch runs once per interval, not every pass.
                                        setLastFrequents(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(97)) {
                                            // No post is made while the table is empty.
                                            if (appContext.getFrequentsTable().getEntries().size() > 0) {
                                                appContext.getServer().postFrequents();
                                            }
                                        } else {
                                            Log2.debug("APP Don't post frequents");
                                        }
                                    }

                                    // send final transactions
                                    if ((appContext.getTransactions().getFinalTicks() < (Clock.currentTime() - appContext.getSettings().getLong(35)))) {
                                        // The tick is stored before posting, so a failing post
                                        // waits a full interval before it is retried.
                                        appContext.getTransactions().setFinalTicks(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(102)) {
                                            appContext.getTransactions().postFinal();
                                        } else {
                                            Log2.debug("APP Don't post final transactions");
                                        }
                                    }

                                    // send scans, sooner when connected
                                    if ((getLastScans() < Clock.currentTime() - appContext.getSettings().getLong(53) && appContext.getWifi().isConnected()) ||
                                            (getLastScans() < Clock.currentTime() - appContext.getSettings().getLong(54))) {
                                        setLastScans(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(98)) {
                                            appContext.getServer().postScans();
                                        } else {
                                            Log2.debug("APP Don't post scans");

                                            appContext.getCellScanTable().clear();
                                            appContext.getWifiScanTable().clear();
                                        }
                                    }

                                    // send feedbacks every minute
                                    if ((getLastFeedbacks() < Clock.currentTime() - feedbacksInterval)) {
                                        setLastFeedbacks(Clock.currentTime(), true);
                                        appContext.getServer().postFeedbacks();
                                    }

                                    // send diagnostics every minute while connected, every day otherwise
                                    if ((getLastDiagnostics() < Clock.currentTime() - diagnosticsInterval && appContext.getWifi().isConnected()) ||
                                            (getLastDiagnostics() < Clock.currentTime() - diagnosticsIdleInterval)) {
                                        setLastDiagnostics(Clock.currentTime(), true);
                                        appContext.getServer().postDiagnostics();
                                    }

                                    // send captives, sooner when connected
                                    if ((getLastCaptives() < Clock.currentTime() - appContext.getSettings().getLong(42) && appContext.getWifi().isConnected()) ||
                                            (getLastCaptives() < Clock.currentTime() - appContext.getSettings().getLong(43))) {
                                        setLastCaptives(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(99)) {
                                            appContext.getCaptive().getResults().post();
                                        } else {
                                            Log2.debug("APP Don't post captives");
                                        }
                                    }

                                    // send data usage, sooner when connected
                                    if ((getLastDataUsage() < Clock.currentTime() - appContext.getSettings().getLong(55) && appContext.getWifi().isConnected()) ||
                                            (getLastDataUsage() < Clock.currentTime() - appContext.getSettings().getLong(56))) {
                                        setLastDataUsage(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(96)) {
                                            appContext.getDataUsage().post();
                                            appContext.getDataSpans().post();
                                        } else {
                                            Log2.debug("APP Don't post data usage and spans");

                                            appContext.getDataUsageTable().clearAll();
                                        }
                                    }

                                    // send speeds every 5 min
                                    if ((getLastSpeed() < Clock.currentTime() - speedInterval)) {
                                        setLastSpeed(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(100)) {
                                            appContext.getQuality().flushSpeedRecords();
                                        } else {
                                            Log2.debug("APP Don't post speeds");

                                            appContext.getSpeedTable().clear();
                                        }
                                    }

                                    // send analytics, sooner when connected
                                    if ((getLastAnalytics() < Clock.currentTime() - appContext.getSettings().getLong(40) && appContext.getWifi().isConnected()) ||
                                            (getLastAnalytics() < Clock.currentTime() - appContext.getSettings().getLong(41))) {
                                        setLastAnalytics(Clock.currentTime(), true);

                                        if (appContext.getSettings().isEnabled(101)) {
                                            appContext.getAnalytics().post();
                                        } else {
                                            Log2.debug("APP Don't post analytics");
                                        }
                                    }

                                    // request assets, once a day
                                    if (getLastAssets() < Clock.currentTime() - assetsInterval) {
                                        setLastAssets(Clock.currentTime());
                                        appContext.getAssets().request(false);
                                    }

                                    if (lastProfilesCheck < Clock.currentTime() - profilesInterval) {
                                        lastProfilesCheck = Clock.currentTime();
                                        appContext.getProfiles().update();
                                    }

                                    // Allows the next cycle to launch right away. onPostExecute
                                    // clears it as well, which covers runs that threw before
                                    // reaching this line.
                                    periodicStarted = 0L;
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }

                                // Placed after the catch, so the tracker is ended even when the
                                // body throws.
                                TaskTracker.end(this);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                try {
                                    periodicStarted = 0L;
                                } catch (Throwable ex) {
                                    Log2.error(ex);
                                }
                            }
                        };

                        // On Honeycomb and later, execute() uses a serial executor. The thread
                        // pool keeps this run from queuing behind other tasks.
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
        // Checked at most every 2 min and never while already suspended.
        if (!appContext.getControl().isSuspended() && (lastBatteryCheck < Clock.currentTime() - batteryCheckInterval)) {
            Log2.debug("APP Check battery level: " + appContext.getDevice().getBatteryLevel().toString() + ((appContext.getDevice().isPluggedIn() ? "*" : "")));

            lastBatteryCheck = Clock.currentTime();

            if ((!appContext.getDevice().isPluggedIn()) &&
                    (appContext.getDevice().getBatteryLevel() < appContext.getSettings().getInt(4))) {
                Log2.debug("APP Suspend due to battery level: " + appContext.getDevice().getBatteryLevel().toString() + ((appContext.getDevice().isPluggedIn() ? "*" : "")));
                // Reason 3 is the code that runCycle reports as "due to battery level". The
                // duration comes from setting 3.
                appContext.getControl().suspend(appContext.getSettings().getLong(3), 3);
            }
        }
    }

    private void updateServices() {
        appContext.getPreapproval().update();
        appContext.getActions().update();
    }

    /**
     * Makes every upload due on the next pass. The fields are cleared only in memory, so the
     * persisted ticks keep their old values until each setter next runs. Assets and connection
     * check ticks are left unchanged.
     */
    public void resetTicks() {
        appContext.getTransactions().setFinalTicks(0L, true);

        lastScans = 0L;
        lastFeedbacks = 0L;
        lastDiagnostics = 0L;
        lastCaptives = 0L;
        lastDataUsage = 0L;
        lastSpeed = 0L;
        lastAnalytics = 0L;
        lastFrequents = 0L;

        appContext.getTransactions().setSentTicks(0L);
    }

    //
    // Properties
    //

    public Long getLastPeriodicRun() {
        // Every getter loads the persisted ticks first, so reads before loadSettings still see
        // stored values.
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

    /**
     * Not persisted, so this tick is 0 after a restart and triggers the inline first run.
     */
    public void setLastPeriodicRun(Long value) {
        lastPeriodicRun = value;
    }

    public void setLastConnectionCheck(Long value) {
        lastConnectionCheck = value;
    }

    public void setLastSettingsWifi(Long value) {
        lastSettingsWifi = value;
        appContext.getPersists().putLong("SettingsWifiTicks", lastSettingsWifi);
        appContext.getPersists().beginBatch();
    }

    public void setLastScans(Long value, Boolean force) {
        // Without force, the value is written only when the current tick is at least 8 h (28800000
        // ms) old. This keeps a recent tick from being moved. The other setters follow the same
        // rule.
        if (force || (lastScans <= Clock.currentTime() - 28800000L)) {
            lastScans = value;
            appContext.getPersists().putLong("SendScansTicks", lastScans);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastFeedbacks(Long value, Boolean force) {
        if (force || (lastFeedbacks <= Clock.currentTime() - 28800000L)) {
            lastFeedbacks = value;
            appContext.getPersists().putLong("SendFeedbacksTicks", lastFeedbacks);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastDiagnostics(Long value, Boolean force) {
        if (force || (lastDiagnostics <= Clock.currentTime() - 28800000L)) {
            lastDiagnostics = value;
            appContext.getPersists().putLong("SendDiagnosticsTicks", lastDiagnostics);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastCaptives(Long value, Boolean force) {
        if (force || (lastCaptives <= Clock.currentTime() - 28800000L)) {
            lastCaptives = value;
            appContext.getPersists().putLong("SendCaptivesTicks", lastCaptives);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastDataUsage(Long value, Boolean force) {
        if (force || (lastDataUsage <= Clock.currentTime() - 28800000L)) {
            lastDataUsage = value;
            appContext.getPersists().putLong("SendDataUsageTicks", lastDataUsage);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastSpeed(Long value, Boolean force) {
        if (force || (lastSpeed <= Clock.currentTime() - 28800000L)) {
            lastSpeed = value;
            appContext.getPersists().putLong("SendSpeedTicks", lastSpeed);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastAnalytics(Long value, Boolean force) {
        if (force || (lastAnalytics <= Clock.currentTime() - 28800000L)) {
            lastAnalytics = value;
            appContext.getPersists().putLong("SendAnalyticsTicks", lastAnalytics);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastFrequents(Long value, Boolean force) {
        if (force || (lastFrequents <= Clock.currentTime() - 28800000L)) {
            lastFrequents = value;
            appContext.getPersists().putLong("SendFrequentsTicks", lastFrequents);
            appContext.getPersists().beginBatch();
        }
    }

    public void setLastAssets(Long value) {
        lastAssets = value;
        appContext.getPersists().putLong("RequestAssetsTicks", lastAssets);
        appContext.getPersists().beginBatch();
    }
}
