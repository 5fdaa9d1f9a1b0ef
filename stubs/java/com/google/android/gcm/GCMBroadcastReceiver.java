/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of Google's old GCM client library
 * (gcm.jar, never published to Maven Central). Only what the library uses: the receiver of the
 * GCM broadcasts hands each one to the service named by getGCMIntentServiceClassName.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        if (className.startsWith(".")) {
            className = context.getPackageName() + className;
        }
        Intent service = new Intent(intent);
        service.setClassName(context, className);
        // Starts the service directly; the real receiver goes through
        // GCMBaseIntentService.runIntentInService, which also holds a wake lock.
        context.startService(service);
        setResult(Activity.RESULT_OK, null, null);
    }

    /** The service that handles the GCM intents; by default GCMIntentService in the app's package. */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
