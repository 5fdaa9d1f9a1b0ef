/*
 * Has no layout. onCreate clears the session through App, starts sign-in in a fresh task and
 * finishes at once.
 */
package com.rentelix.myaccount.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.rentelix.myaccount.helpers.App;

/**
 * Drops the user token and returns to the sign-in screen with the task cleared, so back does not
 * reach the signed-in screens.
 */
public class LogoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplicationContext()).logOut();
        Log.d("LogoutActivity", "Signed out");

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK only takes effect together with NEW_TASK. Used together, they empty the
        // existing task before LoginActivity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
