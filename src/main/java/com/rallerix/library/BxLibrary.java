/*
 * Gives the host app its calls into the library, each going through the process's single BxManager
 * by writing to its PersistentStore or starting its components. The constructor must run first,
 * since start() and the switches use the manager it obtains, and it also sets the static library
 * that getLibrary() returns. Every group of store writes here is followed by beginBatch(), as
 * elsewhere in the library.
 */
package com.rallerix.library;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;

/**
 * The host app's entry point. Constructing it stores the app token and marks the library
 * initialized (both persisted); the switches below are persisted for BxApproval and Control:
 * "RadioManagement", "AllowCaptive", "ObeyWifiSleepPolicy" and "HotspotDiscovery".
 */
public class BxLibrary
	{
	/**
	 * Set by each constructor, so a later construction replaces the earlier one; being static, it
	 * lasts only as long as the process.
	 */
	private static BxLibrary _library = null;

	private final BxManager _manager;

	public BxLibrary(Context context, String appToken, Boolean start)
		{
		// obtain also stores the static context on first use, which start() and checkCallbacks()
		// later read back through BxManager.getContext().
		_manager = BxManager.obtain(context);
		_manager.getPersists().putString(PersistentStore.APP_TOKEN, appToken);
		_manager.getPersists().putBoolean(PersistentStore.INITIALIZED, true);
		_manager.getPersists().beginBatch();
		_library = this;
		if (start)
			start();
		}

	/** True once a library was constructed in this app (persisted). */
	public static Boolean isInitialized(Context context)
		{
		return(BxManager.obtain(context).getPersists().getBoolean(PersistentStore.INITIALIZED, false));
		}

	/** The library constructed in this process, or null. */
	public static BxLibrary getLibrary()
		{
		return(_library);
		}

	/** The user's account credentials, kept encrypted by UserSettings. */
	public void setCredentials(String username, String password)
		{
		new UserSettings(_manager).setCredentials(username, password);
		}

	/** May the library turn the Wi-Fi radio on and off. */
	public void enableRadioManagement(Boolean enable)
		{
		setSwitch("RadioManagement", enable);
		}

	/** May the library sign in to captive portals. */
	public void enableCaptiveSignIn(Boolean enable)
		{
		setSwitch(PersistentStore.ALLOW_CAPTIVE, enable);
		}

	/** Does the library leave Wi-Fi alone while the device's Wi-Fi sleep policy has it off. */
	public void obeyWifiSleepPolicy(Boolean obey)
		{
		setSwitch("ObeyWifiSleepPolicy", obey);
		}

	/** May the library discover and offer open hotspots. */
	public void enableHotspotDiscovery(Boolean enable)
		{
		setSwitch("HotspotDiscovery", enable);
		}

	/**
	 * Marks the library running, starts its service, asks GCM for a registration id and Play
	 * services for activity updates to BxActivityService (each minute).
	 */
	public void start()
		{
		Context context = BxManager.getContext();
		_manager.setRunning(true);
		BxService.startService(context);
		new GcmMessageHandler(_manager).startGcmService(_manager);
		Intent updates = new Intent("recognition.updated.action", null, context, BxActivityService.class);
		// The PendingIntent is mutable because the platform adds the recognition result as extras
		// before starting BxActivityService; FLAG_UPDATE_CURRENT reuses one PendingIntent across
		// repeated start() calls instead of creating another.
		ActivityRecognition.getClient(context).requestActivityUpdates(60000L, PendingIntent.getService(context, 0, updates, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
		}

	/** Delivers the events EventBus queued to the host. */
	public static void checkCallbacks()
		{
		Context context = BxManager.getContext();
		// The context is null until some BxManager.obtain has run in this process, and then
		// nothing is delivered.
		if (context != null)
			EventBus.deliver(context);
		}

	/**
	 * Shared by the four public switches; the name is the store key itself, so renaming a key
	 * string cuts off every reader of that key.
	 */
	private void setSwitch(String name, Boolean value)
		{
		_manager.getPersists().putBoolean(name, value);
		_manager.getPersists().beginBatch();
		}
	}
