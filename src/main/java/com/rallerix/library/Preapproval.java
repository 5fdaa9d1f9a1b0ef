/*
 * Requests the approved networks near the device from the server. The next request time and the
 * last request time are stored persistently: schedule sets the next time, and update, run every
 * work cycle, starts one background thread once that time has passed. That thread requests pages
 * of results with an offset until a short page arrives. Only one request thread runs at a time,
 * enforced by _running under the object's lock.
 */
package com.rallerix.library;

/**
 * Asks the server for the approved networks near the device (PreapprovalRequest, type 14) when
 * a request is scheduled and due; Profiles stores what the server sends (PreapprovalTable). The server
 * sends at most SEGMENT_SIZE networks per reply, so the request is repeated, with the count
 * received so far, until a reply holds fewer.
 */
public class Preapproval
	{
	/** The radius (m) around the device to ask for. */
	private static final Integer RANGE = 5000;
	/** Known networks seen within this many days are sent back with the request. */
	private static final Long HISTORY_DAYS = 30L;
	/**
	 * The page size expected from the server; a reply with fewer networks ends the loop.
	 */
	private static final Integer SEGMENT_SIZE = 200;
	/**
	 * Persistent key holding the region recorded by setRegion.
	 */
	private static final String REGION = "PreapprovedRegion";

	private final BxManager _manager;
	/**
	 * True while a request thread runs; read and written only under this object's lock.
	 */
	private Boolean _running = false;

	public Preapproval(BxManager manager)
		{
		_manager = manager;
		}

	/** When the last request was sent (Clock.currentTime()), 0 when never. */
	public Long getLastRequest()
		{
		return(_manager.getPersists().getLong(PersistentStore.PREAPPROVED_WIFI_LAST_TICKS, 0L));
		}

	/** Is the device in the region it was in when setRegion was last called. */
	public Boolean isInPreviousRegion()
		{
		String region = _manager.getPersists().getString(REGION, "");
		// An empty stored region never matches, so this is false until setRegion has stored a
		// region.
		return(region.length() > 0 && region.equals(_manager.getLocation().getRegion()));
		}

	/** Schedules a request for time; without force an earlier scheduled request stays. */
	public void schedule(Long time, Boolean force)
		{
		Long scheduled = _manager.getPersists().getLong(PersistentStore.PREAPPROVED_WIFI_TICKS, 0L);
		// Example: with 1000 scheduled, time 2000 keeps 1000, time 500 replaces it, and force sets
		// 2000; a stored 0 means nothing is scheduled, so any time is taken.
		if (force || scheduled == 0L || time < scheduled)
			{
			_manager.getPersists().putLong(PersistentStore.PREAPPROVED_WIFI_TICKS, time);
			_manager.getPersists().beginBatch();
			}
		}

	public void setRegion(String region)
		{
		_manager.getPersists().putString(REGION, region);
		_manager.getPersists().beginBatch();
		}

	/** Sends the scheduled request once it is due, on a thread of its own (every work cycle). */
	public void update()
		{
		Long scheduled = _manager.getPersists().getLong(PersistentStore.PREAPPROVED_WIFI_TICKS, 0L);
		if (scheduled == 0L || scheduled > Clock.currentTime())
			return;
		synchronized (this)
			{
			// The check and set happen in one locked block, so concurrent calls start at most one
			// thread.
			if (_running)
				return;
			_running = true;
			}
		// The schedule is cleared and the request time recorded before the thread starts, so later
		// cycles do not send the request again while this one is still running.
		_manager.getPersists().putLong(PersistentStore.PREAPPROVED_WIFI_TICKS, 0L);
		_manager.getPersists().putLong(PersistentStore.PREAPPROVED_WIFI_LAST_TICKS, Clock.currentTime());
		_manager.getPersists().beginBatch();
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				Log2.startThread("Preapproval");
				TaskTracker.start(this, "Preapproval");
				try
					{
					request();
					}
				catch (Throwable ex)
					{
					Log2.error(ex);
					}
				finally
					{
					// _running is reset in finally, so a failed request still allows the next
					// scheduled one to run.
					synchronized (Preapproval.this)
						{
						_running = false;
						}
					TaskTracker.end(this);
					Log2.endThread();
					}
				}
			}).start();
		}

	private void request()
		{
		// The position is read once, so every page asks about the same point even if the device
		// moves meanwhile.
		Double latitude = _manager.getLocation().getLatitude();
		Double longitude = _manager.getLocation().getLongitude();
		Long accuracy = _manager.getLocation().getAccuracy();
		Integer count = 0;
		while (true)
			{
			// count is the offset of networks already received. Example: with 450 networks,
			// replies of 200, 200 and 50 are requested at offsets 0, 200 and 400, and 450 is
			// logged. With exactly 400, a third reply holding none ends the loop.
			String reply = _manager.getServer().send(new PreapprovalRequest(latitude, longitude, accuracy, RANGE, HISTORY_DAYS, count, null));
			// A null reply ends the loop; the networks already stored stay stored.
			if (reply == null)
				break;
			Integer received = _manager.getProfiles().store(reply);
			count += received;
			if (received < SEGMENT_SIZE)
				break;
			}
		Log2.debug("Preapproved networks received: " + count);
		}
	}
