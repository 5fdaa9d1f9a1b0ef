/*
 * Stand-in for the TestFairy session-recording SDK (com.testfairy.TestFairy), which no public
 * registry serves. It has only what the app calls, begin(Context, String); it records nothing and
 * sends nothing, and logs that a session was asked for with the given app token.
 */
package com.testfairy;

import android.content.Context;
import android.util.Log;

public class TestFairy {

    public static void begin(Context context, String appToken) {
        Log.d("TestFairy", "Session recording asked for by " + context.getPackageName()
                + " with app token " + appToken + "; not recorded here.");
    }
}
