/*
 * Drives ProfileActivity against the signed-in test customer. It waits for the loaded fields,
 * edits the city, and submits the password dialog with an empty, a wrong and the right password.
 * It checks that the change is kept when the profile is loaded again, and that a stale user token
 * is replaced before the update succeeds. The helpers rely on ShadowDialog.getLatestDialog
 * returning the dialog that the last click opened.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.ProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The profile loads, and an update goes through the password dialog. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileLoadsAndUpdatesWithThePassword() {
        signIn("jdoe", "Passw0rd!");
        ProfileActivity profile = start(ProfileActivity.class, null);
        // The fields fill in only after the profile request returns, so the test waits for the
        // first name before reading the others.
        await(() -> text(profile, R.id.firstName).equals("Jane"));
        assertEquals("Detroit", text(profile, R.id.city));
        assertEquals("jane.doe@example.com", text(profile, R.id.emailAddress));
        ((EditText) profile.findViewById(R.id.city)).setText("Ann Arbor");

        // An empty password is refused on the spot: the field gets an error and the dialog stays
        // open without a request.
        Dialog dialog = submitPassword(profile, "");
        assertEquals("Password Required", ((EditText) dialog.findViewById(R.id.password)).getError().toString());
        assertTrue(dialog.isShowing());
        // The dialog is closed so that the next Update opens a new one, which getLatestDialog will
        // then return.
        dialog.dismiss();

        submitPassword(profile, "wrong");
        // A wrong password reaches the server and comes back as an error dialog, so this waits for
        // it.
        await(() -> shows(ShadowDialog.getLatestDialog(), "Something went wrong"));

        submitPassword(profile, "Passw0rd!");
        await(() -> shows(ShadowDialog.getLatestDialog(), "SUCCESS!"));
        // OK on the success dialog sends the user back to a fresh dashboard task.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        Intent dashboard = nextStarted(profile);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, dashboard.getFlags());

        // A new ProfileActivity loads the profile from the server again, so seeing the new city
        // shows that the update was stored.
        ProfileActivity reloaded = start(ProfileActivity.class, null);
        await(() -> text(reloaded, R.id.city).equals("Ann Arbor"));
    }

    @Test
    public void updateWithAnExpiredTokenGetsANewOneFirst() {
        signIn("jdoe", "Passw0rd!");
        ProfileActivity profile = start(ProfileActivity.class, null);
        await(() -> text(profile, R.id.firstName).equals("Jane"));
        // Replaces the saved token with a value the server does not accept, so the update must
        // first get a new one.
        mApp.saveUserToken("expired");

        submitPassword(profile, "Passw0rd!");
        await(() -> shows(ShadowDialog.getLatestDialog(), "SUCCESS!"));
        // The cached token is no longer the one that was planted.
        assertNotEquals("Bearer expired", mApp.getCachedUserToken());
    }

    private static Dialog submitPassword(ProfileActivity profile, String password) {
        clickText(profile.getWindow().getDecorView(), "Update");
        // The Update click has just opened this dialog, so it is the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        clickText(dialog.getWindow().getDecorView(), "Submit");
        return dialog;
    }

    private static boolean shows(Dialog dialog, String text) {
        // isShowing is checked first so that a dismissed dialog whose text is still laid out does
        // not count.
        return dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }
}
