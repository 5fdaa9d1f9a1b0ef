/*
 * Checks the navigation drawer from two screens. On the chat screen each item starts its own
 * activity, and the inbox item starts an intent with the inbox action through the application
 * context. On the EULA screen, its own item starts nothing. The second test signs in, opens
 * LogoutActivity, and checks that it empties the cached token, restarts sign-in in a fresh task
 * and finishes.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rentelix.myaccount.activities.ChatActivity;
import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.EulaActivity;
import com.rentelix.myaccount.activities.LoginActivity;
import com.rentelix.myaccount.activities.LogoutActivity;
import com.rentelix.myaccount.activities.ProfileActivity;
import com.rentelix.myaccount.activities.StoreLocatorActivity;
import com.rentelix.myaccount.activities.SupportMoreActivity;
import com.urbanairship.UAirship;

import org.junit.Test;

/** The drawer's items, and signing out. */
public class DrawerTest extends AppTestBase {

    @Test
    public void eachItemOpensItsScreen() {
        // ChatActivity is started with a null intent and no sign-in, since only its drawer is
        // used.
        Activity chat = start(ChatActivity.class, null);
        String[] items = {"Dashboard", "Profile", "Support and More", "EULA", "Store Locator", "Logout"};
        Class<?>[] screens = {DashboardActivity.class, ProfileActivity.class, SupportMoreActivity.class,
                EulaActivity.class, StoreLocatorActivity.class, LogoutActivity.class};
        // The items and screens arrays pair up by index; each nextStarted takes that click's
        // intent off the queue, so the next click is read on its own.
        for (int i = 0; i < items.length; i++) {
            assertTrue(items[i], clickItem(chat, items[i]));
            assertEquals(screens[i].getName(), nextStarted(chat).getComponent().getClassName());
        }
        clickItem(chat, "Notification Inbox");
        // The inbox intent is started from the application context, so it is read from mApp's
        // queue, not from the chat activity's.
        assertEquals(UAirship.ACTION_VIEW_INBOX, nextStarted(mApp).getAction());

        Activity eula = start(EulaActivity.class, null);
        clickItem(eula, "EULA");
        // The queue is read once with getNextStartedActivity rather than nextStarted, which would
        // wait out the whole time limit and fail when nothing starts.
        assertNull(shadowOf(eula).getNextStartedActivity());
        clickItem(eula, "Chat");
        assertEquals(ChatActivity.class.getName(), nextStarted(eula).getComponent().getClassName());
    }

    private static boolean clickItem(Activity activity, String name) {
        // Searching only the drawer's recycler view keeps the same text elsewhere on the screen
        // from being clicked.
        return clickText(activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view), name);
    }

    @Test
    public void logoutClearsTheUserTokenAndReturnsToSignIn() {
        signIn("jdoe", "Passw0rd!");
        Activity logout = start(LogoutActivity.class, null);
        // After logout the stored token is empty, so the cached value is just the prefix.
        assertEquals("Bearer ", mApp.getCachedUserToken());
        Intent login = nextStarted(logout);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(logout.isFinishing());
    }
}
