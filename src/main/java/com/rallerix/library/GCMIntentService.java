/*
 * Handles Google Cloud Messaging: incoming messages and the registration id. onMessage passes each
 * message to a GcmMessageHandler built on the shared BxManager. onRegistered stores the id in the
 * persistent store, commits it and contacts the server. startService sends the registration
 * request only while no id is stored, and getRegistrationId reads the stored id back for requests.
 */
package com.rallerix.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The GCM service that GCMIntentReceiver names: each message goes to GcmMessageHandler; the
 * registration id GCM sends is persisted as "GCMDeviceId" and told to the server (requests carry
 * it as "gid").
 */
public class GCMIntentService extends GCMBaseIntentService
	{
	@Override
	protected void onMessage(Context context, Intent intent)
		{
		try
			{
			// The thread tag makes the handler's log lines start with "[GCM]"; finally removes it
			// so later work on the same thread is not tagged.
			Log2.setThreadTag("GCM");
			new GcmMessageHandler(BxManager.obtain(context)).handleMessage(intent);
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		finally
			{
			Log2.clearThreadTag();
			}
		}

	@Override
	protected void onRegistered(Context context, String registrationId)
		{
		try
			{
			Log2.info("GCM registered");
			BxManager manager = BxManager.obtain(context);
			manager.getPersists().putString(PersistentStore.GCM_DEVICE_ID, registrationId);
			// The id is written and the batch begun before the server contact, so the request
			// built by contact can read the new id.
			manager.getPersists().beginBatch();
			manager.getServer().contact(true);
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		}

	/** The GCM registration id, "" before GCM sent one. */
	public static String getRegistrationId()
		{
		BxManager manager = BxManager.getInstance();
		// Returns "" when no manager has been created, which is the same answer as when no id is
		// stored.
		if (manager == null)
			return("");
		return(manager.getPersists().getString(PersistentStore.GCM_DEVICE_ID, ""));
		}

	/** Asks GCM for a registration id when none is stored; onRegistered receives it. */
	public static void startService(BxManager manager)
		{
		// A stored id skips registration entirely, so the request is sent once per install unless
		// the stored id is cleared.
		if (manager.getPersists().getString(PersistentStore.GCM_DEVICE_ID, "").length() > 0)
			return;
		Context context = BxManager.getContext();
		Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
		register.setPackage("com.google.android.gsf");
		// The "app" extra is a PendingIntent that identifies this app to the registration service;
		// it carries no action of its own.
		register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		register.putExtra("sender", GcmMessageHandler.SENDER_ID);
		// startService returns null when no service matches the intent, in which case only a log
		// line is written.
		if (context.startService(register) == null)
			Log2.info("GCM is not available");
		}
	}
