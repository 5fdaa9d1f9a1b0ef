/*
 * Runs the captive portal test on a background thread and caches its verdict against the access
 * point it ran on. check() reads the access point identity before starting the thread, and the
 * thread writes the verdict under the Captive lock. The query methods compare that saved key with
 * the current one, so after a roam to another access point they report no result until the next
 * check. ConnectionManager.refreshStatus waits for isCheckComplete before it uses isCaptive.
 */
package com.rallerix.library;

/**
 * The captive portal check of the connected network. check() runs CaptivePortalCheck on a thread
 * of its own; the result belongs to the access point it was made on, so it counts only while the
 * device stays on that access point. A network found behind a portal is kept as a visited portal
 * (ConnectionTable), which getResults().post() reports to the server.
 */
public class Captive
	{
	/** A result is checked again after this long. */
	private static final long RECHECK_INTERVAL = 30 * 1000L;

	private final BxManager _manager;
	private final CaptivePortalCheck _check;
	/**
	 * One Results object per Captive; it holds no data, only its link to the manager through the
	 * outer instance.
	 */
	private final Results _results = new Results();
	private Thread _thread = null;
	/** The access point of the last result, by networkKey. */
	private String _checkedNetwork = null;
	private Boolean _walled = false;
	/**
	 * Clock.currentTime() when the last result was saved; together with RECHECK_INTERVAL it keeps
	 * check() from testing the same access point more than once every 30 s.
	 */
	private Long _checkedTicks = 0L;

	/** The visited portals. */
	public class Results
		{
		/** Sends the visited portals to the server (VisitedsRequest). */
		public void post()
			{
			_manager.getServer().send(new VisitedsRequest());
			}
		}

	public Captive(BxManager manager)
		{
		_manager = manager;
		_check = new CaptivePortalCheck(manager);
		}

	/** Starts a check of the connected network unless one runs or its result is recent. */
	public synchronized void check()
		{
		// Returns at once while a check runs, while Wi-Fi is not connected, or when the current
		// access point was checked less than 30 s ago: a result saved at 100000 ms blocks checks
		// until 130000 ms. A result for a different access point does not block.
		if (_thread != null || !_manager.getWifi().isConnected()
			|| (isChecked() && _checkedTicks > Clock.currentTime() - RECHECK_INTERVAL))
			return;

		// Read here, under the lock, so the result is saved against the access point that was
		// current when the test began, even if the device moves while it runs.
		final String bssid = _manager.getWifi().getBssid();
		final String ssid = _manager.getWifi().getSsid();
		final String network = networkKey();
		_thread = new Thread()
			{
			public void run()
				{
				Log2.startThread("CaptiveCheck");
				try
					{
					// Blocks this thread for the network test; an exception skips the save below,
					// so the previous result stays and a later check() can run once _thread is
					// cleared.
					Boolean walled = _check.checkCaptivePortal();
					Log2.debug("CAPTIVE " + Log2.redact(ssid) + (walled ? " is behind a portal" : " is open"));
					// Done outside the Captive lock, since it reads the location and writes to the
					// database.
					if (walled)
						addVisited(bssid, ssid);
					synchronized (Captive.this)
						{
						_checkedNetwork = network;
						_walled = walled;
						_checkedTicks = Clock.currentTime();
						}
					}
				catch (Throwable ex)
					{
					Log2.error(ex);
					}
				finally
					{
					synchronized (Captive.this)
						{
						// release() may have cleared _thread, or a later check may have replaced
						// it; only the thread that is still current clears the field.
						if (_thread == this)
							_thread = null;
						}
					Log2.endThread();
					}
				}
			};
		_thread.start();
		}

	private void addVisited(String bssid, String ssid)
		{
		ConnectionTable.CaptivePortal portal = new ConnectionTable.CaptivePortal();
		portal.bssid = bssid;
		portal.ssid = ssid;
		portal.latitude = _manager.getLocation().getLatitude();
		portal.longitude = _manager.getLocation().getLongitude();
		portal.accuracy = _manager.getLocation().getAccuracy();
		portal.timestamp = Clock.currentTime();
		_manager.getConnectionTable().addVisited(portal);
		}

	private String networkKey()
		{
		return(_manager.getWifi().getBssid() + " " + _manager.getWifi().getSsid());
		}

	/** There is a result for the access point the device is on. */
	public synchronized Boolean isChecked()
		{
		// The key pairs BSSID and SSID, so a different access point with the same SSID counts as
		// unchecked.
		return(_checkedNetwork != null && _checkedNetwork.equals(networkKey()));
		}

	/** There is a result for this access point and no check is running. */
	public synchronized Boolean isCheckComplete()
		{
		return(isChecked() && _thread == null);
		}

	/** The access point the device is on is behind a captive portal. */
	public synchronized Boolean isCaptive()
		{
		return(isChecked() && _walled);
		}

	/** Behind a portal that the user may sign in to (captive sign-in allowed by the host). */
	public Boolean isSignInPending()
		{
		return(isCaptive() && _manager.getPersists().getBoolean(PersistentStore.ALLOW_CAPTIVE, true));
		}

	public Results getResults()
		{
		return(_results);
		}

	/** Stops a running check. */
	public synchronized void release()
		{
		// The thread is interrupted and forgotten; its finally block then sees it is no longer
		// current and leaves the field alone.
		if (_thread != null)
			{
			_thread.interrupt();
			_thread = null;
			}
		}
	}
