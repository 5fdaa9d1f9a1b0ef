/*
 * Watches Wi-Fi state changes and, when the device joins a network on its own, suspends the
 * library with reason 2 and persists that network, its time and the resume time.
 */
package com.rallerix.library;

/**
 * Notices that Wi-Fi was taken over outside the library: when the device connects while
 * BxApproval is not connecting (the user or the system chose the network), the network and the
 * time are persisted and the library is suspended for user intervention, so BxApproval leaves that
 * network alone. Control ends the suspension when the device leaves the network: its resume time is
 * Long.MAX_VALUE - 1, as BxReceiver skips the broadcasts (and so Control) at Long.MAX_VALUE.
 */
public class UserIntervention
	{
	private final BxManager _manager;

	public UserIntervention(BxManager manager)
		{
		_manager = manager;
		}

	public void onStateChanged()
		{
		ScanResultStore wifi = _manager.getWifi();
		Control control = _manager.getControl();
		// Acts only when the device is connected while BxApproval is in the SCANNING state, that
		// is, when BxApproval is not connecting itself.
		if (!wifi.isConnected() || _manager.getApproval().getConnectedState() != BxApproval.ConnectedState.SCANNING)
			return;

		String ssid = wifi.getConnectedSsid();
		PersistentStore persists = _manager.getPersists();
		// An existing suspension is left alone unless it is a reason-2 suspension for a different
		// network. Joining another network by hand therefore refreshes the stored SSID and its
		// time.
		if (control.isSuspended()
			&& (control.getSuspendReason() != 2 || ssid.equals(persists.getDecryptedString(PersistentStore.X_AUTO_WIFI_SUSPENDED_SSID, "", true))))
			return;

		Log2.info("USER Connected to " + Log2.redact(ssid) + " outside the library");
		// Long.MAX_VALUE as the duration: the suspension has no time limit.
		control.suspend(Long.MAX_VALUE, 2);
		persists.putEncryptedString(PersistentStore.X_AUTO_WIFI_SUSPENDED_SSID, ssid, true);
		persists.putLong(PersistentStore.AUTO_WIFI_SUSPENDED_SSID_TICKS, Clock.currentTime());
		persists.putLong(PersistentStore.AUTO_WIFI_SUSPENDED_TICKS, Long.MAX_VALUE - 1);
		// All three values are written before beginBatch, together with the suspension above.
		persists.beginBatch();
		}
	}
