/*
 * Passes speed and ping measurements to the host. Each report is logged with the current SSID,
 * built with EventBus.event and queued under a fixed kind, so only the latest of each waits for
 * delivery. A speed result is also handed to the manager's transactions.
 */
package com.rallerix.library;

import android.content.Intent;

/**
 * Measurement results for the host: each report is logged and sent through EventBus, which keeps
 * the last one of each kind until it is delivered.
 */
public class Events
	{
	private final BxManager _manager;

	public Events(BxManager manager)
		{
		_manager = manager;
		}

	/** A speed test's result in bytes per second (negative when measured without load). */
	public void reportSpeed(Long speed)
		{
		Log2.debug("Report speed " + speed + " B/s on " + _manager.getWifi().getSsid());
		Intent event = EventBus.event("reportSpeed");
		event.putExtra("speed", speed.longValue());
		// Queued under the fixed kind "reportSpeed", so an undelivered earlier speed result is
		// replaced.
		EventBus.queue("reportSpeed", event);
		_manager.getTransactions().setSpeed(speed);
		}

	/** A ping's round trip in ms, the hops to the host and the lost packets. */
	public void reportPing(Integer pingMs, Integer hops, Integer loss)
		{
		Log2.debug("Report ping " + pingMs + " ms, " + hops + " hops, " + loss + " lost on " + _manager.getWifi().getSsid());
		Intent event = EventBus.event("reportPing");
		event.putExtra("ping", pingMs.intValue());
		event.putExtra("hops", hops.intValue());
		event.putExtra("loss", loss.intValue());
		EventBus.queue("reportPing", event);
		}
	}
