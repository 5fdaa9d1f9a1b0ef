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

			BxManager bx = BxReceiver.getManager(context, intent);
			if (bx != null) doIntent(bx, context, intent);
		} catch (Throwable ex) {
			Log2.error(ex, false);
		}
	}

	static public void doIntent(BxManager bx, Context context, Intent intent) {
		try {
			if (intent == null || intent.getAction() == null) return;

			if (intent.getAction().endsWith("ACTION_RECEIVED")) {
				@SuppressWarnings("unused")
				String version = intent.getStringExtra("VERSION");

				String from = intent.getStringExtra("FROM");
				if (from == null) from = "NA";
				String json = intent.getStringExtra("ACTION");
				if (json == null) json = "";

				if (json.length() > 0) {
					try {
						json = BxCrypto.decrypt(json);
					} catch (Exception ex) {
						Log2.info("Invalid action from " + from + ": " + json);
						json = "";
					}
				}

				if (from.equals(AppInfo.getPackageName())) {
					Log2.info("INTENT: Action from self");
					return;
				}

				if (json.length() > 0) {
					Log2.info("INTENT: Action received from " + from + ": " + Log2.redact(json));

					try {
						JSONObject parsed = new JSONObject(json);
						ActionRequest request = bx.getActionTable().createRequest();
						request.action = parsed.getString("act");
						request.json = parsed.toString();
						request.objectId = parsed.optLong("oid", 0);

						if (bx.getActions().contains(request)) {
							bx.getActions().run(request);
						} else {
							bx.getActionTable().add(request);

							bx.getActions().save();
						}

					} catch (Exception ex)  {
						Log2.error(ex);
					}
				} else {
					Log2.info("INTENT: Action received from " + from);
					bx.getServer().requestSync(true);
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
