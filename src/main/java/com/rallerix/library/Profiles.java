/*
 * Maintains the stored approved networks. store parses a server reply and saves its networks while
 * keeping the last-seen time of networks already known. update stamps the networks present in the
 * current Wi-Fi scan as seen now. getInRange returns, keyed by BSSID, the approval state of every
 * stored network within a radius of a point. All three read the whole table through
 * PreapprovalTable.getAll.
 */
package com.rallerix.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The approved networks the server sent (Preapproval), kept in PreapprovalTable with when each was
 * received (timestamp, ms) and last seen by a scan (lastSeen, server time in s).
 */
public class Profiles
	{
	private final BxManager _manager;

	public Profiles(BxManager manager)
		{
		_manager = manager;
		}

	/** The stored networks within range m of the position, by BSSID. */
	public HashMap<String, ApprovalStates.ApprovalState> getInRange(Double latitude, Double longitude, long range)
		{
		HashMap<String, ApprovalStates.ApprovalState> inRange = new HashMap<String, ApprovalStates.ApprovalState>();
		for (PreapprovalTable.Preapproval profile : _manager.getPreapprovalTable().getAll())
			{
			// Rounded distances equal to range are kept; for example, a network 5000 m away is in
			// range 5000. When two rows share a BSSID, the one read later replaces the earlier in
			// the map.
			if (GeoUtils.distance(latitude, longitude, profile.latitude, profile.longitude) > range)
				continue;
			ApprovalStates.ApprovalState state = new ApprovalStates.ApprovalState();
			state.status = profile.status;
			state.serverId = profile.serverId;
			state.lastSeen = profile.lastSeen;
			state.timestamp = profile.timestamp;
			inRange.put(profile.bssid, state);
			}
		return(inRange);
		}

	/** Marks the stored networks that the current scan results show as seen now. */
	public void update()
		{
		HashSet<String> seen = new HashSet<String>();
		for (ScanResultStore.WifiScan scan : _manager.getWifi().getScanResults())
			seen.add(scan.bssid.toLowerCase());
		// lastSeen is kept in seconds; for example, 90500 ms becomes 90.
		Long now = Clock.currentTime() / 1000L;
		Integer count = 0;
		for (PreapprovalTable.Preapproval profile : _manager.getPreapprovalTable().getAll())
			{
			if (seen.contains(profile.bssid.toLowerCase()))
				{
				profile.lastSeen = now;
				// Each matched row is saved on its own, with no enclosing transaction.
				_manager.getPreapprovalTable().save(profile);
				++count;
				}
			}
		Log2.debug("Preapproved networks in the scan: " + count);
		}

	/** Stores the networks of a Preapproval reply ("pre"); returns how many it held. */
	public Integer store(String reply)
		{
		try
			{
			JSONObject json = _manager.getServer().parseResponse(reply);
			JSONArray networks = json.optJSONArray("pre");
			if (networks == null)
				return(0);
			HashMap<Long, Long> lastSeen = new HashMap<Long, Long>();
			// The known last-seen times are kept so that a network received again does not lose
			// when a scan last showed it.
			for (PreapprovalTable.Preapproval known : _manager.getPreapprovalTable().getAll())
				lastSeen.put(known.serverId, known.lastSeen);
			ArrayList<PreapprovalTable.Preapproval> received = new ArrayList<PreapprovalTable.Preapproval>();
			for (int i = 0; i < networks.length(); i++)
				{
				JSONObject network = networks.getJSONObject(i);
				PreapprovalTable.Preapproval profile = new PreapprovalTable.Preapproval();
				// A network without "oid" throws a JSONException. All networks are parsed before
				// any is saved, so such a reply stores nothing and returns 0.
				profile.serverId = network.getLong("oid");
				profile.ssid = network.optString("sid", "");
				profile.bssid = network.optString("bid", "");
				profile.latitude = network.optDouble("lat", 0.0);
				profile.longitude = network.optDouble("lng", 0.0);
				profile.status = network.optInt("sta", 0);
				// timestamp is reset on every receipt, so removeOlderThan measures age from the
				// latest time the server sent the network.
				profile.timestamp = Clock.currentTime();
				profile.lastSeen = (lastSeen.containsKey(profile.serverId) ? lastSeen.get(profile.serverId) : 0L);
				received.add(profile);
				}
			for (PreapprovalTable.Preapproval profile : received)
				_manager.getPreapprovalTable().save(profile);
			return(received.size());
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			return(0);
			}
		}
	}
