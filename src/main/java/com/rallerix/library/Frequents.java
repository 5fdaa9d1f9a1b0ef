package com.rallerix.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

/**
 * Learns which Wi-Fi networks are seen repeatedly while the device is not connected. It keeps
 * per-day interval counts in FrequentsTable and offers eligible networks to the user. Entry
 * states set here: 0 by resetStates and new recordings, 1 by activation, 2 by hideFrequent, 3 by
 * markConnected. Only states 0 and 2 are considered for offers.
 */
public class Frequents {

    /**
     * Static, so every instance shares one lock, and record passes, checks and refreshes never
     * overlap across instances.
     */
    private static final Object lock = new Object();
    private BxManager app = null;
    private Handler handler = new Handler(Looper.getMainLooper());

    private Boolean allowFrequents = false;

    private Long lastRecordTime = 0L;
    /**
     * One recording interval is 10 minutes = 600,000 ms. Every "Intervals" threshold below counts
     * passes of this length.
     */
    private Long intervalMs = 10 * 60 * 1000L;
    private Integer rssiThreshold = -65;
    private Boolean recording = false;

    private Long nextCheckTime = 0L;
    /**
     * Checks run at most once per 11 minutes, one minute longer than the recording interval.
     */
    private Long checkWindowMs = intervalMs + (1 * 60 * 1000);
    /**
     * Used by delayTicks: 8 h = 28,800,000 ms.
     */
    private Long idleDelayMs = 8 * 60 * 60 * 1000L;

    /**
     * Interval counts are time / intervalMs + 1. For example, 24 h = 86,400,000 ms / 600,000 =
     * 144, +1 = 145. reloadSettings replaces these initial values.
     */
    private Long lifetimeIntervals = ((24 * 60 * 60 * 1000) / intervalMs) + 1;
    private Long lightLifetimeIntervals = ((22 * 60 * 60 * 1000) / intervalMs) + 1;
    private Long maxCount = 5000L;
    /**
     * Compared against day numbers, so despite the name this is an age limit of 30 days.
     */
    private Integer maxAgeIntervals = 30;

    private Long areaRadius = 100L;
    /**
     * 30 min gives 3 + 1 = 4 intervals; 4 h gives 24 + 1 = 25.
     */
    private Long minAgeIntervals = ((30 * 60 * 1000) / intervalMs) + 1;
    private Long heavyDayThreshold = 3L;
    private Long heavyWindowIntervals = ((4 * 60 * 60 * 1000) / intervalMs) + 1;
    private Long heavyWindowRecent = ((4 * 60 * 60 * 1000) / intervalMs) + 1;
    private Long lightDayThreshold = 5L;
    private Long lightWindowIntervals = ((30 * 60 * 1000) / intervalMs) + 1;
    private Long lightWindowRecent = ((30 * 60 * 1000) / intervalMs) + 1;

    private Integer wifiRssiThreshold = -65;
    private ArrayList<String> ssids = new ArrayList<String>();

    public Frequents(BxManager appReference) {
        try {
            app = appReference;

            resetTimers();
        } catch (Exception e) {
            Log2.error(e);
        }
    }

    public void load() {
        allowFrequents = app.getPersists().getBoolean("AllowFrequents", allowFrequents);

        reloadSettings();
    }

    public void save() {
        app.getPersists().putBoolean("AllowFrequents", allowFrequents);
        app.getPersists().beginBatch();
    }

    public void resetTimers() {
        // Back-dates both timers, so onTick records and checks about 20 seconds from now instead
        // of a full interval later.
        lastRecordTime = Clock.currentTime() - intervalMs + 20 * 1000;
        nextCheckTime = Clock.currentTime() - checkWindowMs + 20 * 1000;
    }

    public void scheduleTick() {
        // Removing first keeps at most one pending ticker.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);
    }

    public void reloadSettings() {
        // Setting 150 is a lifetime in ms; 86,400,000 gives 145 intervals. The light lifetime is
        // two hours shorter (133 intervals). It is clamped at 0 when the result goes negative,
        // e.g. a 1 h setting gives -6 + 1 = -5, which becomes 0.
        lifetimeIntervals = (app.getSettings().getLong(150) / intervalMs) + 1;
        lightLifetimeIntervals = ((app.getSettings().getLong(150) - 2L * 60 * 60 * 1000) / intervalMs) + 1;
        if (lightLifetimeIntervals < 0)
            lightLifetimeIntervals = 0L;
        // Settings 151 and 152 are day counts. Settings 153 and 154 are per-day durations in ms,
        // converted like the lifetime.
        heavyDayThreshold = app.getSettings().getLong(151);
        heavyWindowIntervals = (app.getSettings().getLong(153) / intervalMs) + 1;
        // After a reload the "Recent" windows always equal the plain windows, so stopOnLight
        // changes only the lifetime threshold in isEligible.
        heavyWindowRecent = heavyWindowIntervals;
        lightDayThreshold = app.getSettings().getLong(152);
        lightWindowIntervals = (app.getSettings().getLong(154) / intervalMs) + 1;
        lightWindowRecent = lightWindowIntervals;
    }

    /**
     * Only reloads settings and logs the resulting thresholds; it neither records nor checks.
     */
    private Runnable ticker = new Runnable() {
        public void run() {
            try {
                reloadSettings();

                Log2.info("Frequents interval " + FormatUtils.timeSpan(intervalMs, false) + ", triggered with lifetime of " + lifetimeIntervals.toString() + " (" + lightLifetimeIntervals.toString() + ") intervals, " + heavyDayThreshold.toString() + " heavy days of " + heavyWindowIntervals.toString() + " intervals, or " + lightDayThreshold.toString() + " light days of " + lightWindowIntervals.toString() + " intervals");
            } catch (Throwable t) {
                Log2.error(t, false);
            }
        }
    };

    public Boolean getAllowFrequents() {
        return allowFrequents;
    }

    public void setAllowFrequents(Boolean allow) {
        allowFrequents = allow;

        app.getPersists().putBoolean("AllowFrequents", allowFrequents);
        app.getPersists().beginBatch();
    }

    /**
     * Resets every entry to state 0, runs record passes, then checks. The lock is held throughout,
     * except while awaitRecording waits on it for each background record pass started here.
     */
    public void refreshFrequents() {
        synchronized (lock) {
            //Reset states
            resetStates(app.getFrequentsTable().getEntries());

            //Refresh
            recordFrequents();
            awaitRecording();

            // Lowers both lifetime thresholds to one interval until the next reloadSettings. In
            // the check below, any entry recorded at least once then passes isEligible.
            lifetimeIntervals = 1L;
            lightLifetimeIntervals = 1L;
            recordFrequents();
            awaitRecording();

            checkFrequents();
        }
    }

    /**
     * Waits like checkFrequents, up to about one second, for a running record pass, but on the
     * lock: the caller holds it, and waiting on it lets the pass take it meanwhile.
     */
    private void awaitRecording() {
        try {
            Long start = Clock.currentTime();
            while (recording && (start >= (Clock.currentTime() - 1000))) {
                lock.wait(50);
            }
        } catch (Exception e) {
            Log2.error(e, false);
        }
    }

    public void recordFrequents() {
        // Skipped when opt-out flag 262144 is set or a pass is already running. The pass runs on
        // an AsyncTask under the shared lock.
        if (!OptOutManager.isOptOutFlagSet(OptOutManager.OptOutBit18) && !recording) {
            recording = true;

            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... args) {
                        TaskTracker.start(this, "RecordFrequents");
                        synchronized (lock) {
                            try {
                                Long nowTime = Clock.currentTime();
                                // dayId counts whole UTC days since the epoch, but weekDay and
                                // hour use the default time zone, so one day record can span two
                                // local dates.
                                Integer dayId = (int) (nowTime / (24 * 60 * 60 * 1000));
                                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                cal.setTime(new Date(nowTime));
                                Integer weekDay = cal.get(Calendar.DAY_OF_WEEK);
                                Integer hour = cal.get(Calendar.HOUR_OF_DAY);

                                Log2.info("Record frequents (time " + FormatUtils.clockTime(nowTime) + ", weekday " + weekDay.toString() + ", hour " + hour.toString() + ")");

                                ArrayList<ScanResultStore.WifiScan> scans = app.getWifi().getScans(false, rssiThreshold);
                                // Shallow copy: removals below leave the table's list unchanged,
                                // but the entry objects are shared.
                                ArrayList<FrequentsTable.FrequentEntry> entries = (ArrayList<FrequentsTable.FrequentEntry>) app.getFrequentsTable().getEntries().clone();
                                ArrayList<FrequentsTable.FrequentEntry> upEntries = new ArrayList<FrequentsTable.FrequentEntry>();

                                // Stored keys are encrypted, so matching compares encrypted forms.
                                // This relies on encrypt giving the same output for the same
                                // input.
                                ArrayList<String> encryptedSSIDs = new ArrayList<String>();
                                for (ScanResultStore.WifiScan s : scans) {
                                    encryptedSSIDs.add(app.getDatabase().encrypt(s.key));
                                }

                                // Above maxCount (5000), entries are dropped from the end of the
                                // list until 5000 remain.
                                if (entries.size() > maxCount) {
                                    Log2.info("Remove frequents by count: " + Integer.toString(entries.size()));

                                    while (entries.size() > maxCount) {
                                        FrequentsTable.FrequentEntry entry = entries.get(entries.size() - 1);
                                        app.getFrequentsTable().remove(app.getDatabase().decrypt(entry.key));
                                        entries.remove(entries.size() - 1);
                                    }

                                    Log2.info("Continue recording frequests");
                                }

                                Integer k = 0;
                                while (k < entries.size()) {
                                    FrequentsTable.FrequentEntry entry = entries.get(k);
                                    String decryptedSSID = app.getDatabase().decrypt(entry.key);

                                    // A stored key that decrypts to empty or to more than 32
                                    // characters (an SSID's limit) marks the table corrupt. The whole table is
                                    // cleared and this pruning loop stops, but the current scans
                                    // below are still recorded.
                                    if ((decryptedSSID.length() == 0 || decryptedSSID.length() > 32) && entry.key.length() > 0) {
                                        Log2.info("Frequents table corrupted");
                                        app.getFrequentsTable().clear();
                                        break;
                                    }

                                    Boolean removeEntry = false;
                                    // Drops entries whose latest day lies in the future or more
                                    // than maxAgeIntervals days back.
                                    if (entry.history.days.size() > 0
                                            && ((entry.history.days.get(entry.history.days.size() - 1).day > dayId)
                                            || (entry.history.days.get(entry.history.days.size() - 1).day < (dayId - maxAgeIntervals)))) {
                                        removeEntry = true;
                                        app.getFrequentsTable().remove(decryptedSSID);
                                    }

                                    // Entries not removed above, plus any in state 0 or 2, get the
                                    // out-of-range check.
                                    if ((removeEntry == false) || (entry.state == 0) || (entry.state == 2)) {
                                        Boolean foundSsid = false;
                                        for (String s : encryptedSSIDs) {
                                            if (entry.key.equalsIgnoreCase(s)) {
                                                foundSsid = true;
                                                break;
                                            }
                                        }

                                        // Out of range now: an entry with fewer than
                                        // minAgeIntervals (4) intervals in total is deleted.
                                        // Otherwise a latest day under 4 intervals is discarded,
                                        // so a sighting of 30 minutes or less does not count as a
                                        // day; an entry removed above is not saved back.
                                        if (!foundSsid) {
                                            if (entry.history.count < minAgeIntervals) {
                                                app.getFrequentsTable().remove(decryptedSSID);
                                            } else if (!removeEntry && entry.history.days.size() > 0
                                                    && entry.history.days.get(entry.history.days.size() - 1).count < minAgeIntervals) {
                                                entry.history.days.remove(entry.history.days.size() - 1);
                                                entry.key = decryptedSSID;
                                                entry.ssid = app.getDatabase().decrypt(entry.ssid);
                                                upEntries.add(entry);
                                            }
                                        }
                                    }

                                    k++;
                                }

                                // Each scan becomes a fresh entry with its plaintext key, its ssid
                                // and the current location. State and history carry over from a
                                // stored entry with the same key.
                                for (ScanResultStore.WifiScan s : scans) {
                                    FrequentsTable.FrequentEntry entry = app.getFrequentsTable().newEntry();
                                    entry.key = s.key;
                                    entry.ssid = s.ssid;
                                    entry.state = 0;
                                    entry.history.count = 0L;
                                    entry.capabilities = s.capabilities;
                                    entry.level = s.level;
                                    entry.frequency = s.frequency;

                                    entry.latitude = app.getLocation().getLatitude();
                                    entry.longitude = app.getLocation().getLongitude();
                                    entry.accuracy = app.getLocation().getAccuracy();

                                    for (FrequentsTable.FrequentEntry stored : entries) {
                                        if (stored.key.equalsIgnoreCase(app.getDatabase().encrypt(s.key))) {
                                            entry.state = stored.state;
                                            entry.history = stored.history;
                                            break;
                                        }
                                    }

                                    // One pass adds one interval, both to the lifetime count and
                                    // to the day's count.
                                    entry.history.count = entry.history.count + 1;

                                    Boolean foundDay = false;

                                    if (entry.history.days.size() > 0) {
                                        FrequentsTable.DayCount dc = entry.history.days.get(entry.history.days.size() - 1);
                                        if (dc.day.equals(dayId)) {
                                            dc.count = dc.count + 1;

                                            // Local hour buckets: 11–12 lunch, 8–10 and 13–17
                                            // work, 18–20 evening, everything else night. Lunch is
                                            // tested first, so it wins over work.
                                            if ((hour >= 11) && (hour < 13))
                                                dc.lunchCount = dc.lunchCount + 1;
                                            else if ((hour >= 8) && (hour < 18))
                                                dc.workCount = dc.workCount + 1;
                                            else if ((hour >= 18) && (hour < 21))
                                                dc.eveningCount = dc.eveningCount + 1;
                                            else
                                                dc.nightCount = dc.nightCount + 1;

                                            foundDay = true;
                                        }
                                    }

                                    // The first sighting on this dayId starts a new day record
                                    // with count 1.
                                    if (foundDay == false) {
                                        FrequentsTable.DayCount dc = app.getFrequentsTable().newDayCount();
                                        dc.day = dayId;
                                        dc.weekDay = weekDay;
                                        dc.count = 1L;

                                        if ((hour >= 11) && (hour < 13))
                                            dc.lunchCount = 1L;
                                        else if ((hour >= 8) && (hour < 18))
                                            dc.workCount = 1L;
                                        else if ((hour >= 18) && (hour < 21))
                                            dc.eveningCount = 1L;
                                        else
                                            dc.nightCount = 1L;

                                        entry.history.days.add(dc);
                                    }

                                    // Trims only from the front, so this relies on days being in
                                    // ascending order. It stops at the first day within range.
                                    while (entry.history.days.size() > 0) {
                                        FrequentsTable.DayCount dc = entry.history.days.get(0);
                                        if ((dc.day > dayId) || (dc.day < (dayId - maxAgeIntervals))) {
                                            entry.history.days.remove(0);
                                        } else {
                                            break;
                                        }
                                    }

                                    upEntries.add(entry);
                                }

                                if (upEntries.size() > 0) {
                                    app.getFrequentsTable().save(upEntries);
                                }

                            } catch (Throwable t) {
                                Log2.error(t);
                            }
                        }

                        // Cleared outside the lock and also after an error, so a failed pass does
                        // not block later ones.
                        recording = false;

                        TaskTracker.end(this);

                        return null;
                    }
                }.execute();
            } catch (Exception e) {
                Log2.error(e);
            }
        }
    }

    /**
     * Waits up to about one second, polling every 50 ms, for a running record pass, then evaluates
     * under the lock. An interruption just ends the wait.
     */
    public void checkFrequents() {
        try {
            Long start = Clock.currentTime();
            while (recording && (start >= (Clock.currentTime() - 1000))) {
                Thread.sleep(50);
            }
        } catch (Exception e) {
            //Do nothing
        }

        synchronized (lock) {
            Log2.info("Check frequents");

            // Disconnected: publish eligible frequents in view. With setting 149 false, event
            // 18037 is posted. With it true, a system notification is shown and in-range entries
            // are activated.
            if (!app.getWifi().isConnected()) {
                ArrayList<FrequentsTable.FrequentEntry> availableFrequents = getAvailableFrequents(false);

                if (availableFrequents.size() > 0) {
                    Log2.info("Frequents available: " + app.getFrequentsTable().describe(availableFrequents, true));

                    // Replaced here; collectSsids later narrows this list.
                    ssids = new ArrayList<String>();
                    for (FrequentsTable.FrequentEntry entry : availableFrequents) {
                        ssids.add(app.getDatabase().decrypt(entry.ssid));
                    }

                    EventBus.postFrequents(ssids.toArray(new String[ssids.size()]));

                    if (getAllowFrequents()) {
                        if (!app.getSettings().getBoolean(149)) {
                            EventBus.postEvent(18037, NotificationHelper.LevelAlways, "");
                        } else {
                            notifyFrequents();

                            if (app.getSettings().getBoolean(149)) {
                                ArrayList<FrequentsTable.FrequentEntry> inRangeFrequents = getAvailableFrequents(true);

                                if (inRangeFrequents.size() > 0) {
                                    Log2.info("Inactivate available frequents in range");
                                    activateFrequents(inRangeFrequents);
                                }
                            }
                        }
                    }
                } else {
                    // Nothing eligible: withdraw whichever form of alert setting 149 selects.
                    if (!app.getSettings().getBoolean(149))
                        EventBus.clearEvent(18037, NotificationHelper.LevelAlways);
                    else
                        cancelNotification(false);
                }
            } else {
                // Connected: in-range entries in state 0 become 1, and entries in state 2 are
                // settled by markConnected.
                ArrayList<FrequentsTable.FrequentEntry> inRangeFrequents = getAvailableFrequents(true);

                if (inRangeFrequents.size() > 0) {
                    Log2.info("Inactivate available frequents in range");
                    activateFrequents(inRangeFrequents);
                    markConnected(inRangeFrequents, app.getWifi().getConnectedSsid());
                }

                if (!app.getSettings().getBoolean(149))
                    EventBus.clearEvent(18037, NotificationHelper.LevelAlways);
                else
                    cancelNotification(false);
            }
        }
    }

    public void delayTicks() {
        // The next check fires after idleDelayMs (8 h) instead of checkWindowMs. onTick cancels
        // this delay as soon as Wi-Fi is connected.
        nextCheckTime = Clock.currentTime() - checkWindowMs + idleDelayMs;
        Log2.info("Delay frequents ticks: " + FormatUtils.clockTime(nextCheckTime, false));
    }

    /**
     * Does nothing while Wi-Fi is disabled. Records at most once per intervalMs and only while
     * disconnected; checks at most once per checkWindowMs.
     */
    public void onTick() {
        if (app.getWifi().isEnabled()) {
            if (!app.getWifi().isConnected()) {
                if (lastRecordTime < (Clock.currentTime() - intervalMs)) {
                    lastRecordTime = Clock.currentTime();
                    recordFrequents();
                }
            }

            if (app.getWifi().isConnected()) {
                // While connected, a future check time set by delayTicks is pulled back to now, so
                // the next check comes one window (11 min) later.
                if (nextCheckTime > Clock.currentTime()) {
                    nextCheckTime = Clock.currentTime();
                }
            }
            if (nextCheckTime < (Clock.currentTime() - checkWindowMs)) {
                nextCheckTime = Clock.currentTime();
                checkFrequents();
            }
        }
    }

    /**
     * Keeps only SSIDs present both in the previous ssids list and in the last scans, in scan
     * order and without duplicates. The result becomes the new ssids. An empty previous list gives
     * an empty result.
     */
    public ArrayList<String> collectSsids() {
        ArrayList<String> oldSsids = ssids;
        ssids = new ArrayList<String>();
        String ssidsCollected = "";

        for (ScanResultStore.WifiScan s : app.getWifi().getLastScans())
            if (ssidsCollected.indexOf("[" + s.ssid + "]") < 0) {
                for (String oldSsid : oldSsids) {
                    if (oldSsid.equals(s.ssid)) {
                        ssidsCollected += "[" + s.ssid + "]";
                        ssids.add(s.ssid);
                        break;
                    }
                }
            }

        return ssids;
    }

    /**
     * Eligible when the lifetime count reaches its threshold, or when enough days reach a window.
     * With the initial field values: 145 intervals in total, or 3 days of at least 25 intervals
     * (about 4 h), or 5 days of at least 4 (about 30 min). stopOnLight uses the lighter lifetime
     * threshold (133).
     */
    public Boolean isEligible(FrequentsTable.FrequentEntry entry, Boolean stopOnLight) {
        Boolean eligible = false;

        if (entry.history.count >= (stopOnLight ? lightLifetimeIntervals : lifetimeIntervals))
            eligible = true;
        else {
            if (entry.history.days.size() > 0) {
                Integer heavyCount = 0;
                Integer lightCount = 0;

                for (FrequentsTable.DayCount dc : entry.history.days) {
                    if (dc.count >= (stopOnLight ? heavyWindowRecent : heavyWindowIntervals))
                        heavyCount++;

                    if (dc.count >= (stopOnLight ? lightWindowRecent : lightWindowIntervals))
                        lightCount++;
                }

                if (heavyCount >= heavyDayThreshold)
                    eligible = true;
                else if (lightCount >= lightDayThreshold)
                    eligible = true;
            }
        }

        return eligible;
    }

    /**
     * With checkConnection false, only scans passing wifiRssiThreshold and only eligible entries
     * count. With true, every scan (threshold -200) counts and eligibility is not tested. Either
     * way an entry must be in state 0 or 2 with its key in the scans.
     */
    public ArrayList<FrequentsTable.FrequentEntry> getAvailableFrequents(Boolean checkConnection) {
        ArrayList<FrequentsTable.FrequentEntry> frequents = new ArrayList<FrequentsTable.FrequentEntry>();

        synchronized (lock) {
            ArrayList<ScanResultStore.WifiScan> scans = app.getWifi().getScans(!checkConnection, checkConnection ? -200 : wifiRssiThreshold);
            ArrayList<String> encryptedSSIDs = new ArrayList<String>();
            for (ScanResultStore.WifiScan s : scans) {
                encryptedSSIDs.add(app.getDatabase().encrypt(s.key));
            }

            ArrayList<FrequentsTable.FrequentEntry> entries = app.getFrequentsTable().getEntries();

            for (FrequentsTable.FrequentEntry entry : entries) {
                if ((entry.state == 0) || (entry.state == 2)) {
                    // Once one entry qualifies, later ones are tested with the lighter lifetime
                    // threshold.
                    if (checkConnection || isEligible(entry, frequents.size() > 0)) {
                        Boolean foundSsid = false;

                        for (String s : encryptedSSIDs) {
                            if (entry.key.equalsIgnoreCase(s)) {
                                foundSsid = true;
                                break;
                            }
                        }

                        if (foundSsid) {
                            frequents.add(entry);
                        }
                    }
                }
            }

            // Area expansion: the first matched entry with a location (latitude or longitude
            // non-zero) is the centre. Every other state 0 or 2 entry with a location within
            // areaRadius (100 m) is added, even if it is not in the scans. Only one centre is
            // used.
            if (checkConnection && (frequents.size() > 0)) {
                for (FrequentsTable.FrequentEntry centerEntry : ((ArrayList<FrequentsTable.FrequentEntry>) frequents.clone())) {
                    if ((centerEntry.latitude != 0) || (centerEntry.longitude != 0)) {
                        for (FrequentsTable.FrequentEntry entry : entries) {
                            if (((entry.state == 0) || (entry.state == 2)) && ((entry.latitude != 0) || (entry.longitude != 0))) {
                                if (!frequents.contains(entry)) {
                                    Long distance = 0L;
                                    // Identical coordinates give distance 0 without calling
                                    // GeoUtils.
                                    if ((centerEntry.latitude != entry.latitude) || (centerEntry.longitude != entry.longitude)) {
                                        app.getLocation();
                                        distance = GeoUtils.distance(centerEntry.latitude, centerEntry.longitude, entry.latitude, entry.longitude);
                                    }
                                    if (distance <= areaRadius) {
                                        Log2.info("Frequent in the area: " + app.getDatabase().decrypt(entry.ssid) + ", " + distance.toString() + "m from " + app.getDatabase().decrypt(centerEntry.ssid));
                                        frequents.add(entry);
                                    }
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }

        // Most recorded intervals first; ties go to the higher level.
        Collections.sort(frequents, new Comparator() {
            public int compare(Object l, Object r) {
                return compareEntries((FrequentsTable.FrequentEntry) l, (FrequentsTable.FrequentEntry) r);
            }

            public int compareEntries(FrequentsTable.FrequentEntry l, FrequentsTable.FrequentEntry r) {
                int result = -1;

                if (l.history.count > r.history.count)
                    result = -1;
                else if (l.history.count < r.history.count)
                    result = 1;
                else if (l.level > r.level)
                    result = -1;
                else if (l.level < r.level)
                    result = 1;
                else
                    result = 0;

                return result;
            }
        });

        return frequents;
    }

    public void resetStates(ArrayList<FrequentsTable.FrequentEntry> entries) {
        // Every entry goes to state 0 whatever its current state.
        setFrequentState(entries, 0, -1, "");
    }

    public void activateFrequents(ArrayList<FrequentsTable.FrequentEntry> entries) {
        // Only entries in state 0 move to 1.
        setFrequentState(entries, 1, 0, "");
    }

    public void hideFrequent(FrequentsTable.FrequentEntry entry) {
        ArrayList<FrequentsTable.FrequentEntry> entries = new ArrayList<FrequentsTable.FrequentEntry>();

        entries.add(entry);

        // Goes to state 2 whatever its current state.
        setFrequentState(entries, 2, -1, "");
    }

    public void markConnected(ArrayList<FrequentsTable.FrequentEntry> entries, String ssid) {
        // Among entries in state 2, those whose ssid matches become 3, then the remaining state-2
        // entries become 1. Reversing the order would leave no state-2 entry to match.
        setFrequentState(entries, 3, 2, ssid);
        setFrequentState(entries, 1, 2, "");
    }

    /**
     * oldState -1 matches any state, and an empty ssid matches any entry. Passed entries change in
     * place: key and ssid are replaced by their decrypted form before saving.
     */
    private void setFrequentState(ArrayList<FrequentsTable.FrequentEntry> entries, Integer newState, Integer oldState, String ssid) {
        if (entries.size() > 0) {
            if (ssid.length() != 0)
                ssid = app.getDatabase().encrypt(ssid);
            ArrayList<FrequentsTable.FrequentEntry> upEntries = new ArrayList<FrequentsTable.FrequentEntry>();

            for (FrequentsTable.FrequentEntry entry : entries) {
                if ((oldState == -1) || (entry.state.equals(oldState))) {
                    if ((ssid.length() == 0) || (entry.ssid.equalsIgnoreCase(ssid))) {
                        entry.key = app.getDatabase().decrypt(entry.key);
                        entry.ssid = app.getDatabase().decrypt(entry.ssid);
                        entry.state = newState;
                        upEntries.add(entry);
                    }
                }
            }

            if (upEntries.size() > 0) {
                app.getFrequentsTable().save(upEntries);
            }
        }
    }

    /**
     * Gives each entry a new history from newHistory and saves it; key and ssid are decrypted in
     * place, as in setFrequentState.
     */
    public void updateFrequents(ArrayList<FrequentsTable.FrequentEntry> entries) {
        if (entries.size() > 0) {
            ArrayList<FrequentsTable.FrequentEntry> upEntries = new ArrayList<FrequentsTable.FrequentEntry>();

            for (FrequentsTable.FrequentEntry entry : entries) {
                entry.key = app.getDatabase().decrypt(entry.key);
                entry.ssid = app.getDatabase().decrypt(entry.ssid);
                entry.history = app.getFrequentsTable().newHistory();
                upEntries.add(entry);
            }

            if (upEntries.size() > 0) {
                app.getFrequentsTable().save(upEntries);
            }
        }
    }

    /**
     * Removes by decrypted key; an empty list does nothing.
     */
    public void removeFrequents(ArrayList<FrequentsTable.FrequentEntry> entries) {
        if (entries.size() > 0) {
            ArrayList<String> downEntries = new ArrayList<String>();

            for (FrequentsTable.FrequentEntry entry : entries) {
                downEntries.add(app.getDatabase().decrypt(entry.key));
            }

            app.getFrequentsTable().removeAll(downEntries);
        }
    }

    /**
     * Shows notification 18037, the same id cancelNotification removes. Title and body come from
     * resources, falling back to the built-in text.
     */
    private void notifyFrequents() {
        try {
            Log2.info("Notify frequents");

            NotificationManager manager = (NotificationManager) BxManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note;
            CharSequence noteTitle = "Frequently Seen Hotspot";
            CharSequence noteBody = "Hotspot <b>\"%s\"</b> is frequently seen and may be your home, work, or a favorite hangout. Tap here to connect and save your data plan. Password may be required.";
            try {
                noteTitle = BxManager.getInstance().getResources().getString("bx_frequents_title", "Frequently Seen Hotspot");
            } catch (Exception e) {
                //Do nothing
            }

            try {
                noteBody = BxManager.getInstance().getResources().getString("bx_frequents_ticker", "Hotspot <b>\"%s\"</b> is frequently seen and may be your home, work, or a favorite hangout. Tap here to connect and save your data plan. Password may be required.");
            } catch (Exception e) {
                //Do nothing
            }
            // %s takes the first SSID from collectSsids, which also narrows the ssids field. With
            // no SSID left it becomes empty.
            if (noteBody.toString().contains("%s")) {
                ArrayList<String> collected = collectSsids();

                if (collected.size() > 0)
                    noteBody = noteBody.toString().replace("%s", collected.get(0));
                else
                    noteBody = noteBody.toString().replace("%s", "");
            }
            // Html.fromHtml renders the <b> markup in the text.
            noteTitle = Html.fromHtml(noteTitle.toString());
            noteBody = Html.fromHtml(noteBody.toString());

            Integer iconId;
            // API 16 and later add BigTextStyle so the long body can expand. API 11–15 use the
            // builder without it, and older releases use the legacy constructor. All of them open
            // Wi-Fi settings on tap and auto-cancel.
            if (Build.VERSION.SDK_INT >= 16) {
                iconId = 0;
                try {
                    iconId = BxManager.getInstance().getResources().getDrawableId("bx_frequents_icon");
                } catch (Exception e) {
                    //Do nothing
                }
                // Falls back to a system icon when the resource lookup gives 0.
                if (iconId == 0)
                    iconId = android.R.drawable.ic_dialog_alert;

                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                PendingIntent pi = PendingIntent.getActivity(BxManager.getContext().getApplicationContext(), 0, i, 0);

                Notification.Builder builder = new Notification.Builder(BxManager.getContext());
                note = builder
                        .setContentIntent(pi)
                        .setSmallIcon(iconId)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setStyle(new Notification.BigTextStyle().bigText(noteBody))
                        .setTicker(noteBody)
                        .setContentTitle(noteTitle)
                        .setContentText(noteBody)
                        .build();
            } else if (Build.VERSION.SDK_INT >= 11) {
                iconId = 0;
                try {
                    iconId = BxManager.getInstance().getResources().getDrawableId("bx_frequents_icon");
                } catch (Exception e) {
                    //Do nothing
                }
                if (iconId == 0)
                    iconId = android.R.drawable.ic_dialog_alert;

                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                PendingIntent pi = PendingIntent.getActivity(BxManager.getContext().getApplicationContext(), 0, i, 0);

                Notification.Builder builder = new Notification.Builder(BxManager.getContext());
                note = builder
                        .setContentIntent(pi)
                        .setSmallIcon(iconId)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setTicker(noteBody)
                        .setContentTitle(noteTitle)
                        .setContentText(noteBody)
                        .build();
            } else {
                iconId = 0;
                try {
                    iconId = BxManager.getInstance().getResources().getDrawableId("bx_frequents_icon");
                } catch (Exception e) {
                    //Do nothing
                }
                if (iconId == 0)
                    iconId = android.R.drawable.ic_dialog_alert;

                Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                PendingIntent pi = PendingIntent.getActivity(BxManager.getContext().getApplicationContext(), 0, i, 0);

                note = new Notification(iconId, noteBody.toString(), System.currentTimeMillis());
                note.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationHelper.setLegacyEventInfo(note, BxManager.getContext(), noteTitle.toString(), noteBody.toString(), pi);
            }

            manager.notify(18037, note);
        } catch (Exception e) {
            Log2.error(e, false);
        }
    }

    /**
     * Optionally delays checks by idleDelayMs before removing notification 18037.
     */
    public void cancelNotification(Boolean delayTicks) {
        if (delayTicks) {
            delayTicks();
        }

        try {
            NotificationManager manager = (NotificationManager) (BxManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
            manager.cancel(18037);
        } catch (Exception e) {
            Log2.error(e);
        }
    }
}
