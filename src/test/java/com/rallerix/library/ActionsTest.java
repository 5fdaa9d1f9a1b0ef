/*
 * Tests how the library takes in server actions by three routes: a broadcast relayed from another
 * package, a GCM message, and the server's own queue fetched during a sync. Each test starts the
 * library against the shared test server under a token named after the test, then resumes approval
 * so broadcasts are taken. Afterwards it clears the server time and stops the library. The run
 * helper queues actions, syncs, processes and posts feedbacks, then returns the stored outcomes
 * keyed by oid, which most tests assert on. Other tests check the persisted
 * ExceptionDiagnosticsDisabled value, started and stopped services, and diagnostics stored on the
 * server.
 */
package com.rallerix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.rallerix.server.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The server's actions: relayed by another app, by GCM, or handed over by the server, and each command. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Rule
    public TestName mName = new TestName();

    /**
     * Robolectric's application: the broadcasts, started services and system settings checked
     * below all go through it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private SdkServer mServer;
    /**
     * Built from the test method's name, so each test's queued actions and stored items sit under
     * their own key on the shared test server.
     */
    private String mToken;
    private BxManager mManager;

    @Before
    public void startLibrary() {
        // the device keeps its time (Robolectric's elapsed-time clock stands still)
        android.provider.Settings.Global.putInt(mApp.getContentResolver(), android.provider.Settings.Global.AUTO_TIME, 1);
        // The test server comes from SdkTestSupport; the per-test token below keeps this test's
        // data apart on it.
        mServer = SdkTestSupport.server();
        mToken = "actions-" + mName.getMethodName();
        SdkTestSupport.startLibrary(mToken);
        mManager = BxManager.getInstance();
        mManager.getApproval().resume(); // the service's first pass: broadcasts are taken from then on
    }

    @After
    public void stopLibrary() {
        // Clears the server time so it does not carry into the next test; stopLibrary then tears
        // the library down.
        Clock.setServerTime(0L);
        SdkTestSupport.stopLibrary();
    }

    /** The server hands these actions over (type 4) and the library runs them; their outcomes (13) by "oid". */
    private Map<Long, Boolean> run(String... actions) {
        // Every action is queued before the single sync, so all of them are fetched in one pass.
        for (String action : actions) {
            mServer.queueAction(mToken, action);
        }
        // Sync, then process, then post. The outcomes read below exist on the server only after
        // all three steps.
        mManager.getServer().requestSync(false);
        mManager.getServer().processQueue();
        mManager.getServer().postFeedbacks();
        // Outcomes come from every feedback the server stored for this token; a repeated oid keeps
        // the res of the later entry in the list.
        Map<Long, Boolean> outcomes = new HashMap<>();
        for (JsonObject feedback : mServer.stored(mToken, 13, "fbs")) {
            outcomes.put(feedback.get("oid").getAsLong(), feedback.get("res").getAsBoolean());
        }
        return outcomes;
    }

    /**
     * Empty string when the key was never written. The tests expect the app version after
     * stopexceptions and "resume" after startexceptions.
     */
    private String disabledExceptions() {
        return mManager.getPersists().getString("ExceptionDiagnosticsDisabled", "");
    }

    @Test
    public void anotherAppRelaysAnAction() throws Exception {
        // the service runs, so each broadcast reaches the library
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.process = mApp.getPackageName();
        info.service = new ComponentName(mApp, BxService.class);
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        // The relay names another package in FROM and carries the action already in the library's
        // encoding, as BxCrypto.encode produces it.
        Intent relay = new Intent("com.rallerix.ACTION_RECEIVED").putExtra("FROM", "com.example.other")
                .putExtra("ACTION", BxCrypto.encode("{\"act\":\"stopexceptions\",\"oid\":21}"));
        mApp.sendBroadcast(relay);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast only stores the action in the action table. Nothing runs until update,
        // after which the table is empty again and the version has been persisted.
        assertEquals(1, mManager.getActionTable().getAll().size());
        mManager.getActions().update();
        assertEquals(AppInfo.getVersion(), disabledExceptions());
        assertTrue(mManager.getActionTable().getAll().isEmpty());

        // an action not in the library's encoding: the library asks the server for its actions
        mServer.queueAction(mToken, "{\"act\":\"startexceptions\",\"oid\":22}");
        // The same Intent is reused with ACTION overwritten, so FROM still names the other
        // package.
        mApp.sendBroadcast(relay.putExtra("ACTION", "not-encoded"));
        shadowOf(Looper.getMainLooper()).idle();
        // The fetch set off by the undecodable relay finishes off the test thread. The test
        // therefore polls every 20 ms for up to 10 seconds instead of asserting at once.
        long end = System.currentTimeMillis() + 10000;
        while (!disabledExceptions().equals("resume") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("resume", disabledExceptions());
    }

    @Test
    public void aGcmMessageRunsItsActionOnce() throws Exception {
        mManager.getSettings().refresh(); // every reply carries the server's key and IV
        String action = "{\"act\":\"stopexceptions\",\"oid\":31}";
        // The message must name the library's sender id and carry the action encrypted with the
        // key and IV fetched just above, which is why the refresh comes first.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", GcmMessageHandler.SENDER_ID).putExtra("action", BxCrypto.encrypt(action));
        // Clearing earlier started services makes the next started one the service the receiver
        // launched for this message.
        shadowOf(mApp).clearStartedServices();
        mApp.sendBroadcast(message);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the intent service is built and
        // its intent handled by hand.
        Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
        assertEquals(AppInfo.getVersion(), disabledExceptions());
        // Handling the action also starts the library's own service.
        assertEquals(BxService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        // the library's own relay of the message comes back to it: the action is not run again
        shadowOf(Looper.getMainLooper()).idle();
        mManager.getActions().update();
        mManager.getServer().postFeedbacks();
        // A single stored feedback, for oid 31, shows the relayed copy was dropped rather than run
        // a second time.
        assertEquals(1, mServer.stored(mToken, 13, "fbs").size());

        // a message from another sender is not the library's
        assertFalse(new GcmMessageHandler(mManager).handleMessage(message.putExtra("from", "12345")));
    }

    @Test
    public void suspendMonitorAndResume() {
        Control control = mManager.getControl();
        Settings settings = mManager.getSettings();
        // dur is in minutes: 30 becomes 30 × 60000 = 1,800,000 ms, with 2 s of slack for time
        // passing during the run. con 5 is kept as AutoWifiSuspendedConflicts, and the suspend
        // reason reads 1.
        assertTrue(run("{\"act\":\"suspend\",\"oid\":1,\"dur\":30,\"con\":5}").get(1L));
        assertEquals(1, (int) control.getSuspendReason());
        assertTrue(Math.abs(control.getSuspendDuration() - 30 * 60000L) < 2000L);
        assertEquals(5, mManager.getPersists().getInt("AutoWifiSuspendedConflicts", 0));

        // monitor ends the suspension and leaves settings 80 and 146 both false.
        run("{\"act\":\"monitor\",\"oid\":2}");
        assertFalse(control.isSuspended());
        assertFalse(settings.getBoolean(80) || settings.getBoolean(146));

        // without "dur" the suspension has no end and the service stops
        shadowOf(mApp).clearStartedServices();
        run("{\"act\":\"suspend\",\"oid\":3}");
        assertEquals(Long.MAX_VALUE, (long) control.getResumeTime());
        // The open-ended suspension must have stopped BxService.
        assertEquals(BxService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());

        // Two actions in one run: resume turns both settings back on and starts BxService again,
        // while reboot's outcome is checked on its own.
        Map<Long, Boolean> outcomes = run("{\"act\":\"resume\",\"oid\":4}", "{\"act\":\"reboot\",\"oid\":5}");
        assertFalse(control.isSuspended());
        assertTrue(settings.getBoolean(80) && settings.getBoolean(146));
        assertEquals(BxService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(outcomes.get(4L));
        assertFalse(outcomes.get(5L)); // an unknown command is not handled
    }

    @Test
    public void postDiagnosticSendsEachCategory() {
        // Eleven actions with oids 40 to 50. The first ten name categories 100 to 109, and the
        // eleventh names 99.
        String[] actions = new String[11];
        for (int i = 0; i < actions.length; i++) {
            // the last one names no category
            actions[i] = "{\"act\":\"postdiagnostic\",\"oid\":" + (40 + i) + ",\"cat\":" + (i < 10 ? 100 + i : 99) + "}";
        }
        // No action reports false, not even the one with category 99, yet that one adds nothing to
        // the diagnostics below.
        assertFalse(run(actions).containsValue(false));
        mManager.getServer().postDiagnostics();
        Set<Integer> categories = new HashSet<>();
        // Items whose cat is the string "exc" are set aside. Every other item must have a numeric
        // category and a dat field.
        for (JsonObject item : mServer.stored(mToken, 15, "dia")) {
            if (!item.get("cat").getAsString().equals("exc")) {
                categories.add(item.get("cat").getAsInt());
                assertTrue(item.has("dat"));
            }
        }
        // Ten distinct categories, 100 through 109, and never 99.
        assertEquals(10, categories.size());
        assertFalse(categories.contains(99));
        assertTrue(categories.contains(100) && categories.contains(109));
    }

    @Test
    public void disconnectAndExceptionReports() {
        // Forcing CONNECTED first makes the drop to SCANNING after disconnect observable.
        mManager.getApproval().setConnectedState(BxApproval.ConnectedState.CONNECTED);
        run("{\"act\":\"disconnect\",\"oid\":51}", "{\"act\":\"stopexceptions\",\"oid\":52}");
        assertEquals(BxApproval.ConnectedState.SCANNING, mManager.getApproval().getConnectedState());
        assertEquals(AppInfo.getVersion(), disabledExceptions());
        // Logged while exceptions are stopped, so the diagnostics posted next must not contain it.
        Log2.error(new IllegalStateException("while stopped"));
        mManager.getServer().postDiagnostics();
        run("{\"act\":\"startexceptions\",\"oid\":53}");
        assertEquals("resume", disabledExceptions());
        // Logged after startexceptions has set "resume", so this one must reach the server.
        Log2.error(new IllegalStateException("after start"));
        mManager.getServer().postDiagnostics();
        // Searching the text of all stored diagnostics items covers both posts made in this test.
        String sent = mServer.stored(mToken, 15, "dia").toString();
        assertFalse(sent.contains("while stopped"));
        assertTrue(sent.contains("after start"));
    }

    @Test
    public void startAsksGcmForARegistrationId() {
        Intent register;
        // Skips services started earlier during setup until the REGISTER request. The loop relies
        // on that request having been started when the library started.
        do {
            register = shadowOf(mApp).getNextStartedService();
        } while (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction()));
        assertEquals(GcmMessageHandler.SENDER_ID, register.getStringExtra("sender"));
        // GCM answers with the registration id; the library keeps it for the "gid" of its requests
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(mApp.getPackageName())
                .putExtra("registration_id", "gcm-registration-1"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver starts GCMIntentService with the registration, and running it by hand is
        // what stores the id.
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(mApp).getNextStartedService()).create().handleIntent();
        assertEquals("gcm-registration-1", GCMIntentService.getRegistrationId());
    }
}
