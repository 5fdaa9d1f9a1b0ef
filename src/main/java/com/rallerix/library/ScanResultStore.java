/*
 * Holds the last known Wi-Fi connection state and scan results behind one lock, so callers read
 * values that were taken together. refresh() is the only writer of the connection fields;
 * onStateChanged() and endUpdate() decide when it runs. isScanning() compares the time startScan()
 * asked with the time record(now) got results, and record also hands every access point to
 * WifiScanTable with the current DeviceLocation.
 */
package com.rallerix.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The Wi-Fi state and scans, over WifiManager. refresh() reads the connection into a snapshot that
 * the getters answer from; Wi-Fi broadcasts refresh it through onStateChanged(), except between
 * beginUpdate() and endUpdate(), where the work cycle sees one consistent snapshot and a change
 * that came in meanwhile is read at endUpdate(). record(now) takes the scan results when the
 * system reports them: they become the last scans and are stored for the scans upload.
 */
public class ScanResultStore
	{
	/** A scan is taken as lost when no results came this long after asking for it. */
	private static final long SCAN_TIMEOUT = 30 * 1000L;
	/** Scans are asked for at most this often. */
	private static final long SCAN_INTERVAL = 60 * 1000L;
	/** The connection counts as stable once it has not changed for this long. */
	private static final long STABLE_TIME = 30 * 1000L;

	/** One network seen by a scan. key identifies the network (its SSID). */
	public static class WifiScan
		{
		public String key = "";
		public String ssid = "";
		public String bssid = "";
		public String capabilities = "";
		/** OPEN, WEP, PSK, SAE or EAP, from the capabilities. */
		public String security = "";
		/** dBm */
		public Integer level = 0;
		/** MHz */
		public Integer frequency = 0;
		public Integer channel = 0;
		}

	/** One network configured on the device. */
	public static class WifiConfig
		{
		public Integer networkId = -1;
		public String ssid = "";
		public String bssid = "";
		}

	private final BxManager _manager;

	private Integer _wifiState = WifiManager.WIFI_STATE_UNKNOWN;
	private SupplicantState _supplicantState = SupplicantState.UNINITIALIZED;
	private Boolean _connected = false;
	private Boolean _connectedOrConnecting = false;
	private String _ssid = "";
	private String _bssid = "";
	private Integer _rssi = -127;
	/**
	 * Time of the last change of connected, SSID or BSSID. It is 0 until the first refresh, which
	 * always stamps it.
	 */
	private Long _changeTicks = 0L;
	/**
	 * When startScan last asked. It is compared with _scanTicks, when record last ran, to tell
	 * whether results are outstanding.
	 */
	private Long _scanRequestTicks = 0L;
	private Long _scanTicks = 0L;
	private ArrayList<WifiScan> _lastScans = new ArrayList<WifiScan>();
	/**
	 * Nesting depth of beginUpdate/endUpdate pairs; broadcasts are deferred while it is above 0.
	 */
	private Integer _updating = 0;
	private Boolean _changedWhileUpdating = false;

	public ScanResultStore(BxManager manager)
		{
		_manager = manager;
		// Fills the snapshot at once so the getters answer from the real state from the start,
		// unless the read throws, in which case the defaults stay.
		refresh();
		}

	private WifiManager wifiManager()
		{
		return((WifiManager)BxManager.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		}

	private ConnectivityManager connectivityManager()
		{
		return((ConnectivityManager)BxManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		}

	//  Snapshot  ---------------------------------------------------------

	/** Reads the Wi-Fi state and connection into the snapshot. */
	public synchronized void refresh()
		{
		try
			{
			WifiManager wifi = wifiManager();
			WifiInfo info = wifi.getConnectionInfo();
			NetworkInfo network = connectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			Boolean connected = network != null && network.isConnected();
			// getSSID reports a text name in double quotes; unquote strips them so the name
			// compares equal with scan SSIDs, which come unquoted.
			String ssid = (info != null ? unquote(info.getSSID()) : "");
			String bssid = (info != null && info.getBSSID() != null ? info.getBSSID() : "");
			// The platform's placeholder for an unknown name is treated as no SSID, so hasSsid()
			// is false then.
			if (ssid.equals(WifiManager.UNKNOWN_SSID))
				ssid = "";

			// Only changes of connected, SSID or BSSID restart the stable timer; RSSI or
			// supplicant changes alone do not. A roam to a new BSSID at time T keeps isStable()
			// false until T+30 s.
			if (!connected.equals(_connected) || !ssid.equals(_ssid) || !bssid.equals(_bssid) || _changeTicks == 0L)
				_changeTicks = Clock.currentTime();

			_wifiState = wifi.getWifiState();
			// Missing info leaves UNINITIALIZED, which isAssociated and isAssociating both treat
			// as not joined.
			_supplicantState = (info != null && info.getSupplicantState() != null ? info.getSupplicantState() : SupplicantState.UNINITIALIZED);
			_connected = connected;
			_connectedOrConnecting = network != null && network.isConnectedOrConnecting();
			_ssid = ssid;
			_bssid = bssid;
			_rssi = (info != null ? info.getRssi() : -127);
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	/** A Wi-Fi broadcast: read the new state now, or at endUpdate while a cycle is running. */
	public synchronized void onStateChanged()
		{
		// Deferring keeps every getter within a work cycle on one snapshot. The flag only records
		// that something changed, so several broadcasts cost one refresh.
		if (_updating > 0)
			_changedWhileUpdating = true;
		else
			refresh();
		}

	public synchronized void beginUpdate()
		{
		_updating += 1;
		}

	public synchronized void endUpdate()
		{
		if (_updating > 0)
			_updating -= 1;
		// Only the outermost endUpdate refreshes; inner ones in nested cycles leave the pending
		// change for it.
		if (_updating == 0 && _changedWhileUpdating)
			{
			_changedWhileUpdating = false;
			refresh();
			}
		}

	//  State  ------------------------------------------------------------

	public synchronized Boolean isEnabled()
		{
		return(_wifiState == WifiManager.WIFI_STATE_ENABLED);
		}

	/** Connected with an IP address. */
	public synchronized Boolean isConnected()
		{
		return(_connected);
		}

	/** On the way to a connection: associating, authenticating or obtaining an address. */
	public synchronized Boolean isConnecting()
		{
		// Covers both the platform's connecting state and a supplicant handshake, and is never
		// true once connected.
		return(!_connected && (_connectedOrConnecting || isAssociating()));
		}

	/** The link to an access point is up (authenticated, or connected). */
	public synchronized Boolean isAssociated()
		{
		// COMPLETED counts even before an IP address is obtained, so isAssociated can be true
		// while isConnected is false.
		return(_connected || _supplicantState == SupplicantState.COMPLETED);
		}

	/** The supplicant is in the middle of joining an access point. */
	public synchronized Boolean isAssociating()
		{
		return(!_connected && SupplicantState.isHandshakeState(_supplicantState));
		}

	/** A scan was asked for and its results have not come yet. */
	public synchronized Boolean isScanning()
		{
		// Both conditions must hold: the request is newer than the last results, and it is less
		// than SCAN_TIMEOUT old. Asked at T with no results, this turns false at T+31 s, and
		// startScan may ask again.
		return(_scanRequestTicks > _scanTicks && _scanRequestTicks > Clock.currentTime() - SCAN_TIMEOUT);
		}

	/**
	 * Wi-Fi is asleep for the library: the host asked it to obey the Wi-Fi sleep policy, the screen
	 * is off and the device's policy lets Wi-Fi sleep.
	 */
	public Boolean isSleeping()
		{
		if (!_manager.getPersists().getBoolean("ObeyWifiSleepPolicy", false) || _manager.getDevice().isScreenOn())
			return(false);
		@SuppressWarnings("deprecation")
		int policy = Settings.Global.getInt(BxManager.getContext().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
			Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		// Any policy other than never sleeping counts, including the default and the
		// never-while-plugged-in values.
		return(policy != Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		}

	public synchronized Boolean hasSsid()
		{
		return(_ssid.length() > 0);
		}

	/** The connection has not changed for a while and is not in the middle of changing. */
	public synchronized Boolean isStable()
		{
		// Connected at T with no handshake under way, this turns true at T+30 s; a new roam
		// restarts the wait.
		return(!isConnecting() && _changeTicks <= Clock.currentTime() - STABLE_TIME);
		}

	/** The SSID of the access point the device is on or joining ("" for none). */
	public synchronized String getSsid()
		{
		return(_ssid);
		}

	public synchronized String getBssid()
		{
		return(_bssid);
		}

	/** RSSI of the current access point in dBm. */
	public synchronized Integer getSignalStrength()
		{
		return(_rssi);
		}

	/** The SSID of the connected network, "" while not connected. */
	public synchronized String getConnectedSsid()
		{
		return(_connected ? _ssid : "");
		}

	/** Whether mobile data is connected as well, so the device's traffic counters include it. */
	public Boolean includesMobile()
		{
		NetworkInfo mobile = connectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return(mobile != null && mobile.isConnected());
		}

	//  Scans  ------------------------------------------------------------

	/** Asks the system for a scan unless one is under way or the last is recent. */
	public void startScan()
		{
		synchronized (this)
			{
			// Skipped while a request is outstanding, within SCAN_INTERVAL of the last results, or
			// with Wi-Fi off. The check and the stamp share the lock, so two callers cannot both
			// ask.
			if (isScanning() || _scanTicks > Clock.currentTime() - SCAN_INTERVAL || !isEnabled())
				return;
			_scanRequestTicks = Clock.currentTime();
			}
		try
			{
			// The system call runs outside the lock. A failure still leaves the request stamped,
			// so isScanning stays true until SCAN_TIMEOUT passes.
			wifiManager().startScan();
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	/**
	 * The system has scan results: they become the last scans, and each access point is stored
	 * with the device's location for the scans upload.
	 */
	public void record(Long now)
		{
		// Read before taking the lock so the system call does not hold up the getters.
		ArrayList<WifiScan> scans = getScanResults();
		synchronized (this)
			{
			_scanTicks = now;
			// The published list is deduplicated by network, while the records below keep every
			// access point of the raw list.
			_lastScans = strongestByKey(scans);
			}

		ArrayList<WifiScanTable.WifiRecord> records = new ArrayList<WifiScanTable.WifiRecord>();
		// One location is read for the whole batch, so every record of this scan carries the same
		// position and accuracy.
		DeviceLocation location = _manager.getLocation();
		for (WifiScan scan : scans)
			{
			WifiScanTable.WifiRecord record = new WifiScanTable.WifiRecord();
			record.bssid = scan.bssid;
			record.ssid = scan.ssid;
			record.level = scan.level;
			record.security = scan.security;
			record.channel = scan.channel;
			record.latitude = location.getLatitude();
			record.longitude = location.getLongitude();
			record.accuracy = location.getAccuracy();
			record.timestamp = now;
			records.add(record);
			}
		if (records.size() > 0)
			_manager.getWifiScanTable().add(records);
		Log2.debug("WIFI Recorded " + scans.size() + " scan results");
		}

	/** Every access point of the system's current scan results. */
	public ArrayList<WifiScan> getScanResults()
		{
		ArrayList<WifiScan> scans = new ArrayList<WifiScan>();
		try
			{
			List<ScanResult> results = wifiManager().getScanResults();
			if (results != null)
				for (ScanResult result : results)
					{
					WifiScan scan = new WifiScan();
					scan.ssid = (result.SSID != null ? result.SSID : "");
					// The key is the SSID alone, so access points of one network merge in
					// strongestByKey, and those with an empty SSID drop out there.
					scan.key = scan.ssid;
					scan.bssid = (result.BSSID != null ? result.BSSID : "");
					scan.capabilities = (result.capabilities != null ? result.capabilities : "");
					scan.security = security(scan.capabilities);
					scan.level = result.level;
					scan.frequency = result.frequency;
					scan.channel = channel(result.frequency);
					scans.add(scan);
					}
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		return(scans);
		}

	/** The networks of the last recorded scan, each once with its strongest access point. */
	public synchronized ArrayList<WifiScan> getLastScans()
		{
		// A copy, so callers can change the list without touching the snapshot; the WifiScan
		// objects themselves are shared.
		return(new ArrayList<WifiScan>(_lastScans));
		}

	/**
	 * The networks of the last scan heard at minRssi dBm or better; with unconfiguredOnly, only
	 * those the device has no configuration for.
	 */
	public ArrayList<WifiScan> getScans(Boolean unconfiguredOnly, Integer minRssi)
		{
		ArrayList<WifiConfig> configs = (unconfiguredOnly ? getConfiguredNetworks() : null);
		ArrayList<WifiScan> scans = new ArrayList<WifiScan>();
		// With minRssi -80, a network heard at -75 passes and one at -85 does not.
		for (WifiScan scan : getLastScans())
			if (scan.level >= minRssi && (!unconfiguredOnly || findConfiguration(scan.bssid, scan.ssid, configs) == null))
				scans.add(scan);
		return(scans);
		}

	private static ArrayList<WifiScan> strongestByKey(ArrayList<WifiScan> scans)
		{
		LinkedHashMap<String, WifiScan> networks = new LinkedHashMap<String, WifiScan>();
		for (WifiScan scan : scans)
			{
			if (scan.key.length() == 0)
				continue;
			WifiScan known = networks.get(scan.key);
			// The comparison is strict, so of equal levels the first one seen stays. LinkedHashMap
			// keeps the order in which networks first appeared.
			if (known == null || scan.level > known.level)
				networks.put(scan.key, scan);
			}
		return(new ArrayList<WifiScan>(networks.values()));
		}

	//  Configured networks  ----------------------------------------------

	public ArrayList<WifiConfig> getConfiguredNetworks()
		{
		ArrayList<WifiConfig> configs = new ArrayList<WifiConfig>();
		try
			{
			List<WifiConfiguration> list = wifiManager().getConfiguredNetworks();
			if (list != null)
				for (WifiConfiguration configuration : list)
					{
					WifiConfig config = new WifiConfig();
					config.networkId = configuration.networkId;
					// Configured SSIDs of text names are quoted, so unquoting lets them compare
					// with scan SSIDs.
					config.ssid = unquote(configuration.SSID);
					config.bssid = (configuration.BSSID != null ? configuration.BSSID : "");
					configs.add(config);
					}
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		return(configs);
		}

	/** The configuration for this access point (by BSSID when it names one, else by SSID), or null. */
	public WifiConfig findConfiguration(String bssid, String ssid, ArrayList<WifiConfig> configs)
		{
		for (WifiConfig config : configs)
			{
			// A configuration with a BSSID matches only that access point, ignoring case, and is
			// never matched by SSID.
			if (config.bssid.length() > 0 && config.bssid.equalsIgnoreCase(bssid))
				return(config);
			// An SSID-only configuration matches any access point of that network; one with
			// neither field never matches.
			if (config.bssid.length() == 0 && config.ssid.length() > 0 && config.ssid.equals(ssid))
				return(config);
			}
		return(null);
		}

	//  Helpers  ----------------------------------------------------------

	private static String unquote(String ssid)
		{
		if (ssid == null)
			return("");
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			return(ssid.substring(1, ssid.length() - 1));
		return(ssid);
		}

	private static String security(String capabilities)
		{
		// The order decides mixed capabilities: a string naming both PSK and SAE reports SAE, and
		// EAP wins over both.
		if (capabilities.contains("EAP"))
			return("EAP");
		if (capabilities.contains("SAE"))
			return("SAE");
		if (capabilities.contains("PSK"))
			return("PSK");
		if (capabilities.contains("WEP"))
			return("WEP");
		return("OPEN");
		}

	private static Integer channel(int frequency)
		{
		// 2484 MHz is channel 14 and lies off the 5 MHz grid, so it is handled first.
		if (frequency == 2484)
			return(14);
		// 2.4 GHz: 2412 gives (2412-2407)/5 = 1, and 2462 gives 11.
		if (frequency < 5000)
			return((frequency - 2407) / 5);
		// 5 GHz: 5180 gives 36.
		if (frequency < 5925)
			return((frequency - 5000) / 5);
		// 6 GHz: 5955 gives 1.
		return((frequency - 5950) / 5);
		}
	}
