/*
 * Handles broadcasts from other apps using the library. An ACTION_RECEIVED intent carries an
 * encrypted JSON action, which is decrypted, parsed into an ActionRequest and then either run at
 * once or queued on the manager's action table. When that intent carries no action, it triggers a
 * forced server sync instead. A DIAGNOSTIC_ALERT intent is only logged. onReceive resolves the
 * BxManager from the intent and hands off to doIntent, which can also be called directly with a
 * manager. Intents from this app's own package are ignored in both branches.
 */
package com.rallerix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class BxActionsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log2.setThreadTag("UI");

			// getManager may yield null, in which case the broadcast is dropped without any log
			// entry.
			BxManager manager = BxReceiver.getManager(context, intent);
			if (manager != null) doIntent(manager, context, intent);
		} catch (Throwable ex) {
			Log2.error(ex, false);
		}
	}

	static public void doIntent(BxManager manager, Context context, Intent intent) {
		try {
			if (intent == null || intent.getAction() == null) return;

			// Only the suffix of the action is compared, so any prefix in front of ACTION_RECEIVED
			// matches.
			if (intent.getAction().endsWith("ACTION_RECEIVED")) {
				@SuppressWarnings("unused")
				String version = intent.getStringExtra("VERSION");

				String from = intent.getStringExtra("FROM");
				if (from == null) from = "NA";
				String json = intent.getStringExtra("ACTION");
				if (json == null) json = "";

				if (json.length() > 0) {
					try {
						// A decryption failure empties the payload, so the message falls through
						// to the sync branch below instead of being parsed.
						json = BxCrypto.decrypt(json);
					} catch (Exception ex) {
						Log2.info("Invalid action from " + from + ": " + json);
						json = "";
					}
				}

				// The self check runs after decryption, so a broadcast from this package is still
				// decrypted before being discarded.
				if (from.equals(AppInfo.getPackageName())) {
					Log2.info("INTENT: Action from self");
					return;
				}

				if (json.length() > 0) {
					Log2.info("INTENT: Action received from " + from + ": " + Log2.redact(json));

					try {
						JSONObject parsed = new JSONObject(json);
						ActionRequest request = manager.getActionTable().createRequest();
						// act is required and getString throws without it, which the catch below
						// logs; oid is optional and defaults to 0.
						request.action = parsed.getString("act");
						request.json = parsed.toString();
						request.objectId = parsed.optLong("oid", 0);

						// A request the action list already contains is run immediately; otherwise
						// it is queued in the table and the list is persisted.
						if (manager.getActions().contains(request)) {
							manager.getActions().run(request);
						} else {
							manager.getActionTable().add(request);

							manager.getActions().save();
						}

					} catch (Exception ex)  {
						Log2.error(ex);
					}
				} else {
					Log2.info("INTENT: Action received from " + from);
					manager.getServer().requestSync(true);
				}

			} else if (intent.getAction().endsWith("DIAGNOSTIC_ALERT")) {
				@SuppressWarnings("unused")
				String version = intent.getStringExtra("VERSION");

				String from = intent.getStringExtra("FROM");
				if (from == null) from = "NA";
				String message = intent.getStringExtra("MESSAGE");
				if (message == null) message = "";

				if (from.equals(AppInfo.getPackageName()))
					Log2.info("INTENT: Alert from self");
				else
					Log2.info("INTENT: Diagnostic alert from " + from + " - " + message);
			}
		} catch (Exception ex) {
			Log2.error(ex);
		}
	}
}
