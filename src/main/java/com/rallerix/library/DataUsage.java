/*
 * Samples the device's byte counters and stores what changed since the previous sample. It writes
 * one row per network type that had traffic, timed from the previous sample to this one.
 * readCounters and wentBack are shared with DataSpans, and the static post serves both classes.
 * post sends one kind of row and deletes exactly the rows it sent once the send returns a reply.
 */
package com.rallerix.library;

import android.net.TrafficStats;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data usage per network type from TrafficStats: each update stores the bytes received and sent
 * over Wi-Fi and over mobile since the previous update (DataUsageTable, kind "usage"); post uploads the
 * stored samples and deletes them once the server replied.
 */
public class DataUsage
	{
	static final String KIND = "usage";
	static final String WIFI = "wifi";
	static final String MOBILE = "mobile";

	private final BxManager _manager;
	/** Counters at the previous update (see readCounters), null before the first. */
	private long[] _last = null;
	/**
	 * Start time of the next stored samples; 0 until the first update that could read counters.
	 */
	private Long _lastTicks = 0L;

	public DataUsage(BxManager manager)
		{
		_manager = manager;
		}

	/**
	 * The device's byte counters since boot: Wi-Fi received, Wi-Fi sent, mobile received, mobile
	 * sent (Wi-Fi is the total less mobile). Null when the device does not count.
	 */
	static long[] readCounters()
		{
		long totalRx = TrafficStats.getTotalRxBytes();
		long totalTx = TrafficStats.getTotalTxBytes();
		long mobileRx = TrafficStats.getMobileRxBytes();
		long mobileTx = TrafficStats.getMobileTxBytes();
		if (totalRx == TrafficStats.UNSUPPORTED || totalTx == TrafficStats.UNSUPPORTED)
			return(null);
		// A negative mobile value, such as TrafficStats.UNSUPPORTED, counts as 0, so all traffic
		// is taken as Wi-Fi; e.g. total rx 9000 with mobile -1 gives Wi-Fi rx 9000, mobile rx 0.
		mobileRx = Math.max(mobileRx, 0);
		mobileTx = Math.max(mobileTx, 0);
		// Clamping at 0 keeps the Wi-Fi share from going negative if mobile reads above the total.
		return(new long[] { Math.max(totalRx - mobileRx, 0), Math.max(totalTx - mobileTx, 0), mobileRx, mobileTx });
		}

	/** True when any counter is lower than before (the counters restarted, e.g. at boot). */
	static boolean wentBack(long[] now, long[] before)
		{
		for (int i = 0; i < now.length; i++)
			if (now[i] < before[i])
				return(true);
		return(false);
		}

	/**
	 * Stores the traffic since the previous update. With restart true (or when the counters went
	 * back) only the new counters are taken as the starting point and nothing is stored.
	 */
	public void update(Boolean restart)
		{
		try
			{
			long[] now = readCounters();
			Long ticks = Clock.currentTime();
			// Without counters, _last and _lastTicks stay unchanged, so the next readable update
			// covers the whole gap.
			if (now == null)
				return;
			// Differences are taken only between counters of the same boot; e.g. Wi-Fi rx going
			// from 12000 to 15000 stores 3000.
			if (!restart && _last != null && !wentBack(now, _last))
				{
				store(WIFI, ticks, now[0] - _last[0], now[1] - _last[1]);
				store(MOBILE, ticks, now[2] - _last[2], now[3] - _last[3]);
				}
			_last = now;
			_lastTicks = ticks;
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	private void store(String network, Long ticks, long rx, long tx)
		{
		// Idle networks leave no row.
		if (rx == 0 && tx == 0)
			return;
		DataUsageTable.UsageRecord r = new DataUsageTable.UsageRecord();
		r.network = network;
		r.start = _lastTicks;
		r.end = ticks;
		r.rx = rx;
		r.tx = tx;
		_manager.getDataUsageTable().add(KIND, r);
		}

	/** Uploads the stored samples; they are deleted once the server replied. */
	public void post()
		{
		post(_manager, 18L, "DataUsage", "use", KIND);
		}

	/**
	 * Sends the rows of one kind of DataUsageTable under key: network ("net"), start and end in s
	 * ("sta", "end"), bytes received and sent ("brx", "btx"). Nothing is sent when there are none;
	 * the sent rows are deleted when the server replied.
	 */
	static void post(BxManager manager, Long typeId, String typeName, String key, String kind)
		{
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		ArrayList<Long> ids = new ArrayList<Long>();
		try
			{
			// Rows are read before the send, so rows added during it are not in ids and wait for
			// the next post.
			for (DataUsageTable.UsageRecord r : manager.getDataUsageTable().getAll(kind))
				{
				JSONObject item = new JSONObject();
				item.put("net", r.network);
				// Milliseconds become whole seconds by truncation, e.g. 12345999 gives 12345.
				item.put("sta", r.start / 1000L);
				item.put("end", r.end / 1000L);
				item.put("brx", r.rx);
				item.put("btx", r.tx);
				items.add(item);
				ids.add(r.id);
				}
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			return;
			}
		// With no reply the rows stay for a later post, until Database.maintain drops them once
		// they pass its retention.
		if (items.size() > 0 && manager.getServer().send(new Server.Message(typeId, typeName, key, items, null)) != null)
			manager.getDataUsageTable().delete(ids);
		}
	}
