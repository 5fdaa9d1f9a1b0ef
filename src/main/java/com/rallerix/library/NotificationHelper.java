/*
 * Builds, posts and cancels Android system notifications, and keeps a small queue of JSON-encoded
 * notification records for later display. Display preferences (message type, ongoing flag, level,
 * graph flag) live in the persistent store reached through core, and each getter reads them from
 * it again. queueNotification encodes type, level, message and time as a JSON string.
 * pollPendingNotification hands these records out oldest first, and the parse methods pull single
 * fields back out of them. showNotificationWithAction records each posted id with its time in
 * shownTimes, which cancelNotification and isNotificationShown read and clear. Both the queue and
 * shownTimes are static, so every instance shares them.
 */
package com.rallerix.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages notifications.
 */
public class NotificationHelper {

    /**
     * Supplies the persistent store, device state and context lookups; it must be non-null before
     * the constructor calls loadSettings.
     */
    private BxManager core = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cached copies of the stored preferences; each getter overwrites its field from the store and
     * uses the cached value only as the default when the key is absent.
     */
    private Integer notificationType = 0;
    private Boolean notificationOngoing = false;
    private Integer notificationLevel = LevelWarning;
    private Boolean showNotificationGraph = false;
    /**
     * Oldest record sits at index 0; after any queueNotification call the list holds at most three
     * JSON strings.
     */
    private static ArrayList<String> pendingNotifications = new ArrayList<String>();
    /**
     * Maps a notification id to the clock time it was last posted by this class;
     * cancelNotification removes the entry, so presence means posted and not yet cancelled here.
     */
    private static HashMap<Integer,Long> shownTimes = new HashMap<Integer,Long>();
    /**
     * 1800000 ms is 30 minutes; isNotificationShown measures against this window.
     */
    private final Long dismissDelayMs = 1800000L;  // A notification shown within this time window (relative to current time) still counts as shown

    /**
     * Event id constants; none of them is referenced inside this class.
     */
    public static final int EventId18023 =  18023;
    public static final int EventId18024 =  18024;
    public static final int EventId18025 =  18025;
    public static final int EventId18026 =  18026;
    public static final int EventId18027 =  18027;
    public static final int EventId18028 =  18028;
    public static final int EventId18029 =  18029;
    public static final int EventId18030 =  18030;
    public static final int EventId18031 =  18031;
    public static final int EventId18032 =  18032;
    public static final int EventId18033 =  18033;
    public static final int EventId18034 =  18034;
    public static final int EventId18035 =  18035;
    public static final int EventId18036 =  18036;
    public static final int EventId18037 =  18037;
    public static final int EventId18016 =  18016;
    public static final int EventId18038 =  18038;
    public static final int EventId18039 =  18039;
    public static final int EventId18040 =  18040;
    public static final int EventId18001 =  18001;
    public static final int EventId18002 =  18002;
    public static final int EventId18003 =  18003;
    public static final int EventId18004 =  18004;
    public static final int EventId18005 =  18005;
    public static final int EventId18006 =  18006;
    public static final int EventId18007 =  18007;
    public static final int EventId18008 =  18008;
    public static final int EventId18009 =  18009;
    public static final int EventId18010 =  18010;
    public static final int EventId18011 =  18011;
    public static final int EventId18012 =  18012;
    public static final int EventId18013 =  18013;
    public static final int EventId18014 =  18014;
    public static final int EventId18015 =  18015;
    public static final int EventId180162 =  18016;
    public static final int EventId18017 =  18017;
    public static final int EventId18018 =  18018;
    public static final int EventId18019 =  18019;
    public static final int EventId18020 =  18020;
    public static final int EventId18021 =  18021;
    public static final int EventId18022 =  18022;

    /**
     * Level values carried in queued records; queueNotification treats LevelAlways specially, and
     * LevelWarning is the initial default for notificationLevel.
     */
    public static final Integer LevelNone = 0;
    public static final Integer LevelAlways = 2;
    public static final Integer LevelWarning = 4;
    public static final Integer LevelError = 9;

    public NotificationHelper (BxManager core)
    {
        this.core = core;
        loadSettings();

        // loadSettings has just read NotificationMessage into this field; resetting it to 0
        // changes only the in-memory fallback, because getNotificationType reads the store again
        // on each call.
        notificationType = 0;
    }

    /**
     * Reads the four preferences, each falling back to the current field value when its key is
     * missing.
     */
    public void loadSettings()
    {
        notificationType = core.getPersists().getInt("NotificationMessage", notificationType.intValue());
        notificationOngoing = core.getPersists().getBoolean("NotificationOnGoing", notificationOngoing);
        notificationLevel = core.getPersists().getInt("ShowNotificationLevel", notificationLevel.intValue());
        showNotificationGraph = core.getPersists().getBoolean("ShowNotificationGraph", showNotificationGraph);
    }

    /**
     * Writes all four fields under the same keys loadSettings reads, then calls beginBatch on the
     * store, the same write-then-beginBatch order every setter below uses.
     */
    public void saveSettings()
    {
        core.getPersists().putInt("NotificationMessage", notificationType.intValue());
        core.getPersists().putBoolean("NotificationOnGoing", notificationOngoing);
        core.getPersists().putInt("ShowNotificationLevel", notificationLevel.intValue());
        core.getPersists().putBoolean("ShowNotificationGraph", showNotificationGraph);
        core.getPersists().beginBatch();
    }

    /**
     * Reads the store on every call, so a value written there elsewhere is seen here; the other
     * three getters follow the same pattern.
     */
    public Integer getNotificationType() {
        notificationType = core.getPersists().getInt("NotificationMessage", notificationType.intValue());
        return notificationType;
    }

    /**
     * Updates the field and the store together, so a later getter call returns this value.
     */
    public void setNotificationType(Integer value) {
        notificationType = value;
        core.getPersists().putInt("NotificationMessage", notificationType.intValue());
        core.getPersists().beginBatch();
    }

    public Integer getNotificationLevel() {
        notificationLevel = core.getPersists().getInt("ShowNotificationLevel", notificationLevel.intValue());
        return notificationLevel;
    }

    public void setNotificationLevel(Integer value) {
        notificationLevel = value;
        core.getPersists().putInt("ShowNotificationLevel", notificationLevel.intValue());
        core.getPersists().beginBatch();
    }

    public Boolean getNotificationOngoing() {
        notificationOngoing = core.getPersists().getBoolean("NotificationOnGoing", notificationOngoing);
        return notificationOngoing;
    }

    public void setNotificationOngoing(Boolean value) {
        notificationOngoing = value;
        core.getPersists().putBoolean("NotificationOnGoing", notificationOngoing);
        core.getPersists().beginBatch();
    }

    public Boolean getShowNotificationGraph() {
        showNotificationGraph = core.getPersists().getBoolean("ShowNotificationGraph", showNotificationGraph);
        return showNotificationGraph;
    }

    public void setShowNotificationGraph(Boolean value) {
        showNotificationGraph = value;
        core.getPersists().putBoolean("ShowNotificationGraph", showNotificationGraph);
        core.getPersists().beginBatch();
    }

    /**
     * Returns the shared list itself rather than a copy, so changes the caller makes alter the
     * queue.
     */
    public ArrayList<String> getPendingNotifications()
    {
        return pendingNotifications;
    }

    /**
     * Removes and returns the oldest record, or an empty string when the queue is empty; callers
     * must test for empty, not null.
     */
    public String pollPendingNotification()
    {
        String ret = "";
        if (pendingNotifications.size() > 0) {
            ret = pendingNotifications.get(0);
            pendingNotifications.remove(0);
        }
        return ret;
    }

    /**
     * Each parse method builds a JSONObject from a record like those queueNotification produces
     * and returns one field; malformed JSON or a missing key yields 0, or an empty string for the
     * message, plus a debug log.
     */
    public Integer parseNotificationType(String message)
    {
        Integer ret = 0;
        try {
            JSONObject obj = new JSONObject(message);
            ret = obj.optInt("type", 0);
        } catch (JSONException e) {
            Log2.debug("Get notification type: " + e.toString());
        }
        return ret;
    }

    public Integer parseNotificationLevel(String message)
    {
        Integer ret = 0;
        try {
            JSONObject obj = new JSONObject(message);
            ret = obj.optInt("level", 0);
        } catch (JSONException e) {
            Log2.debug("Get notification level: " + e.toString());
        }
        return ret;
    }

    public String parseNotificationMessage(String message)
    {
        String ret = "";
        try {
            JSONObject obj = new JSONObject(message);
            ret = obj.optString("message", "");
        } catch (JSONException e) {
            Log2.debug("Get notification message: " + e.toString());
        }
        return ret;
    }

    /**
     * Returns the clock time stored when the record was queued, or 0.
     */
    public Long parseNotificationTime(String message)
    {
        Long ret = 0L;
        try {
            JSONObject obj = new JSONObject(message);
            ret = obj.optLong("time", 0);
        } catch (JSONException e) {
            Log2.debug("Get notification time: " + e.toString());
        }
        return ret;
    }

    public void queueNotification(Integer type, String message, Integer level)
    {
        // Trim down pending notifications list, if needed
        if (pendingNotifications.size() > 2) {
            pendingNotifications.remove(0);
        }

        // A record is queued only while the screen is on, unless its level is LevelAlways; the log
        // line below is written either way.
        if (core.getDevice().isScreenOn() || level == LevelAlways) {

            // Add to pending notifications list
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", type);
                obj.put("level", level);
                obj.put("message", message);
                obj.put("time", Clock.currentTime());
                pendingNotifications.add(obj.toString());
            } catch (JSONException e) {
                Log2.debug("Create notification: " + e.toString());
            }
        }

        // The pending count is added to the log only when more than one record is queued.
        Log2.debug("Add notification: " + type.toString() + " " + message + " (level " + level.toString() +
                    ((pendingNotifications.size() > 1) ? "; " + Long.toString(pendingNotifications.size()) + " pending to be displayed, including this new one" : "") + ")" );
    }

    /**
     * Passes an empty data string, which only matters when action is ACTION_VIEW.
     */
    public void showNotification(Integer notifyId, Integer icon, String ticker, String title, String message, String action)
    {
        showNotificationWithAction(notifyId, icon, ticker, title, message, action, "");
    }

    /**
     * Posts nothing unless BxService names a notification class that Class.forName can load; a
     * load failure is logged, and any Throwable raised later is caught and logged.
     */
    public void showNotificationWithAction(Integer notifyId, Integer icon, String ticker, String title, String message, String action, String data)
    {
        try {
            Context context = BxManager.getContext();
            Class<?> notifyActClass = null;
            if (BxService.getNotificationClass().length() > 0) {
                try {
                     notifyActClass = Class.forName(BxService.getNotificationClass());
                } catch (Exception e) {
                    Log2.error("Failed to create notification intent class \"" + BxService.getNotificationClass(), e);
                }
            }
            if (notifyActClass != null) {
                // Cancelling first drops the id from shownTimes, so the put below stores this
                // post's time rather than the earlier one.
                cancelNotification(notifyId);

                Intent intent;
                // ACTION_VIEW opens the data URI. Any other action gets the prefix from
                // AppInfo.getPackageName() plus "." and targets the configured class.
                if (action.equals(Intent.ACTION_VIEW)) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(data));
                } else {
                    intent = new Intent(AppInfo.getPackageName() + "." + action, null, BxManager.getContext(), notifyActClass);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("ticker", ticker);
                intent.putExtra("message", message);

                // notifyId doubles as the request code, so each id gets its own PendingIntent, and
                // FLAG_UPDATE_CURRENT replaces the ticker and message extras of an earlier one
                // with the same id.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Notification notify;

                long when = Clock.currentTime();
                // The builder path sets auto-cancel and non-ongoing; older releases build through
                // the constructor and attach title, text and intent with setLegacyEventInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    notify = new Notification.Builder(BxManager.getContext())
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(icon)
                            .setWhen(when)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .setTicker(ticker)
                            .setContentTitle(title)
                            .setContentText(message)
                            .build();
                } else {
                    notify = new Notification(icon, ticker, when);
                    notify.flags |= Notification.FLAG_AUTO_CANCEL; // Dismiss the notification when it is clicked
                    setLegacyEventInfo( notify, BxManager.getContext(), title, message, pendingIntent);
                }

                Log2.debug("Show notification " + notifyId.toString());
                NotificationManager manager = (NotificationManager) BxManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify( notifyId, notify);

                // add to history, if new
                if (!shownTimes.containsKey(notifyId)) {
                    shownTimes.put(notifyId, Clock.currentTime());
                }
            }
        }
        catch (Throwable th) {
            Log2.error( th, false );
        }
    }

    /**
     * Calls setLatestEventInfo through reflection with the given title, text and intent; a missing
     * method or failed invocation is logged, leaving the notification without that information.
     */
    public static void setLegacyEventInfo( Notification notification, Context context, String title, String text, PendingIntent pendingintent )
    {
        try {
            Class<?> cNotify = notification.getClass();

            Method mSetInfo = cNotify.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class,
                    PendingIntent.class );

            mSetInfo.invoke(notification, context, title, text, pendingintent );
        } catch (Exception e) {
            Log2.error( e, false );
        }
    }

    /**
     * Only ids present in shownTimes reach NotificationManager.cancel; an id posted elsewhere, or
     * already cancelled here, is ignored.
     */
    public void cancelNotification(Integer notifyId) {
        if (shownTimes.containsKey(notifyId)) {
            Log2.debug("Cancel notification " + notifyId.toString());
            NotificationManager manager = (NotificationManager) BxManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notifyId);
            shownTimes.remove(notifyId);
        }
    }

    /**
     * True only if the id was posted less than dismissDelayMs ago. Posted at t=0 and checked at
     * 1,000,000 ms: 0 > 1,000,000 - 1,800,000 holds, so true. Checked at 2,000,000 ms: 0 > 200,000
     * fails, so the notification is cancelled, its entry dropped and false returned; at exactly
     * 1,800,000 ms the strict comparison already treats it as expired.
     */
    public Boolean isNotificationShown(Integer notifyId) {
        if (shownTimes.containsKey(notifyId)) {
            if (shownTimes.get(notifyId) > Clock.currentTime() - dismissDelayMs) {
                return true;
            } else {
                cancelNotification(notifyId);
            }
        }
        return false;
    }

}
