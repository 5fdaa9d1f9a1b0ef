/*
 * Holds the internet-reachability flag set by the captive portal check and logs each change.
 */
package com.rallerix.library;

/**
 * Whether the connected network reaches the internet, as the last captive portal check found.
 */
public class NetworkState
	{
	private final BxManager _manager;
	/**
	 * Starts false, so a first report of unreachable writes no log line.
	 */
	private Boolean _internetReachable = false;

	public NetworkState(BxManager manager)
		{
		_manager = manager;
		}

	public synchronized void setInternetReachable(Boolean reachable)
		{
		// Logs only when the value changes, so repeated checks with the same result stay quiet.
		if (!reachable.equals(_internetReachable))
			Log2.debug("Internet " + (reachable ? "reachable" : "not reachable"));
		_internetReachable = reachable;
		}
	}
