/*
 * Turns cumulative TrafficStats receive totals into per-second rates by keeping the previous
 * sample in fields and comparing each update() against it. getRecord() restarts the baseline
 * without computing a rate. The Wi-Fi figure is derived as the total minus mobile. All methods
 * share one lock, so a reader never sees speeds from a half-finished update.
 */
package com.rallerix.library;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * Samples of the device's receive counters (TrafficStats): all networks and Wi-Fi (all but
 * mobile). Each update gives the speeds since the previous sample; counters that went backwards
 * (reset by the system) give no speed and move the reset time.
 */
public class DataCounters
	{
	private final BxManager _manager;
	/**
	 * elapsedRealtime of the previous sample; 0 means no sample yet, which makes the first update
	 * a baseline only.
	 */
	private long _lastTicks = 0;
	private long _lastRx = 0;
	private long _lastWifiRx = 0;
	private Long _rxSpeed = 0L;
	private Long _wifiRxSpeed = 0L;
	private Long _resetTime = 0L;

	public DataCounters(BxManager manager)
		{
		_manager = manager;
		}

	/** Takes a sample and works out the speeds since the previous one. */
	public synchronized void update()
		{
		long ticks = SystemClock.elapsedRealtime();
		long rx = totalRx();
		// When mobile counters are unsupported, mobileRx is 0, so the Wi-Fi figure equals the
		// total.
		long wifiRx = rx - mobileRx();
		// With no earlier sample, or two samples in the same ms (which would divide by zero), the
		// speeds are 0 and this sample becomes the baseline.
		if (_lastTicks == 0 || ticks == _lastTicks)
			{
			_rxSpeed = 0L;
			_wifiRxSpeed = 0L;
			}
		else if (rx < _lastRx || wifiRx < _lastWifiRx)
			{
			_resetTime = Clock.currentTime();
			_rxSpeed = 0L;
			_wifiRxSpeed = 0L;
			Log2.debug("Data counters reset");
			}
		else if (ticks > _lastTicks)
			{
			// Bytes per second: 3,000,000 more bytes over 1500 ms gives 3,000,000 * 1000 / 1500 =
			// 2,000,000.
			_rxSpeed = (rx - _lastRx) * 1000 / (ticks - _lastTicks);
			_wifiRxSpeed = (wifiRx - _lastWifiRx) * 1000 / (ticks - _lastTicks);
			}
		// The baseline always moves, even after a reset, so the next update measures from the
		// counters as they are now.
		_lastTicks = ticks;
		_lastRx = rx;
		_lastWifiRx = wifiRx;
		}

	/** Bytes per second received on all networks between the last two samples. */
	public synchronized Long getRxSpeed()
		{
		return(_rxSpeed);
		}

	/** Bytes per second received on Wi-Fi between the last two samples. */
	public synchronized Long getWifiRxSpeed()
		{
		return(_wifiRxSpeed);
		}

	/** When the counters were last seen going backwards (0 if never). */
	public synchronized Long getResetTime()
		{
		return(_resetTime);
		}

	/** Takes a sample as the start of the next measurement and returns the bytes received so far. */
	public synchronized Long getRecord()
		{
		_lastTicks = SystemClock.elapsedRealtime();
		_lastRx = totalRx();
		_lastWifiRx = _lastRx - mobileRx();
		_rxSpeed = 0L;
		_wifiRxSpeed = 0L;
		return(_lastRx);
		}

	private static long totalRx()
		{
		long rx = TrafficStats.getTotalRxBytes();
		// An unsupported counter is treated as 0, so the UNSUPPORTED marker never enters the
		// subtraction and differences.
		return(rx == TrafficStats.UNSUPPORTED ? 0 : rx);
		}

	private static long mobileRx()
		{
		long rx = TrafficStats.getMobileRxBytes();
		return(rx == TrafficStats.UNSUPPORTED ? 0 : rx);
		}
	}
