/*
 * Turns the byte counters into spans of time spent on one network type. Each update adds the
 * traffic since the previous update to the open span and moves its end forward; when the network
 * type has changed, it stores the span and opens a new one. The three public methods lock the
 * instance, so the open record and the previous counters always change together. post stores the
 * open span and reopens it from the same end before uploading, and the upload runs outside the
 * lock.
 */
package com.rallerix.library;

/**
 * Spans of time spent on one network type ("wifi" or "mobile"), with the bytes received and sent
 * during each, from TrafficStats (DataUsageTable, kind "span"). update follows the span in progress and
 * stores it when the network type changes; post stores the span in progress so far, continues it
 * in a new one and uploads the stored spans.
 */
public class DataSpans
	{
	static final String KIND = "span";

	private final BxManager _manager;
	/** The span in progress, null while there is no network. */
	private DataUsageTable.UsageRecord _open = null;
	/** Counters at the previous update (DataUsage.readCounters), null before the first. */
	private long[] _last = null;

	public DataSpans(BxManager manager)
		{
		_manager = manager;
		}

	public synchronized void update()
		{
		try
			{
			// An empty string stands for no network; it never equals a stored network, so losing
			// connectivity closes the open span and no new span opens.
			String network = _manager.getDevice().isOnWifi() ? DataUsage.WIFI
				: (_manager.getDevice().isInternetAvailable() ? DataUsage.MOBILE : "");
			long[] now = DataUsage.readCounters();
			Long ticks = Clock.currentTime();
			if (_open != null)
				{
				// the traffic since the previous update belongs to the span in progress
				if (now != null && _last != null && !DataUsage.wentBack(now, _last))
					{
					// Counters are ordered Wi-Fi rx, Wi-Fi tx, mobile rx, mobile tx, so 0 picks
					// the Wi-Fi pair and 2 the mobile pair; e.g. mobile rx going from 3000 to 5000
					// adds 2000.
					int i = _open.network.equals(DataUsage.WIFI) ? 0 : 2;
					_open.rx += now[i] - _last[i];
					_open.tx += now[i + 1] - _last[i + 1];
					}
				_open.end = ticks;
				if (!_open.network.equals(network))
					close();
				}
			if (_open == null && network.length() > 0)
				open(network, ticks);
			// Kept even when null, so the next update adds no traffic and only moves the end.
			_last = now;
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	private void open(String network, Long ticks)
		{
		_open = new DataUsageTable.UsageRecord();
		_open.network = network;
		_open.start = ticks;
		_open.end = ticks;
		}

	private void close()
		{
		_manager.getDataUsageTable().add(KIND, _open);
		_open = null;
		}

	/**
	 * The device restarted, so did its counters: the span in progress ends where it was last
	 * seen, and the next update starts a new one.
	 */
	public synchronized void onBootCompleted()
		{
		try
			{
			if (_open != null)
				close();
			_last = null;
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}

	/** Uploads the stored spans, including the span in progress up to its last update. */
	public void post()
		{
		synchronized (this)
			{
			if (_open != null)
				{
				String network = _open.network;
				Long end = _open.end;
				close();
				open(network, end);
				}
			}
		DataUsage.post(_manager, 21L, "DataSpans", "spa", KIND);
		}
	}
