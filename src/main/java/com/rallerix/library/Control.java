/*
 * Keeps the suspension state entirely in the persistent store, so every method reads it back from
 * there and there is no in-memory copy to drift. suspend writes all three values, and resume
 * clears every suspension key. start, updateSuspension and onStateChanged each decide from the
 * stored reason and resume time whether to call resume. isActive combines the stored state with
 * the running flag and a setting, for callers that need a single answer.
 */
package com.rallerix.library;

import android.app.ActivityManager;

/**
 * Suspension of the library's connection management. A suspension has a reason (0 stopped by the
 * host, 1 by the server, 2 by user intervention, 3 by the battery level, 4 by policy), a resume
 * time (Long.MAX_VALUE: until resumed) and a mask of conflict bits that the server sent with it;
 * all are persisted. A resume time of 0 means not suspended.
 */
public class Control
	{
	/**
	 * Stored under this class's own key, unlike the other suspension keys, which come from
	 * PersistentStore.
	 */
	private static final String CONFLICTS = "AutoWifiSuspendedConflicts";

	private final BxManager _manager;

	public Control(BxManager manager)
		{
		_manager = manager;
		}

	//  Suspension  -------------------------------------------------------

	/** Suspends for ms (Long.MAX_VALUE: until resumed) for reason; the conflict mask starts empty. */
	public synchronized void suspend(Long ms, Integer reason)
		{
		Long now = Clock.currentTime();
		// Clamps instead of adding when now + ms would overflow: with now at 1000, any ms of
		// Long.MAX_VALUE - 1000 or more gives Long.MAX_VALUE, the no-end marker; a smaller ms
		// gives now + ms.
		Long resume = (ms >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + ms);
		PersistentStore persists = _manager.getPersists();
		persists.putLong(PersistentStore.AUTO_WIFI_SUSPENDED_TICKS, resume);
		persists.putInt(PersistentStore.AUTO_WIFI_SUSPENDED_REASON, reason);
		// A new suspension drops the conflict bits of the previous one.
		persists.putInt(CONFLICTS, 0);
		persists.beginBatch();
		Log2.info("CONTROL Suspended (reason " + reason + ") " + (resume == Long.MAX_VALUE ? "indefinitely" : "for " + FormatUtils.timeSpan(ms, false)));
		}

	/** Suspends by a server action: as suspend, keeping text as the suspension's comment and, with notify, showing it. */
	public void suspendByAction(Long ms, String text, Integer reason, String actionId, Boolean notify)
		{
		suspend(ms, reason);
		// Written after suspend's beginBatch, so it gets a batch of its own; resume removes it.
		_manager.getPersists().putString(PersistentStore.AUTO_WIFI_COMMENT, text);
		_manager.getPersists().beginBatch();
		Log2.info("CONTROL Suspended by action " + actionId);
		if (notify)
			Console.write(text);
		}

	/** Resumes by a server action. */
	public void resumeByAction(String actionId)
		{
		Log2.info("CONTROL Resumed by action " + actionId);
		resume();
		}

	/** The host started the library: ends a suspension made when the host stopped it. */
	public synchronized void start()
		{
		// Only a suspension made by the host (reason 0) ends here; one made by the server, the
		// user, the battery or policy stays.
		if (isSuspended() && getSuspendReason() == 0)
			resume();
		}

	/** Ends the suspension once its resume time has come. */
	public synchronized void updateSuspension()
		{
		// A resume time of Long.MAX_VALUE never ends here, because no clock reading reaches it;
		// with a resume time of 5000 and now at 5000, the suspension ends.
		if (isSuspended() && getResumeTime() <= Clock.currentTime())
			resume();
		}

	private synchronized void resume()
		{
		PersistentStore persists = _manager.getPersists();
		// Written as 0 rather than removed; either way getResumeTime reads 0, the not-suspended
		// value.
		persists.putLong(PersistentStore.AUTO_WIFI_SUSPENDED_TICKS, 0L);
		persists.remove(PersistentStore.AUTO_WIFI_SUSPENDED_REASON);
		persists.remove(PersistentStore.AUTO_WIFI_COMMENT);
		persists.remove(PersistentStore.X_AUTO_WIFI_SUSPENDED_SSID);
		persists.remove(PersistentStore.AUTO_WIFI_SUSPENDED_SSID_TICKS);
		persists.remove(CONFLICTS);
		persists.beginBatch();
		Log2.info("CONTROL Resumed");
		}

	public Boolean isSuspended()
		{
		return(getResumeTime() != 0L);
		}

	/** When the suspension ends: Long.MAX_VALUE while suspended without end, 0 when not suspended. */
	public Long getResumeTime()
		{
		return(_manager.getPersists().getLong(PersistentStore.AUTO_WIFI_SUSPENDED_TICKS, 0L));
		}

	public Integer getSuspendReason()
		{
		return(_manager.getPersists().getInt(PersistentStore.AUTO_WIFI_SUSPENDED_REASON, 0));
		}

	/** The time left of the suspension (Long.MAX_VALUE when it has no end, as user intervention's at Long.MAX_VALUE - 1; 0 when not suspended). */
	public Long getSuspendDuration()
		{
		Long resume = getResumeTime();
		// Both Long.MAX_VALUE and Long.MAX_VALUE - 1 count as no end. Otherwise a resume time
		// already passed gives 0, for example a resume time of 9000 with now at 10000.
		if (resume >= Long.MAX_VALUE - 1)
			return(Long.MAX_VALUE);
		return(Math.max(0L, resume - Clock.currentTime()));
		}

	/**
	 * A Wi-Fi change: a suspension for user intervention lasts while the device stays on the network
	 * the user chose, and ends when it leaves it.
	 */
	public synchronized void onStateChanged()
		{
		if (!isSuspended() || getSuspendReason() != 2)
			return;
		// The SSID the user chose is read decrypted from the store; any difference from the
		// connected SSID ends the suspension at once.
		String userSsid = _manager.getPersists().getDecryptedString(PersistentStore.X_AUTO_WIFI_SUSPENDED_SSID, "", true);
		if (!_manager.getWifi().getConnectedSsid().equals(userSsid))
			resume();
		}

	/** The manifest receiver may be switched off: the library is suspended without end. */
	public Boolean shouldDisableReceiver()
		{
		// Only the exact Long.MAX_VALUE counts, so a resume time of Long.MAX_VALUE - 1 keeps the
		// receiver on.
		return(getResumeTime() == Long.MAX_VALUE);
		}

	//  State  ------------------------------------------------------------

	/** The host app is in front of the user. */
	public Boolean isForeground()
		{
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		// Fills info with this process's state; lower importance numbers are more visible, so
		// foreground and anything above it count.
		ActivityManager.getMyMemoryState(info);
		return(info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		}

	/** The library manages connections now: running, not suspended, and managing (setting 80). */
	public Boolean isActive()
		{
		return(_manager.isRunning() && !isSuspended() && _manager.getSettings().getBoolean(80));
		}

	//  Conflicts of the current suspension (the server's bits 1 .. 4096)  --

	public synchronized void addConflict(int bit)
		{
		PersistentStore persists = _manager.getPersists();
		// ORs the bit into the stored mask, so adding the same bit twice leaves the mask
		// unchanged; suspend clears the mask and resume removes it.
		persists.putInt(CONFLICTS, persists.getInt(CONFLICTS, 0) | bit);
		persists.beginBatch();
		}
	}
