/*
 * Joins server-approved Wi-Fi networks automatically, as one state machine whose methods share the
 * instance lock. Each step acts only in its own states, so one cycle advances the state by at most
 * a few transitions. The checks update shared fields (_inRange, _blocked, _connectTicks) that the
 * steps read. processConnection acts only on the _candidate that processScans picked earlier in
 * the same cycle. Transactions keeps a record of the time spent on an approved access point, and
 * PersistentStore keeps the last approved network across restarts.
 */
package com.rallerix.library;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The connection state machine over Wi-Fi. Each work cycle (PeriodicTasks.runCycle) runs the
 * checks, which follow the Wi-Fi state, the approved networks near the device, the connect timer
 * and the requests to stop managing, and then the steps: scans (pick an approved network in
 * range), connection (join it), approvals (record the approved network the device is on),
 * quality (run the quality test) and captive (run the captive portal check). A connection goes
 * SCANNING, CONNECTING, VERIFYING (captive check), TESTING_QUALITY and then one of the connected
 * states, which ConnectionManager keeps up to date.
 */
public class BxApproval
	{
	public enum ConnectedState
		{
		INITIALIZING, SCANNING, CONNECTING, VERIFYING, TESTING_QUALITY, CONNECTED, POOR_CONNECTION,
		SLOW_INTERNET, NO_INTERNET, SIGN_IN_REQUIRED
		}

	/** A connection not made within this long is given up. */
	private static final long CONNECT_TIMEOUT = 30 * 1000L;
	/** A network given up or left is not joined again for this long. */
	private static final long BLOCK_TIME = 10 * 60 * 1000L;
	/** Approved networks are joined only when heard at this level (dBm) or better. */
	private static final Integer MIN_RSSI = -80;
	/** Metres around the device searched for approved networks. */
	private static final Long RANGE = 500L;
	/** The reason code of a connection the Wi-Fi itself left (the disconnect calls give their own). */
	private static final Integer LEFT_BY_WIFI = 1;

	private final BxManager _manager;
	private ConnectedState _state = ConnectedState.INITIALIZING;
	/**
	 * Only keeps work cycles from overlapping; it is independent of _state, which isBusy reads.
	 */
	private Boolean _busy = false;
	/** The approved networks near the device by BSSID. */
	private Map<String, ApprovalStates.ApprovalState> _inRange = new HashMap<String, ApprovalStates.ApprovalState>();
	/**
	 * Set by processScans and used by processConnection; cleared at the start of every
	 * processScans call, so a pick from an earlier cycle is never joined.
	 */
	private ScanResultStore.WifiScan _candidate = null;
	private String _targetSsid = "";
	/**
	 * The time CONNECTING began; checkTimers measures CONNECT_TIMEOUT from it.
	 */
	private Long _connectTicks = 0L;
	/**
	 * Makes startQualityTestOnce run once per connection; reset whenever the device leaves a
	 * network or a new connection is being verified.
	 */
	private Boolean _qualityStarted = false;
	/** SSIDs not to join until the time given. */
	private final HashMap<String, Long> _blocked = new HashMap<String, Long>();

	/**
	 * A new approval starts from the Wi-Fi's state: BxReceiver drops broadcasts while INITIALIZING,
	 * and in a fresh process only they (boot, START_SERVICE) start the service.
	 */
	public BxApproval(BxManager manager)
		{
		_manager = manager;
		// resume moves the state to VERIFYING or SCANNING, so a new instance never stays
		// INITIALIZING.
		resume();
		}

	//  Work cycle  -------------------------------------------------------

	/** Starts a work cycle; false when one is running. */
	public synchronized Boolean beginWork()
		{
		// Returns false instead of waiting, so a second caller skips the cycle.
		if (_busy)
			return(false);
		_busy = true;
		return(true);
		}

	public synchronized void endWork()
		{
		_busy = false;
		}

	/** A connection is being made (joined, verified or tested); the work cycle itself does not count. */
	public synchronized Boolean isBusy()
		{
		return(_state == ConnectedState.CONNECTING || _state == ConnectedState.VERIFYING || _state == ConnectedState.TESTING_QUALITY);
		}

	/** The service (re)starts: leaves INITIALIZING for the state the Wi-Fi is in. */
	public synchronized void resume()
		{
		// Acts only while INITIALIZING, which after the constructor happens only if
		// setConnectedState sets that state again.
		if (_state == ConnectedState.INITIALIZING)
			{
			_manager.getWifi().refresh();
			// A device already on Wi-Fi goes to VERIFYING, so the captive check and the quality
			// test also run for the network it is on.
			setConnectedState(_manager.getWifi().isConnected() ? ConnectedState.VERIFYING : ConnectedState.SCANNING);
			}
		}

	//  State  ------------------------------------------------------------

	public synchronized ConnectedState getConnectedState()
		{
		return(_state);
		}

	public synchronized void setConnectedState(ConnectedState state)
		{
		// Repeated states are ignored, so the log line and the Console output mark only real
		// transitions.
		if (state == _state)
			return;
		Log2.info("APPROVAL " + _state + " -> " + state);
		_state = state;
		Console.write(state.toString());
		}

	public synchronized Boolean isInitializing()
		{
		return(_state == ConnectedState.INITIALIZING);
		}

	/** The device is on a network (its state is one of those after CONNECTING). */
	private Boolean isOnNetwork()
		{
		// Relies on enum order: VERIFYING and every constant declared after it count as on a
		// network, so a new constant's position decides how it counts.
		return(_state.ordinal() >= ConnectedState.VERIFYING.ordinal());
		}

	/** Mobile data is switched on, so traffic not moved to Wi-Fi goes to the data plan. */
	public Boolean isDataPlanEnabled()
		{
		TelephonyManager telephony = (TelephonyManager)BxManager.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return(telephony != null && telephony.isDataEnabled());
		}

	/** The server has approved networks registered near the device (found by checkNetworks). */
	public synchronized Boolean isRegistered()
		{
		return(!_inRange.isEmpty());
		}

	/** The approval of the access point the device is on, or null when the server approved none such. */
	public synchronized ApprovalStates.ApprovalState getState()
		{
		if (!_manager.getWifi().isConnected())
			return(null);
		return(find(_manager.getWifi().getBssid()));
		}

	private ApprovalStates.ApprovalState find(String bssid)
		{
		// A linear scan instead of a map lookup, because the keys may differ in letter case from
		// the Wi-Fi's BSSID.
		for (Map.Entry<String, ApprovalStates.ApprovalState> network : _inRange.entrySet())
			if (network.getKey().equalsIgnoreCase(bssid))
				return(network.getValue());
		return(null);
		}

	/** A Wi-Fi broadcast: follow the new state. */
	public void onStateChanged()
		{
		checkState();
		}

	//  Checks  -----------------------------------------------------------

	/**
	 * Follows the Wi-Fi: a lost connection goes back to scanning, a new one is verified. The record
	 * of an approved connection ends when the Wi-Fi is off its access point.
	 */
	public synchronized void checkState()
		{
		// Broadcasts that arrive before resume are ignored, so only resume moves the state off
		// INITIALIZING.
		if (_state == ConnectedState.INITIALIZING)
			return;
		Boolean connected = _manager.getWifi().isConnected();
		String recorded = _manager.getTransactions().getBssid();
		// An open record ends when Wi-Fi is down or on another access point. For example, a record
		// for access point X ends with LEFT_BY_WIFI as soon as the device is on Y.
		if (recorded.length() > 0 && (!connected || !recorded.equalsIgnoreCase(_manager.getWifi().getBssid())))
			_manager.getTransactions().end(LEFT_BY_WIFI);
		// Only the states from VERIFYING on fall back here; CONNECTING without a connection stays
		// until checkTimers or checkRequests ends it.
		if (!connected && isOnNetwork())
			{
			_qualityStarted = false;
			_manager.getQuality().stopQualityThread();
			setConnectedState(ConnectedState.SCANNING);
			}
		else if (connected && (_state == ConnectedState.SCANNING || _state == ConnectedState.CONNECTING))
			{
			// A connection that appears while SCANNING, not only one made by processConnection, is
			// verified as well.
			_qualityStarted = false;
			setConnectedState(ConnectedState.VERIFYING);
			}
		}

	/** Reads the approved networks within RANGE of the device (Profiles). */
	public synchronized void checkNetworks()
		{
		DeviceLocation location = _manager.getLocation();
		// Replaces the map on every call. An empty result makes isRegistered false and stops
		// processScans from turning Wi-Fi on.
		_inRange = _manager.getProfiles().getInRange(location.getLatitude(), location.getLongitude(), RANGE);
		}

	/** Gives up a connection that did not come up in time, and lifts blocks that ran out. */
	public synchronized void checkTimers()
		{
		Long now = Clock.currentTime();
		// Example: CONNECTING began at 100,000 ms. At 130,001 ms the attempt is past the 30,000 ms
		// limit, so the SSID is blocked until 730,001 ms and scanning resumes.
		if (_state == ConnectedState.CONNECTING && _connectTicks < now - CONNECT_TIMEOUT)
			{
			Log2.info("APPROVAL Connecting to " + Log2.redact(_targetSsid) + " timed out");
			block(_targetSsid);
			setConnectedState(ConnectedState.SCANNING);
			}
		// Expired blocks are dropped only here, so a block lasts until the first checkTimers at or
		// after its end time.
		for (Iterator<Long> i = _blocked.values().iterator(); i.hasNext(); )
			if (i.next() <= now)
				i.remove();
		}

	/**
	 * The requests to stop managing connections (suspension by the host, the server, the user or
	 * the battery, or monitoring only): a connection under way is abandoned.
	 */
	public synchronized void checkRequests()
		{
		// Only an attempt in CONNECTING is abandoned; a network the device is already on is left
		// alone.
		if (_state == ConnectedState.CONNECTING && !_manager.getControl().isActive())
			{
			Log2.info("APPROVAL Connecting to " + Log2.redact(_targetSsid) + " abandoned");
			setConnectedState(ConnectedState.SCANNING);
			}
		}

	//  Steps  ------------------------------------------------------------

	/**
	 * While scanning and managing: picks the strongest approved network of the last scans that is
	 * not blocked, and asks for fresh scans. With Wi-Fi off and approved networks near, turns it on
	 * when the host allows radio management.
	 */
	public synchronized void processScans()
		{
		// Cleared before the state check, so processConnection never acts on a pick from an
		// earlier cycle.
		_candidate = null;
		ScanResultStore wifi = _manager.getWifi();
		if (_state != ConnectedState.SCANNING || !_manager.getControl().isActive())
			return;
		if (!wifi.isEnabled())
			{
			// RadioManagement counts as true when the host never stored it. With Wi-Fi off, no
			// candidate is picked in this cycle, even after Wi-Fi is turned on.
			if (!_inRange.isEmpty() && _manager.getPersists().getBoolean("RadioManagement", true))
				{
				Log2.info("APPROVAL Turn Wi-Fi on for approved networks in range");
				wifiManager().setWifiEnabled(true);
				_manager.getPersists().putLong(PersistentStore.ENABLED_WIFI_TICKS, Clock.currentTime());
				_manager.getPersists().beginBatch();
				}
			return;
			}
		wifi.startScan();
		for (ScanResultStore.WifiScan scan : wifi.getScans(false, MIN_RSSI))
			{
			ApprovalStates.ApprovalState state = find(scan.bssid);
			// Blocking is by SSID, so every access point of a blocked network is skipped. Only a
			// strictly higher level replaces the pick, so on a tie the first scan seen wins.
			if (state != null && state.status == ApprovalStates.APPROVED && !_blocked.containsKey(scan.ssid)
				&& (_candidate == null || scan.level > _candidate.level))
				_candidate = scan;
			}
		}

	/**
	 * Joins the network processScans picked: through its configuration on the device, or a new
	 * one when it is open. A secured network without a configuration cannot be joined (no key).
	 */
	public synchronized void processConnection()
		{
		if (_state != ConnectedState.SCANNING || _candidate == null)
			return;
		ScanResultStore wifi = _manager.getWifi();
		ScanResultStore.WifiConfig config = wifi.findConfiguration(_candidate.bssid, _candidate.ssid, wifi.getConfiguredNetworks());
		// -1 marks "no configuration". addNetwork also returns -1 when it fails, so both cases end
		// in the same block below.
		int networkId = (config != null ? config.networkId : -1);
		if (config == null && _candidate.security.equals("OPEN"))
			{
			WifiConfiguration open = new WifiConfiguration();
			// WifiConfiguration expects the SSID wrapped in double quotes.
			open.SSID = "\"" + _candidate.ssid + "\"";
			open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			networkId = wifiManager().addNetwork(open);
			}
		// A secured network without a saved configuration keeps -1 and is blocked for BLOCK_TIME,
		// so it is not picked again in every cycle.
		if (networkId < 0)
			{
			Log2.info("APPROVAL Cannot join " + Log2.redact(_candidate.ssid));
			block(_candidate.ssid);
			return;
			}
		Log2.info("APPROVAL Connect to " + Log2.redact(_candidate.ssid));
		_targetSsid = _candidate.ssid;
		_connectTicks = Clock.currentTime();
		// checkState moves CONNECTING on to VERIFYING once the Wi-Fi reports the connection;
		// checkTimers gives up after CONNECT_TIMEOUT.
		setConnectedState(ConnectedState.CONNECTING);
		wifiManager().enableNetwork(networkId, true);
		}

	/**
	 * On an approved access point: starts the record of the connection (Transactions) and records
	 * the access point (persisted, and its SSID and time for BxReceiver's restart guard) the first
	 * time the device is on it.
	 */
	public synchronized void processApprovals()
		{
		// Any status other than APPROVED, or an access point with no record, leaves nothing
		// recorded.
		if (!isOnNetwork())
			return;
		ApprovalStates.ApprovalState state = getState();
		if (state == null || state.status != ApprovalStates.APPROVED)
			return;
		// begin runs only when no record is open, so one record spans the connection until
		// checkState or disconnect ends it.
		if (_manager.getTransactions().getBssid().length() == 0)
			_manager.getTransactions().begin();
		PersistentStore persists = _manager.getPersists();
		String bssid = _manager.getWifi().getBssid();
		// Returns early when the stored BSSID already matches, so the writes below happen once for
		// each new approved access point, not in every cycle.
		if (bssid.equals(persists.getDecryptedString(PersistentStore.X_APPROVED_BSSID, "", true)))
			return;
		Log2.info("APPROVAL On approved network " + Log2.redact(_manager.getWifi().getSsid()));
		persists.putEncryptedString(PersistentStore.X_APPROVED_BSSID, bssid, true);
		persists.putEncryptedString(PersistentStore.X_APPROVED_SSID, _manager.getWifi().getSsid(), true);
		persists.putInt(PersistentStore.APPROVED_STATE, state.status);
		long approvedTicks = Clock.currentTime();
		persists.putLong(PersistentStore.APPROVED_TICKS, approvedTicks);
		persists.beginBatch();
		// The SSID is read back from PersistentStore with getString, and the same approvedTicks
		// value is written, so both stores get the same time; commit writes synchronously.
		BxReceiver.guard(BxManager.getContext()).edit().putString(PersistentStore.X_APPROVED_SSID, persists.getString(PersistentStore.X_APPROVED_SSID, ""))
			.putLong(PersistentStore.APPROVED_TICKS, approvedTicks).commit();
		}

	/** Starts the quality test once per connection, and ends TESTING_QUALITY when it is done. */
	public synchronized void processQuality()
		{
		if (_state != ConnectedState.TESTING_QUALITY)
			return;
		// The first cycle in TESTING_QUALITY starts the test, and later cycles wait for getTesting
		// to turn false, so CONNECTED comes at the earliest one cycle after the start.
		if (!_qualityStarted)
			{
			_qualityStarted = true;
			_manager.getQuality().startQualityTestOnce(Clock.currentTime());
			}
		else if (!_manager.getQuality().getTesting())
			setConnectedState(ConnectedState.CONNECTED);
		}

	/** Checks the network for a captive portal while verifying it and while waiting for sign-in. */
	public synchronized void processCaptive()
		{
		if (_state != ConnectedState.VERIFYING && _state != ConnectedState.SIGN_IN_REQUIRED)
			return;
		Captive captive = _manager.getCaptive();
		captive.check();
		// In SIGN_IN_REQUIRED the check keeps running, but the state changes only out of
		// VERIFYING, once the check is complete.
		if (_state == ConnectedState.VERIFYING && captive.isCheckComplete())
			setConnectedState(captive.isCaptive() ? ConnectedState.SIGN_IN_REQUIRED : ConnectedState.TESTING_QUALITY);
		}

	/**
	 * Leaves the Wi-Fi network (by server command or when the host stops the library), tells the
	 * host (event eventId with the reason code), ends the record of an approved connection with
	 * that code and does not join that network again for a while.
	 */
	public synchronized void disconnect(Integer eventId, Long code)
		{
		String ssid = _manager.getWifi().getSsid();
		Log2.info("APPROVAL Disconnect from " + Log2.redact(ssid) + " (reason " + code + ")");
		// The current SSID is blocked before disconnecting, so processScans does not pick it
		// straight back; an empty SSID blocks nothing.
		block(ssid);
		_manager.getTransactions().end(code.intValue());
		wifiManager().disconnect();
		EventBus.postEvent(eventId, NotificationHelper.LevelAlways, Long.toString(code));
		// VERIFYING and the later states, and an attempt in CONNECTING, go back to SCANNING;
		// SCANNING and INITIALIZING are left as they are.
		if (isOnNetwork() || _state == ConnectedState.CONNECTING)
			{
			_qualityStarted = false;
			setConnectedState(ConnectedState.SCANNING);
			}
		}

	private void block(String ssid)
		{
		// The end time is the time of the call plus BLOCK_TIME, so blocking the same SSID again
		// extends its block.
		if (ssid.length() > 0)
			_blocked.put(ssid, Clock.currentTime() + BLOCK_TIME);
		}

	private WifiManager wifiManager()
		{
		return((WifiManager)BxManager.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		}
	}
