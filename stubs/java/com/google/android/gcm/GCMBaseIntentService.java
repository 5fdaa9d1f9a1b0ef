/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of Google's old GCM client library
 * (gcm.jar, never published to Maven Central). Only what the library uses: the service that
 * GCMBroadcastReceiver starts passes a received message to onMessage and a registration id from
 * GCM to onRegistered.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(getApplicationContext(), intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            // A registration reply without registration_id is dropped here; the real class passes
            // an error to onError and an unregistration to onUnregistered.
            if (registrationId != null) {
                onRegistered(getApplicationContext(), registrationId);
            }
        }
    }

    /** A message from GCM (action com.google.android.c2dm.intent.RECEIVE). */
    protected abstract void onMessage(Context context, Intent intent);

    /** GCM registered the app and sent its registration id. */
    protected abstract void onRegistered(Context context, String registrationId);
}
