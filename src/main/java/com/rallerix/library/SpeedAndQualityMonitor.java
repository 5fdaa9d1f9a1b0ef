package com.rallerix.library;

import java.util.ArrayList;

/**
 * Owns one instance each of the ping, download, line and upload tests and runs two background
 * threads: QualityTester after a network change, and SpeedRecorder for timed speed sampling whose
 * settings persist through app.getPersists().
 */
@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach", "unused", "TryFinallyCanBeTryWithResources", "UnusedAssignment", "CanBeFinal"})
public class SpeedAndQualityMonitor
{
    // lock we use for certain synchronization blocks
    private final static Object lock = new Object();

    // private data
    private BxManager app = null;
    // Created once in the constructor and shared by every quality thread.
    private PingTester pingTest = null;
    private SpeedTest downloadTest = null;
    private UdpPacketSender uploadTest = null;
    private CaptivePortalCheck lineTest = null;
    private Boolean firstRun = true;
    private Boolean testing = false;

    // behavior duration
    private QualityTester qualityThread = null;
    // Wait window for a usable network before quality tests start, 30 s.
    private Long qualityWindowMs = 30000L;
    // Poll interval while waiting for the network, 2 s.
    private Long qualityPollMs = 2000L;
    private Long retryDelayMs = 10000L;
    // Recheck interval while behind a captive portal, 30 s.
    private Long captivePollMs = 30000L;
    private Long qualityStartTicks = 0L;
    private Long qualityRunTicks = 0L;
    private Integer testPhase = 0;
    private Integer testStep = 0;
    private Integer testRetries = 0;
    private Boolean speedRecording = false;
    private SpeedRecorder speedThread = null;
    private Long speedTicks = 0L;
    // Reserved before each sample for the location update; a sample cycle starts this much before
    // the record frequency is up.
    private Long speedSampleMs = 30000L;
    // Long.MAX_VALUE means record until stopped: currentTime minus it stays negative without
    // overflow, so the duration check passes for any non-negative start time.
    private Long speedDuration = Long.MAX_VALUE;
    // 2 * 60 * 1000 = 120000 ms.
    private Long recordFrequency = 2 * 60 * 1000L;      //default of 2 minutes
    private Long speedLastTicks = 0L;

    // a network test runs synchronously within the calling thread
    public static abstract class NetworkTest
    {
        // private data
        protected BxManager app = null;

        // constructor
        public NetworkTest(BxManager app)
        {
            this.app = app;
        }

        // run the test in this thread
        public abstract Boolean runTest() throws InterruptedException;

        // run the test again in this thread, given the previous result
        public abstract Boolean runTestWithFlag(Boolean was_success) throws InterruptedException;
    }

    // constructor
    public SpeedAndQualityMonitor(BxManager app)
    {
        // construct the primary objects
        this.app = app;
        pingTest = new PingTester(app);
        downloadTest = new SpeedTest(app);
        lineTest = new CaptivePortalCheck(app);
        uploadTest = new UdpPacketSender(app);

        // resume speed recording if it was active
        if (getSpeedRecording())
            startSpeedThread();
    }

    // load saved speed test state
    public void loadSpeedState()
    {
        // load now if first time calling
        if (firstRun)
        {
            // Read only on the first call; afterwards the fields are authoritative. Current field
            // values serve as defaults when nothing was saved.
            speedRecording = app.getPersists().getBoolean("SpeedRecording", speedRecording);
            speedTicks = app.getPersists().getLong("SpeedTicks", speedTicks);
            speedDuration = app.getPersists().getLong("SpeedDuration", speedDuration);
            recordFrequency = app.getPersists().getLong("SpeedFrequency", recordFrequency);
            speedLastTicks = app.getPersists().getLong("SpeedLastTicks", speedLastTicks);
            firstRun = false;
        }
    }

    // save speed test state
    public void saveSpeedState()
    {
        // Writes all five values and saves once; the individual setters each save on every call.
        app.getPersists().putBoolean("SpeedRecording", speedRecording);
        app.getPersists().putLong("SpeedTicks", speedTicks);
        app.getPersists().putLong("SpeedDuration", speedDuration);
        app.getPersists().putLong("SpeedFrequency", recordFrequency);
        app.getPersists().putLong("SpeedLastTicks", speedLastTicks);
        app.getPersists().beginBatch();
    }

    // return the ping test if we want to run it
    public PingTester getPingTest() { return pingTest; }
    public SpeedTest getDownloadTest() { return downloadTest; }
    public CaptivePortalCheck getLineTest() { return lineTest; }
    public UdpPacketSender getUploadTest() { return uploadTest; }

    // get the results of the ping test
    public Integer getPingResult(String host) { return pingTest.pingHost(host); }

    // return whether the line test passed
    public Boolean lineTestPassed() { return lineTest.isPassed(); }

    // returns true while the first round of quality tests is running
    public Boolean getTesting() { return testing; }

    // start a quality test, replacing any running test
    public void startQualityTest(Long startTicks) {
        // Forcing interrupts and drops any running thread before the new one starts.
        launchQualityThread(true, startTicks);
    }

    // start a quality test unless one is already running
    public void startQualityTestOnce(Long startTicks) {

        // Keeps a running thread; its start time stays unchanged.
        launchQualityThread(false, startTicks);
    }

    // start running flow quality test
    private void launchQualityThread(Boolean force, Long startTicks)
    {
        // see if there is already a test running
        if (qualityThread != null)
        {
            // if we're not forcing here, just return
            if (!force)
                return;

            // otherwise stop the test
            stopQualityThread();
        }

        // cache the data counters reading
        app.getDataCounters().getRecord();

        // reset the test state
        qualityStartTicks = startTicks;
        // Reset before the new thread starts so it never sees the previous run's counters.
        qualityRunTicks = 0L;
        testPhase = 0;
        testStep = 0;
        testRetries = 0;

        // set up quality testing
        synchronized (lock)
        {
            // Stays true until the first round of tests finishes or the thread stops.
            testing = true;
            qualityThread = new QualityTester();
            if (qualityThread != null) {
                qualityThread.start();
            }
        }
    }

    // stop quality helper threads
    public void stopQualityThread()
    {
        // stop the test thread
        synchronized (lock)
        {
            if (qualityThread != null)
            {
                // Interrupting wakes the thread from sleep, ending its run through
                // InterruptedException; clearing the field lets run() see it was replaced.
                try { qualityThread.interrupt(); } catch (Exception ex) { }
                qualityThread = null;
                testing = false;
            }
        }
    }

    // return speed recording enable
    public Boolean getSpeedRecording() {
        // Getters load persisted state on first use, so early reads still return the saved values.
        loadSpeedState();
        return speedRecording;
    }

    // set speed recording enable
    public void setSpeedRecording(Boolean speedRecording) {
        this.speedRecording = speedRecording;
        app.getPersists().putBoolean("SpeedRecording", this.speedRecording);  // save state immediately
        app.getPersists().beginBatch();  // save now
    }

    // get speed recording start time
    public Long getSpeedTicks() {
        loadSpeedState();
        return speedTicks;
    }

    // set speed recording start time
    public void setSpeedTicks(Long speedTicks) {
        this.speedTicks = speedTicks;
        app.getPersists().putLong("SpeedTicks", this.speedTicks);  // save state immediately
        app.getPersists().beginBatch();  // save now
    }

    // get the time the speed test was last run
    public Long getSpeedLastTicks() {
        loadSpeedState();
        return speedLastTicks;
    }

    // set the time the speed test was last run
    public void setSpeedLastTicks(Long speedLastTicks) {
        this.speedLastTicks = speedLastTicks;
        app.getPersists().putLong("SpeedLastTicks", this.speedLastTicks);  // save state immediately
        app.getPersists().beginBatch();  // save now
    }

    // set speed recording duration
    public void setSpeedDuration(Long speedDuration) {
        this.speedDuration = speedDuration;
        app.getPersists().putLong("SpeedDuration", this.speedDuration);  // save state immediately
        app.getPersists().beginBatch();  // save now
    }

    // get speed recording point frequency
    public Long getRecordFrequency() {
        loadSpeedState();
        return recordFrequency;
    }

    // set speed recording point frequency
    public void setRecordFrequency(Long recordFrequency) {
        this.recordFrequency = recordFrequency;
        app.getPersists().putLong("SpeedFrequency", this.recordFrequency);  // save state immediately
        app.getPersists().beginBatch();  // save now
    }

    // start recording speed samples
    public void startSpeedRecording(Long duration, Long recordFrequency)
    {
        // if the thread isn't already started
        if (speedThread == null)
        {
            // set up for speed recording
            setSpeedTicks(Clock.currentTime());
            // All settings are persisted before the thread starts, so a restart mid-recording
            // resumes with the same window.
            setSpeedDuration(duration);
            setRecordFrequency(recordFrequency);
            // Zero makes the first sample due at once, since 0 is not later than now minus 90 s.
            setSpeedLastTicks(0L);

            // set up and start the thread
            startSpeedThread();
        }
    }

    // start speed thread
    private void startSpeedThread()
    {
        // Set before starting the thread, because the thread's loop runs only while speedRecording
        // is true.
        setSpeedRecording(true);
        if (speedThread == null)
        {
            speedThread = new SpeedRecorder();
            if (speedThread != null)
                speedThread.start();
        }
    }

    // stop recording speed samples
    public void stopSpeedRecording()
    {
        // kill the thread
        if (speedThread != null)
        {
            // Interrupt ends the thread's sleep; the stopped thread leaves the flag to this method.
            try { speedThread.interrupt(); } catch (Exception ex) { }
            speedThread = null;
        }

        // set to not testing
        setSpeedRecording(false);
    }


    // speed recording background thread
    class SpeedRecorder extends Thread
    {
        // record speed samples periodically
        public void run()
        {
            // name the thread (to troubleshoot thread deaths)
            Log2.startThread("RecordSpeed");

            // spawn
            Log2.info("Start recording speed thread");
            // The polling loop runs while now is before speedTicks + speedDuration.
            try
            {
                // wait until the app has been created
                while (app == null)
                    sleep(1 * 1000L);

                // wait until we're set up with helper classes
                while (app.getMobile() == null
                        || app.getWifi() == null
                        || app.getLocation() == null
                        || app.getDatabase() == null)
                    sleep(1 * 1000L);

                // start polling for speed
                while (speedRecording
                        && getSpeedTicks() > (Clock.currentTime() - speedDuration))
                {
                    // wait for the next sample
                    if (getSpeedLastTicks() <= (Clock.currentTime() - (getRecordFrequency() - speedSampleMs)))
                    {
                        // wait until we have the OK to work
                        if (!app.getApproval().isInitializing())
                        {
                            // request a location update
                            app.getLocation().requestUpdate(true, true);
                            // Waits 30 s for the location fix before testing. With the default 120
                            // s frequency a cycle starts 90 s after the last sample ended, so
                            // samples land about 120 s apart plus test time.
                            sleep(speedSampleMs);

                            // record speed sample
                            recordSpeedSample();
                            // Stamped after the test, so the test's own run time stretches the
                            // interval.
                            setSpeedLastTicks(Clock.currentTime());
                            Log2.info("Next speed recording in " + FormatUtils.dateTime(getRecordFrequency()));
                        }
                        else
                        {
                            Log2.info("Waiting for approval to finish initializing");
                            // Rechecks approval after 30 s without recording a sample.
                            sleep(30 * 1000L);
                        }
                    }

                    // sleep the required duration
                    Long sleepDuration = getRecordFrequency() - speedSampleMs - (Clock.currentTime() - getSpeedLastTicks());
                    // Negative when a sample is already due, in which case the loop goes straight
                    // to the next check.
                    if (sleepDuration > 0)
                        sleep(sleepDuration);
                }
            }
            catch (InterruptedException ex)
            {
                // quit quietly
            }
            catch (Throwable ex)
            {
                Log2.error(ex);
            }

            // thread died
            if (speedThread == this)
            {
                speedThread = null;
                // Only while this is still the recording thread (duration expiry or an error), so
                // the persisted flag is false and the constructor will not resume recording. A
                // stopped or replaced thread leaves both alone.
                setSpeedRecording(false);
            }

            // log it
            Log2.info("End recording speed thread");

            // remove the task
            Log2.endThread();
        }
    }

    // record one speed sample and save it in the database
    private void recordSpeedSample()
    {
        // helper declarations
        ArrayList<SpeedTable.SpeedCache> batch = new ArrayList<SpeedTable.SpeedCache>();

        // start a speed test
        try { downloadTest.runDefaultLoad(); } catch (Exception ex) { }

        // if the test has completed, save the result
        if (downloadTest.getSignedPeakSpeed() != 0)
        {
            // A zero speed is treated as no result and nothing is stored; exceptions from the test
            // are swallowed above.
            SpeedTable.SpeedCache speedRecord = app.getSpeedTable().newRecord();
            speedRecord.timestamp = Clock.currentTime();
            speedRecord.carrier = app.getMobile().getCarrier();
            speedRecord.ssid = app.getWifi().getSsid();
            speedRecord.bssid = app.getWifi().getBssid();
            speedRecord.networkType = app.getMobile().getNetworkType();
            speedRecord.wifiDbm = app.getWifi().getSignalStrength();
            // Stored as eight times the test's reported speed.
            speedRecord.throughput = (downloadTest.getSignedPeakSpeed() * 8);
            speedRecord.latitude = app.getLocation().getLatitude();
            speedRecord.longitude = app.getLocation().getLongitude();
            speedRecord.accuracy = app.getLocation().getAccuracy();
            batch.add(speedRecord);

            // store the batch
            app.getSpeedTable().addRecords(batch);
        }
    }

    // upload speed records to upload queue
    public void flushSpeedRecords()
    {
        // With exactly one stored record nothing is uploaded.
        try
        {
            // upload once there is more than one record
            if (app.getSpeedTable().getAll().size() > 1)
                app.getServer().uploadRecords();
        }
        catch (Exception ex)
        {
            Log2.error(ex);
        }
    }

    // continuous test of network quality
    class QualityTester extends Thread
    {
        // monitor network quality once it is online
        public void run()
        {
            // name the thread (to troubleshoot thread deaths)
            Log2.startThread("QualityTest");

            // spawn
            Log2.info("Start quality test thread");
            try
            {
                // wait for network match
                Long start_ticks = Clock.currentTime();
                // Waiting is skipped only when Wi-Fi is connected and the captive check has run
                // and found no portal. Otherwise it polls every 2 s until Wi-Fi is connected, the
                // server is reachable and no portal is found, or until the 30 s window has passed
                // while off Wi-Fi with a clean captive check; while still on Wi-Fi it keeps
                // polling past the window.
                if (!app.getWifi().isConnected() || !app.getCaptive().isChecked() || app.getCaptive().isCaptive())
                    while (!(start_ticks <= (Clock.currentTime() - qualityWindowMs)
                            && !app.getDevice().isOnWifi()
                            && app.getCaptive().isChecked()
                            && !app.getCaptive().isCaptive())) {
                        // Resetting start_ticks here keeps the expiry check below from abandoning
                        // the tests.
                        if (app.getWifi().isConnected() && app.getServer().isReachable() && app.getCaptive().isChecked() && !app.getCaptive().isCaptive()) {
                            start_ticks = Clock.currentTime();
                            Log2.info("Starting quality test");
                            break;
                        }
                        sleep(qualityPollMs);
                    }

                // see if things were already expired
                if (start_ticks <= (Clock.currentTime() - qualityWindowMs))
                {
                    // report whether the quality test passed
                    Log2.info("Tests abandoned due to time expired");
                }

                // if we're associated
                else if (app.getWifi().isAssociated() && app.getWifi().isConnected())
                {
                    // if we don't have a result yet, we're not online
                    if (!app.getCaptive().isChecked())
                    {
                        Log2.info("Tests abandoned due to captive not checked");
                    }

                    // if we're behind a captive portal
                    else if (app.getCaptive().isCaptive())
                    {
                        Log2.info("Tests abandoned due to being captive");
                    }

                    else
                    {
                        // initialize
                        Boolean result = true;  // assume success at start
                        // Every round runs line test, download, then ping. A test that throws is
                        // logged and does not count as a failure.
                        ArrayList<NetworkTest> tests = new ArrayList<NetworkTest>();
                        tests.add(lineTest);
                        tests.add(downloadTest);
                        tests.add(pingTest);

                        // loop
                        for (NetworkTest test : tests)
                        {
                            // if we've been replaced, abort the test
                            try { if (qualityThread != null && qualityThread.getId() != getId()) { Log2.info("Test replaced"); return; } } catch (Throwable ex) { }

                            // run the test
                            try { if (!test.runTest()) result = false; } catch (Exception ex) { Log2.error(ex); }
                            // Losing association or connection ends the thread between tests; the
                            // finally block still clears its own reference.
                            if (!app.getWifi().isAssociated() || !app.getWifi().isConnected()) { Log2.info("Tests abandoned due to not associated"); return; }
                        }

                        // ensure test status is not showing
                        testing = false;

                        // periodically re-run tests
                        Long intervalSuccessWifi = app.getSettings().getLong(126);
                        // Intervals are read once per thread, so setting changes apply from the
                        // next thread.
                        Long intervalFailWifi = app.getSettings().getLong(137);
                        Long intervalFailMobile = app.getSettings().getLong(138);

                        // run repeated tests
                        while (app.getWifi().isAssociated())
                        {
                            // see if we've been replaced
                            try { if (qualityThread != null && qualityThread.getId() != getId()) { Log2.info("Test replaced"); return; } } catch (Throwable ex) { }

                            // see if CaptivePortal is not being confirmed
                            if (app.getCaptive().isCaptive())
                            {
                                // While captive, no tests run; the loop rechecks every 30 s and
                                // ends only when Wi-Fi is no longer associated.
                                Log2.info("Waiting for captive portal to be signed in");
                                sleep(captivePollMs);
                                continue;
                            }

                            // assume success for this round
                            Boolean loopResult = true;

                            // run the tests again
                            // loop
                            for (NetworkTest test : tests)
                            {
                                // run the test
                                try { if (!test.runTestWithFlag(result)) loopResult = false; } catch (Exception ex) { Log2.error(ex); }
                                if (!app.getWifi().isAssociated() || !app.getWifi().isConnected()) { Log2.info("Tests abandoned due to not associated"); return; }
                            }

                            // a failed round falls back to the previous round's result
                            if(!loopResult)
                            {
                                // Once any round has passed, result stays true and later failing
                                // rounds still use the success interval; failure intervals apply
                                // only until a round passes. Example: after a failed first round,
                                // rounds fail, pass, fail give intervals fail, success, success.
                                loopResult = result;
                            }

                            // calculate next interval
                            Long interval = !loopResult?app.getDevice().isOnWifi()?intervalFailWifi:intervalFailMobile:intervalSuccessWifi;

                            // wait until it's time to run the tests again
                            sleep(interval);

                            // remember this round's result
                            result = loopResult;
                        }
                    }
                }
                else
                {
                    // report whether the quality test passed
                    Log2.info("Tests abandoned due to not associated");
                }
            }
            catch (InterruptedException ex) { }
            catch (Throwable ex) { Log2.error(ex); }
            finally
            {
                // stop the test thread
                synchronized (lock)
                {
                    // Clears the shared reference only if it still points at this thread, so a
                    // replaced thread cannot wipe out its successor; held under the same lock as
                    // stopQualityThread.
                    try { if (qualityThread != null && qualityThread.getId() == getId()) { qualityThread = null; testing = false; } } catch (Throwable ex) { }
                }

                // log it
                Log2.info("End quality test thread");

                // remove the task
                Log2.endThread();
            }
        }
    }
}
