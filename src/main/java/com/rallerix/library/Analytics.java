/*
 * Measures how often the device enters each connection state of BxApproval and how long it stays
 * there. update and post share two maps guarded by the instance lock. post swaps both maps for
 * empty ones and builds the upload without holding the lock. If the send fails, post adds the
 * taken values back, so nothing is lost and the samples update gathered in the meantime are kept.
 */
package com.rallerix.library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the library's connection events: each update notes the approval's connected state; a
 * change of state counts one event for the new state, and the time between updates is added to
 * the state it was spent in. post uploads the counts and times gathered since the last post.
 */
public class Analytics
	{
	private final BxManager _manager;
	private String _state = null;
	private Long _since = 0L;
	private HashMap<String, Long> _counts = new HashMap<String, Long>();
	private HashMap<String, Long> _durations = new HashMap<String, Long>();

	public Analytics(BxManager manager)
		{
		_manager = manager;
		}

	public synchronized void update()
		{
		try
			{
			String state = _manager.getApproval().getConnectedState().name();
			Long now = Clock.currentTime();
			// Example: CONNECTED noted at 10,000 ms and the next update at 25,000 ms adds 15,000
			// ms to CONNECTED. A clock that did not move forward adds nothing, and the first call
			// only records the starting state.
			if (_state != null && now > _since)
				add(_durations, _state, now - _since);
			// On the first call _state is null, so entering the starting state counts as one
			// event.
			if (!state.equals(_state))
				add(_counts, state, 1L);
			_state = state;
			_since = now;
			}
		catch (Throwable ex)
			{
			// Any error leaves _state and _since unchanged, so the next good update measures from
			// the last good sample.
			Log2.error(ex, false);
			}
		}

	private static void add(Map<String, Long> map, String state, Long value)
		{
		Long old = map.get(state);
		// A state not yet in the map starts from 0.
		map.put(state, (old == null ? 0L : old) + value);
		}

	/**
	 * Uploads what was gathered since the last post as "ana": one item per state with the events
	 * counted ("cnt") and the seconds spent in it ("dur"). What a failed upload carried is gathered
	 * again.
	 */
	public void post()
		{
		HashMap<String, Long> counts;
		HashMap<String, Long> durations;
		synchronized (this)
			{
			// Swapping the maps instead of copying them lets update keep writing to fresh maps
			// while this post runs unlocked.
			counts = _counts;
			durations = _durations;
			_counts = new HashMap<String, Long>();
			_durations = new HashMap<String, Long>();
			}
		HashSet<String> states = new HashSet<String>(counts.keySet());
		states.addAll(durations.keySet());
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		try
			{
			for (String state : states)
				{
				JSONObject item = new JSONObject();
				item.put("nam", state);
				item.put("cnt", counts.containsKey(state) ? counts.get(state) : 0L);
				// Durations are sent in whole seconds; for example 15,999 ms is sent as 15, and
				// the remainder is dropped, not carried over.
				item.put("dur", (durations.containsKey(state) ? durations.get(state) : 0L) / 1000L);
				items.add(item);
				}
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		// Nothing is sent when no state was seen. A null reply means the send failed, and the
		// taken values are merged into whatever update gathered meanwhile.
		if (items.size() > 0 && _manager.getServer().send(new Server.Message(20L, "Analytics", "ana", items, null)) == null)
			{
			synchronized (this)
				{
				for (Map.Entry<String, Long> entry : counts.entrySet())
					add(_counts, entry.getKey(), entry.getValue());
				for (Map.Entry<String, Long> entry : durations.entrySet())
					add(_durations, entry.getKey(), entry.getValue());
				}
			}
		}
	}
