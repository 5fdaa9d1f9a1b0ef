/*
 * Static helpers that update the connection status through the current BxManager singleton. Both
 * read BxManager.getInstance(), so they may run only while a manager exists, after
 * BxManager.obtain and before releaseServices.
 */
package com.rallerix.library;

import android.net.wifi.WifiManager;

/**
 * Keeps BxApproval's connected state up to date while the device is on a network: the work cycle
 * calls refreshConnection() and refreshStatus() in the connected states.
 */
public class ConnectionManager
	{
	/** Ping round trips above this many ms make the connection count as slow. */
	private static final int SLOW_PING_MS = 500;

	/** Re-reads the connected Wi-Fi and lets BxApproval follow it (a lost connection goes back to scanning). */
	public static void refreshConnection()
		{
		BxManager manager = BxManager.getInstance();
		manager.getWifi().refresh();
		manager.getApproval().checkState();
		}

	/**
	 * Sets the connected state from what is known of the network once its captive check is done:
	 * behind a portal SIGN_IN_REQUIRED; signed in, the connection is tested again
	 * (TESTING_QUALITY); not the device's internet network NO_INTERNET; a weak signal or lost pings
	 * POOR_CONNECTION; slow pings SLOW_INTERNET; else CONNECTED.
	 */
	public static void refreshStatus()
		{
		BxManager manager = BxManager.getInstance();
		BxApproval approval = manager.getApproval();
		ScanResultStore wifi = manager.getWifi();
		Captive captive = manager.getCaptive();
		BxApproval.ConnectedState state = approval.getConnectedState();
		// Leaves the state unchanged while off Wi-Fi, or while the captive check for this access
		// point is missing or still running.
		if (!wifi.isConnected() || !captive.isCheckComplete())
			return;

		PingTester ping = manager.getQuality().getPingTest();
		BxApproval.ConnectedState next;
		// The captive test comes first, and leaving SIGN_IN_REQUIRED always passes through
		// TESTING_QUALITY before the quality branches below can be reached.
		if (captive.isCaptive())
			next = BxApproval.ConnectedState.SIGN_IN_REQUIRED;
		else if (state == BxApproval.ConnectedState.SIGN_IN_REQUIRED)
			next = BxApproval.ConnectedState.TESTING_QUALITY;
		else if (!manager.getDevice().isOnWifi())
			next = BxApproval.ConnectedState.NO_INTERNET;
		else if (WifiManager.calculateSignalLevel(wifi.getSignalStrength(), 5) <= 1 || ping.getLoss() > 0)
			next = BxApproval.ConnectedState.POOR_CONNECTION;
		else if (ping.getPingMs() > SLOW_PING_MS)
			next = BxApproval.ConnectedState.SLOW_INTERNET;
		else
			next = BxApproval.ConnectedState.CONNECTED;
		approval.setConnectedState(next);
		}
	}
