package com.rallerix.library;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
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
			if (_state != null && now > _since)
				add(_durations, _state, now - _since);
			if (!state.equals(_state))
				add(_counts, state, 1L);
			_state = state;
			_since = now;
			}
		catch (Throwable ex)
			{
			Log2.logException(ex, false);
			}
		}

	private static void add(Map<String, Long> map, String state, Long value)
		{
		Long old = map.get(state);
		map.put(state, (old == null ? 0L : old) + value);
		}

	/** Uploads what was gathered since the last post; it is gathered again if the upload fails. */
	public synchronized void post()
		{
		HashMap<String, Long> counts = _counts;
		HashMap<String, Long> durations = _durations;
		_counts = new HashMap<String, Long>();
		_durations = new HashMap<String, Long>();
		_manager.getServer().send(new AnalyticsRequest(counts, durations));
		}

	/** Puts the counts and times of a failed upload back. */
	private synchronized void restore(Map<String, Long> counts, Map<String, Long> durations)
		{
		for (Map.Entry<String, Long> e : counts.entrySet())
			add(_counts, e.getKey(), e.getValue());
		for (Map.Entry<String, Long> e : durations.entrySet())
			add(_durations, e.getKey(), e.getValue());
		}

	/**
	 * Sends "ana": one object per state with the events counted ("cnt") and the seconds spent in it
	 * ("dur"); not sent when nothing was gathered.
	 */
	class AnalyticsRequest implements Hooks.Feature
		{
		private final HashMap<String, Long> _sentCounts;
		private final HashMap<String, Long> _sentDurations;

		AnalyticsRequest(HashMap<String, Long> counts, HashMap<String, Long> durations)
			{
			_sentCounts = counts;
			_sentDurations = durations;
			}

		@Override
		public Long getTypeId()
			{
			return(20L);
			}

		@Override
		public String getTypeName()
			{
			return("Analytics");
			}

		@Override
		public String getPrimary()
			{
			return("");
			}

		@Override
		public String getSecondary()
			{
			return("");
			}

		@Override
		public String getTertiary()
			{
			return("");
			}

		@Override
		public String getQuaternary()
			{
			return("");
			}

		@Override
		public Double getLatitude()
			{
			return(0.0);
			}

		@Override
		public Double getLongitude()
			{
			return(0.0);
			}

		@Override
		public Long getAccuracy()
			{
			return(0L);
			}

		@Override
		public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException
			{
			HashMap<String, Long> states = new HashMap<String, Long>(_sentDurations);
			for (String state : _sentCounts.keySet())
				if (!states.containsKey(state))
					states.put(state, 0L);
			JSONArray rows = new JSONArray();
			for (Map.Entry<String, Long> e : states.entrySet())
				{
				Long count = _sentCounts.get(e.getKey());
				JSONObject row = new JSONObject();
				row.put("nam", e.getKey());
				row.put("cnt", count == null ? 0L : count);
				row.put("dur", e.getValue() / 1000L);
				rows.put(row);
				}
			payload.put("ana", rows);
			return(rows.length() > 0);
			}

		@Override
		public void onReceive(BxManager bxMgr, String content)
			{
			Log2.debug("Analytics sent: " + _sentCounts.size() + " states");
			}

		@Override
		public void onFailure(BxManager bxMgr, String content)
			{
			restore(_sentCounts, _sentDurations);
			}
		}
	}
