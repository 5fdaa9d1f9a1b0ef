/*
 * Covers NotificationHelper's pending queue and posted notifications, the permission flow through
 * BxPermissions, and BxActivityService's handling of an activity-recognition result. Each test
 * starts the library through ServiceTest with the screen on and stops it afterwards. Whatever the
 * start posted, such as notification 18040, is therefore already in the NotificationManager shadow
 * when a test begins. Assertions read back what was posted through Robolectric shadows:
 * notifications by id, the intent saved in each PendingIntent, and an activity's last permission
 * request.
 */
package com.rallerix.library;

import static com.rallerix.library.ServiceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** NotificationHelper's queue and notifications, BxPermissions, BxActivityService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Order matters: the permission request is compared to this array element by element.
     */
    private static final String[] NEEDED = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    private Application mApp;
    private NotificationManager mNotifications;
    private BxManager mManager;

    @Before
    public void startLibrary() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = mApp.getSystemService(NotificationManager.class);
        // The library starts with the screen on; the queue test later turns it off to show which
        // levels are still queued.
        ServiceTest.screen(Display.STATE_ON);
        mManager = ServiceTest.start("token-notes");
    }

    @After
    public void stop() {
        new ServiceTest().stop();
    }

    @Test
    public void queueKeepsTheLatestThreeAndNeedsTheScreenOn() {
        NotificationHelper notes = mManager.getNotifications();
        // Cleared first because the start may already have queued notifications of its own.
        notes.getPendingNotifications().clear();
        for (int i = 1; i <= 4; i++) {
            // Queues ids 18001 to 18004 at warning level.
            notes.queueNotification(18000 + i, "Note " + i, NotificationHelper.LevelWarning);
        }
        assertEquals(3, notes.getPendingNotifications().size());
        // Only three are kept, and the oldest left is 18002, so 18001, the first one queued, was
        // dropped to make room.
        assertEquals(18002, (int) notes.parseNotificationType(notes.pollPendingNotification()));
        // With the screen off only LevelAlways is queued.
        notes.getPendingNotifications().clear();
        ServiceTest.screen(Display.STATE_OFF);
        notes.queueNotification(18005, "Dropped", NotificationHelper.LevelWarning);
        notes.queueNotification(18006, "Kept", NotificationHelper.LevelAlways);
        assertEquals("Kept", notes.parseNotificationMessage(notes.pollPendingNotification()));
        // An empty queue polls as an empty string, not null.
        assertEquals("", notes.pollPendingNotification());
        // A message that is not JSON parses to type 0.
        assertEquals(0, (int) notes.parseNotificationType("not json"));
    }

    @Test
    public void showWithActionOpensTheNotificationClassAndCancels() {
        // The notification class comes from the service's persisted setting.
        mManager.getPersists().putString(PersistentStore.NOTIFICATION_CLASS, BxPermissions.class.getName());
        mManager.getPersists().beginBatch();
        ServiceTest.runService();
        NotificationHelper notes = mManager.getNotifications();
        notes.showNotificationWithAction(18016, android.R.drawable.ic_dialog_info, "Hotspot", "Free Wi-Fi", "CafeNet is near", "CONNECT", "");
        Notification shown = shadowOf(mNotifications).getNotification(18016);
        assertEquals("Free Wi-Fi", shadowOf(shown).getContentTitle());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // A bare action name gets the package name as its prefix.
        assertEquals(mApp.getPackageName() + ".CONNECT", opens.getAction());
        assertEquals(BxPermissions.class.getName(), opens.getComponent().getClassName());
        assertEquals("CafeNet is near", opens.getStringExtra("message"));
        assertTrue(notes.isNotificationShown(18016));
        // Another message opens with its own extras and leaves the first one's alone
        notes.showNotificationWithAction(18018, android.R.drawable.ic_dialog_info, "Hotspot", "Free Wi-Fi", "Harbour is near", "CONNECT", "");
        assertEquals("Harbour is near", shadowOf(shadowOf(mNotifications).getNotification(18018).contentIntent).getSavedIntent().getStringExtra("message"));
        assertEquals("CafeNet is near", shadowOf(shadowOf(mNotifications).getNotification(18016).contentIntent).getSavedIntent().getStringExtra("message"));

        // With a full action such as ACTION_VIEW, the last argument becomes the intent's data Uri.
        notes.showNotificationWithAction(18017, android.R.drawable.ic_dialog_info, "Map", "Map", "Open", Intent.ACTION_VIEW, "geo:0,0");
        assertEquals(Uri.parse("geo:0,0"), shadowOf(shadowOf(mNotifications).getNotification(18017).contentIntent).getSavedIntent().getData());

        // An id never shown is left alone; a shown one is removed.
        notes.cancelNotification(18099);
        notes.cancelNotification(18016);
        assertNull(shadowOf(mNotifications).getNotification(18016));
        // Cancelling one id leaves the other posted notifications in place.
        assertNotNull(shadowOf(mNotifications).getNotification(18017));
        assertFalse(notes.isNotificationShown(18016));
    }

    @Test
    public void permissionsAreAskedForAndRecorded() {
        // Started without the permissions: the library posts its notification.
        Notification asking = shadowOf(mNotifications).getNotification(18040);
        // The notification posted at start opens BxPermissions.
        assertEquals("Permission Needed", shadowOf(asking).getContentTitle().toString());
        assertEquals(BxPermissions.class.getName(), shadowOf(asking.contentIntent).getSavedIntent().getComponent().getClassName());

        // setup() takes the activity through create, start and resume, and the rationale dialog is
        // read right after.
        BxPermissions activity = Robolectric.buildActivity(BxPermissions.class).setup().get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the rationale leads to the request; the looper is then idled so the request
        // and the finish are processed.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(NEEDED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.isFinishing());
        // Both the static flag and the persisted 'PermissionsPreviouslyRequested' value record
        // that the request was made.
        assertTrue(BxPermissions.haveRequestedPermissions());
        assertTrue(mManager.getPersists().getBoolean("PermissionsPreviouslyRequested", false));
        // Asked once: the notification is not posted again.
        BxPermissions.checkPermissions(mApp);
        assertNull(shadowOf(mNotifications).getNotification(18040));
    }

    @Test
    public void grantedPermissionsNeedNoDialog() {
        // With all three permissions granted, the activity finishes at once without a dialog or a
        // request.
        shadowOf(mApp).grantPermissions(NEEDED);
        assertTrue(BxPermissions.hasPermissions(mApp));
        BxPermissions activity = Robolectric.buildActivity(BxPermissions.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void activityRecognitionResultIsStored() throws Exception {
        // the start asked Play services for updates to BxActivityService; Play services fills in each result
        PendingIntent updates = PendingIntent.getService(mApp, 0, new Intent("recognition.updated.action", null, mApp, BxActivityService.class), PendingIntent.FLAG_NO_CREATE);
        // The result goes under the extra key that ActivityRecognitionResult reads, as Play
        // services delivers it.
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 80), 1000L, 1000L));
        // Cleared so that the next started service is the one this send produces.
        shadowOf(mApp).clearStartedServices();
        updates.send(mApp, 0, result);
        // Robolectric only records a started service, so the service is built from the recorded
        // intent and run by hand.
        Robolectric.buildService(BxActivityService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        // 0 is the value of DetectedActivity.IN_VEHICLE and 80 is the confidence given above; this
        // await comes from ServiceTest.
        await(() -> ShadowLog.getLogsForTag("Bx").stream().anyMatch(log -> log.msg.contains("Activity 0 (80%)")));
    }
}
