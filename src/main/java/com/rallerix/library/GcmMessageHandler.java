package com.rallerix.library;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Handles GCM receive intents from SENDER_ID: decrypts an optional action, runs or queues it, and
 * starts the service if needed.
 */
public class GcmMessageHandler {

    private BxManager app = null;

    private String lastAction = "";

    static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GcmMessageHandler(BxManager appReference) {
        try {
            app = appReference;
        } catch (Exception e) {
            Log2.error(e);
        }
    }

    public void ignoreMessage(String action) {
    }

    public String getRegistrationId() {
        return (GCMIntentService.getRegistrationId());
    }

    public void startGcmService(BxManager appReference) {
        GCMIntentService.startService(appReference);
    }

    /**
     * Returns true once the sender matches, even if later steps fail. Any exception, such as a
     * null action or extras, is logged and ends processing.
     */
    public Boolean handleMessage(Intent intent) {
        Boolean handled = false;

        try {
            if (intent != null && intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                if (intent.getExtras().getString("from").equals(SENDER_ID)) {
                    handled = true;

                    String encryptedAction = intent.getExtras().getString("action");
                    if (encryptedAction == null)
                        encryptedAction = "";

                    String action = "";
                    if (encryptedAction.length() > 0) {
                        try {
                            // A decryption failure is treated as no action, which falls through to
                            // a server check.
                            action = BxCrypto.decrypt(app.getServer().getCryptoKey(), app.getServer().getCryptoIv(), encryptedAction, false);
                        } catch (Exception e) {
                            Log2.info("Invalid action from server: " + encryptedAction);

                            encryptedAction = "";
                            action = "";
                        }
                    }

                    if (action.length() > 0) {
                        Log2.info("APP GCM message received with action: " + Log2.redact(action));

                        try {
                            // "act" is required; if it is missing an exception is thrown and the
                            // action is dropped. "oid" defaults to 0. Immediate actions run now;
                            // others are queued, then pending ones are processed.
                            JSONObject actionPart = new JSONObject(action);

                            ActionStore.Envelope envelope = app.getActionTable().newEnvelope();
                            envelope.action = actionPart.getString("act");
                            envelope.json = actionPart.toString();
                            envelope.objectId = actionPart.optLong("oid", 0);

                            if (app.getActions().isImmediate(envelope))
                                app.getActions().execute(envelope);
                            else {
                                app.getActionTable().add(envelope);
                                app.getActions().processPending();
                            }
                        } catch (Exception e) {
                            Log2.error(e);
                        }
                    } else {
                        Log2.info("APP GCM message received, checking with server");
                        app.getServer().requestCheck(true);
                    }

                    EventBus.postMessageReceived();

                    if (!BxService.isServiceRunning(BxManager.getContext())) {
                        Log2.info("Start service from GCM");
                        BxService.startService(BxManager.getContext());

                        if (app.getControl().shouldDisableReceiver()) {
                            BxReceiver.disable();
                        }
                    }

                    Intent notifyIntent = new Intent("com.rallerix.ACTION_RECEIVED");
                    notifyIntent.putExtra("FROM", AppInfo.getPackageName());
                    notifyIntent.putExtra("VERSION", AppInfo.getVersion());
                    // Sent even when action is empty.
                    notifyIntent.putExtra("ACTION", BxCrypto.encode(action));
                    BxManager.getContext().sendBroadcast(notifyIntent);

                    Log2.info("GCM message processed");

                    app.getServer().onMessageHandled();
                } else {
                    Log2.info("GCM message is not from Northwind: " + intent.getExtras().getString("from"));
                }
            }
        } catch (Exception e) {
            Log2.error(e);
        }

        return handled;
    }
}
