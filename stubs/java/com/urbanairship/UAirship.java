/*
 * Stand-in for the Urban Airship push SDK (com.urbanairship.UAirship), which no public registry
 * serves. It has only what the app calls: shared(), getPushManager().getChannelId() and
 * getInbox().startInboxActivity(). Written from those callers; it does not talk to any push service.
 */
package com.urbanairship;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.rentelix.myaccount.helpers.App;

import java.util.UUID;

public class UAirship {

    /** Action of the intent that opens the message inbox. */
    public static final String ACTION_VIEW_INBOX = "com.urbanairship.VIEW_INBOX";

    private static UAirship sShared;

    private final PushManager mPushManager = new PushManager();
    private final Inbox mInbox = new Inbox();

    public static synchronized UAirship shared() {
        if (sShared == null) {
            sShared = new UAirship();
        }
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public Inbox getInbox() {
        return mInbox;
    }

    /** The push channel of this installation: one id, made when the process first asks for it. */
    public static class PushManager {

        /**
         * Here the id is never null and is made anew in each process; the real getChannelId gives
         * null until the channel is registered and keeps the id across runs.
         */
        private final String mChannelId = UUID.randomUUID().toString();

        public String getChannelId() {
            return mChannelId;
        }
    }

    /** The message inbox, opened through an intent for the app's own package. */
    public static class Inbox {

        public void startInboxActivity() {
            Context context = App.getContext();
            Intent intent = new Intent(ACTION_VIEW_INBOX)
                    .setPackage(context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.d("UAirship", "No inbox screen to open: " + e.getMessage());
                Toast.makeText(context, "Your message inbox is empty.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
