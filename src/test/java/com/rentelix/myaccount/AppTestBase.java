/*
 * Gives the app's Robolectric tests one BackendServer per test class and per-test helpers that
 * drive screens by the text they show. The server's URL goes into the system property named by
 * Retrofit2Client.BASE_URL_PROPERTY before any test's App is created. Subclasses usually chain
 * signIn, start and nextStarted to walk from login to the screen under test. Every wait goes
 * through await, which pumps the main looper so that network callbacks posted to the main thread
 * get delivered. The helpers are static so that subclass lambdas and static helpers can call them.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentelix.backend.BackendServer;
import com.rentelix.myaccount.activities.LoginActivity;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the back end's stand-in on a free port before the app is created and points the app at
 * it; each test starts with App.onCreate's token and rate plan calls answered.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Lives for the whole test class, not for one test: it is created in startBackend and stopped
     * in stopBackend.
     */
    protected static BackendServer sServer;
    protected App mApp;

    @BeforeClass
    public static void startBackend() throws Exception {
        // With port 0 the server gets a port the system picks, and getUrl reports the address to
        // use.
        sServer = BackendServer.start(0);
        // This has to be set before the first test's App exists, because App.onCreate already
        // calls the back end (see waitForStart).
        System.setProperty(Retrofit2Client.BASE_URL_PROPERTY, sServer.getUrl());
    }

    @AfterClass
    public static void stopBackend() {
        sServer.stop();
    }

    @Before
    public void waitForStart() {
        // Robolectric creates a new application for each test, so mApp is fetched again every
        // time.
        mApp = (App) RuntimeEnvironment.getApplication();
        // App.onCreate's requests finish asynchronously, so waiting for mRatePlanList lets each
        // test start only after they have run and keeps them from racing the test's own requests.
        await(() -> mApp.mRatePlanList != null);
    }

    /** Runs the main looper until the condition holds, for about 10 s at most (network replies). */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each idle, so one that already holds returns at once;
        // 1000 rounds of about 10 ms each give the time limit.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            // Idling runs the callbacks that network threads have posted to the main thread, and
            // these are what usually make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Real time: Robolectric takes over Thread.sleep in test code
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag rather than dropping it; polling then continues.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The next activity that this context starts, waiting for network replies. */
    public static Intent nextStarted(Context from) {
        // A one-element array lets the lambda hand back the intent, since a lambda cannot assign
        // to a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a second call waits for a later
        // start rather than returning the same one.
        await(() -> (next[0] = shadowOf((ContextWrapper) from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in through the launcher and returns the intent it started (the dashboard). */
    public static Intent signIn(String userName, String password) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the fields are filled.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        clickText(login.getWindow().getDecorView(), "Sign In");
        // Sign-in needs a network reply before the next activity starts, so this waits instead of
        // reading the queue once.
        return nextStarted(login);
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the full lifecycle; a null intent is accepted and the activity gets a
        // default one.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static String text(Activity activity, int id) {
        // Throws if the id is missing from the layout or is not a TextView, so a wrong id fails
        // the test loudly.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view under root that shows this text, or null. */
    public static View find(View view, String text) {
        // Depth-first and in layout order: a view is checked before its children, and earlier
        // siblings before later ones.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the first view with this text that takes the click (itself or a parent). */
    public static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Walks up from the matching view until some ancestor's performClick reports a click
            // listener, so text inside a clickable row or button still counts.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.performClick()) {
                    return true;
                }
            }
        }
        // If the text matched but nothing on its parent chain took the click, the search goes on
        // into the children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
