/*
 * Turns cumulative traffic counters into per-day totals kept in PersistentStore. Only the previous
 * counter reading lives in memory, so the totals outlive a restart, but the interval across a
 * restart is not counted.
 */
package com.rallerix.library;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A daily summary of the device's traffic: update adds the Wi-Fi and mobile bytes since its
 * previous call to today's totals (persisted as RecordDay, RecordWifiBytes, RecordMobileBytes);
 * when the local day changes, the finished day's totals are logged and kept as RecordSummary and
 * a new day starts.
 */
public class Record
	{
	private static final String DAY = "RecordDay";
	private static final String WIFI_BYTES = "RecordWifiBytes";
	private static final String MOBILE_BYTES = "RecordMobileBytes";
	private static final String SUMMARY = "RecordSummary";

	private final BxManager _manager;
	/** Counters at the previous update (DataUsage.readCounters), null before the first. */
	private long[] _last = null;

	public Record(BxManager manager)
		{
		_manager = manager;
		}

	public synchronized void update()
		{
		try
			{
			PersistentStore persists = _manager.getPersists();
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTimeInMillis(Clock.currentTime());
			// The date as a decimal yyyymmdd number. Calendar months start at 0, hence the +1, so
			// month index 2 and day 5 add 305.
			long today = cal.get(Calendar.YEAR) * 10000L + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			long day = persists.getLong(DAY, 0);
			long wifiBytes = persists.getLong(WIFI_BYTES, 0);
			long mobileBytes = persists.getLong(MOBILE_BYTES, 0);

			if (day != today)
				{
				// 0 is the getLong default and means no day is stored yet, so there is nothing to
				// summarise.
				if (day != 0)
					{
					String summary = "Day " + day + ": Wi-Fi " + FormatUtils.formatBytes(wifiBytes)
						+ ", mobile " + FormatUtils.formatBytes(mobileBytes);
					Log2.info(summary);
					persists.putString(SUMMARY, summary);
					}
				day = today;
				wifiBytes = 0;
				mobileBytes = 0;
				}

			long[] now = DataUsage.readCounters();
			// The first call only sets the baseline. When wentBack reports that the counters went
			// back, that interval is dropped instead of adding negative growth.
			if (now != null && _last != null && !DataUsage.wentBack(now, _last))
				{
				wifiBytes += (now[0] - _last[0]) + (now[1] - _last[1]);
				mobileBytes += (now[2] - _last[2]) + (now[3] - _last[3]);
				}
			// Replaced even when the read gave null, which leaves no baseline for the next call.
			_last = now;

			persists.putLong(DAY, day);
			persists.putLong(WIFI_BYTES, wifiBytes);
			persists.putLong(MOBILE_BYTES, mobileBytes);
			persists.beginBatch();
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}
	}
