/*
 * Records each approved connection as a row in ConnectionTable, and reports the ended ones. begin
 * inserts a row with state 0 and holds it in memory, setSpeed adds the quality result to it, and
 * end writes the end values and the final state. postFinal later sends every final row that ended
 * after the persisted sent ticks, in end-time order. It then advances the sent ticks to the last
 * end time that was sent.
 */
package com.rallerix.library;

import android.net.TrafficStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The reports of the approved connections (ConnectionTable's transactions) to the server: a
 * connection that ended (final) is reported by TestResultRequest, with the position of its
 * network's captive portal record. "SendFinalTransactionsTicks" is when the final reports were
 * last due; the sent ticks are the time up to which ended connections were reported, so setting
 * them to 0 reports every kept connection again. The connection being recorded is kept in the
 * table with state 0 from its start (begin) and made final when it ends (end).
 */
public class Transactions
	{
	/**
	 * The persisted end time up to which connections have been reported; postFinal skips every row
	 * that ended at or before it.
	 */
	private static final String SENT_TICKS = "TransactionsSentTicks";
	/** The state of an ended connection (TestResultRequest reports any state but 0 as final). */
	private static final Integer FINAL = 1;

	private final BxManager _manager;
	/** The connection being recorded, null while none is. */
	private ConnectionTable.TransactionEntry _open = null;

	public Transactions(BxManager manager)
		{
		_manager = manager;
		}

	public Long getFinalTicks()
		{
		return(_manager.getPersists().getLong(PersistentStore.SEND_FINAL_TRANSACTIONS_TICKS, 0L));
		}

	/** Without force the value is written only when the current tick is at least 8 h old (as PeriodicTasks' ticks). */
	public void setFinalTicks(Long value, Boolean force)
		{
		// 28800000 ms is 8 h. With a stored tick at 00:00, a call at 07:00 without force writes
		// nothing, while a call at 08:00 writes. A stored tick of 0 is always old enough.
		if (force || (getFinalTicks() <= Clock.currentTime() - 28800000L))
			{
			_manager.getPersists().putLong(PersistentStore.SEND_FINAL_TRANSACTIONS_TICKS, value);
			_manager.getPersists().beginBatch();
			}
		}

	public void setSentTicks(Long value)
		{
		_manager.getPersists().putLong(SENT_TICKS, value);
		_manager.getPersists().beginBatch();
		}

	/**
	 * Starts the record of the connection to the approved network the device is on: its access
	 * point, signal, channel and security (as the system's scan heard that access point), the
	 * mobile carrier and network type, and the traffic counters at start.
	 */
	public synchronized void begin()
		{
		ScanResultStore wifi = _manager.getWifi();
		ConnectionTable.TransactionEntry entry = new ConnectionTable.TransactionEntry();
		entry.bssid = wifi.getBssid();
		entry.ssid = wifi.getSsid();
		entry.dbm = wifi.getSignalStrength();
		// When several scan results match the access point, the last one wins; when none match,
		// channel and security keep their defaults.
		for (ScanResultStore.WifiScan scan : wifi.getScanResults())
			if (scan.bssid.equalsIgnoreCase(entry.bssid))
				{
				entry.channel = scan.channel;
				entry.security = scan.security;
				}
		entry.carrier = _manager.getMobile().getCarrier();
		entry.type = _manager.getMobile().getNetworkType();
		entry.startTime = Clock.currentTime();
		// counter maps TrafficStats.UNSUPPORTED to 0, so the marker value never enters the byte
		// sums.
		entry.rxStart = counter(TrafficStats.getTotalRxBytes());
		entry.txStart = counter(TrafficStats.getTotalTxBytes());
		entry.bytesStart = entry.rxStart + entry.txStart;
		// The row goes in at once with state 0, so the open connection already exists in the
		// table; postFinal skips it until end makes it final.
		entry.id = _manager.getConnectionTable().addTransaction(entry);
		_open = entry;
		// commit writes the flags synchronously, so they are on disk before begin returns.
		BxReceiver.guard(BxManager.getContext()).edit().putBoolean(PersistentStore.TRANSACTIONS_CREATED, true).putBoolean(PersistentStore.TRANSACTIONS_MANAGED, _manager.getControl().isActive()).commit();
		Log2.info("TRANSACTION " + entry.id + " started on " + Log2.redact(entry.ssid));
		}

	/** The access point of the connection being recorded, "" while none is. */
	public synchronized String getBssid()
		{
		return(_open != null ? _open.bssid : "");
		}

	/** Ends the connection being recorded, if any: end time and counters, the reason code, final state. */
	public synchronized void end(Integer reason)
		{
		// Without an open connection end does nothing, so a second end, or an end with no begin,
		// is harmless.
		if (_open == null)
			return;
		_open.endTime = Clock.currentTime();
		_open.rxEnd = counter(TrafficStats.getTotalRxBytes());
		_open.txEnd = counter(TrafficStats.getTotalTxBytes());
		_open.bytesEnd = _open.rxEnd + _open.txEnd;
		_open.disconnected = reason;
		_open.state = FINAL;
		// The row is updated in place under the id that begin got from addTransaction.
		_manager.getConnectionTable().updateTransaction(_open);
		Log2.info("TRANSACTION " + _open.id + " ended (reason " + reason + ")");
		// Cleared after the row is written; from then on setSpeed does nothing and getBssid
		// returns "".
		_open = null;
		BxReceiver.guard(BxManager.getContext()).edit().putBoolean(PersistentStore.TRANSACTIONS_CREATED, false).commit();
		}

	/** The quality test's speed (B/s) on the connection being recorded; throughput as speed samples keep it (8 times). */
	public synchronized void setSpeed(Long speed)
		{
		if (_open == null)
			return;
		_open.speed = speed;
		// Bytes per second times 8 gives bits per second: 1250000 B/s gives a throughput of
		// 10000000.
		_open.throughput = speed * 8;
		}

	private static Long counter(long bytes)
		{
		return(bytes == TrafficStats.UNSUPPORTED ? 0L : bytes);
		}

	/** Reports the connections that ended since the last report, oldest first; stops at the first failure. */
	public void postFinal()
		{
		Long since = _manager.getPersists().getLong(SENT_TICKS, 0L);
		Long reported = since;
		// Captive-portal records keyed by BSSID, looked up below for each connection's network.
		HashMap<String, ConnectionTable.CaptivePortal> portals = _manager.getConnectionTable().getVisited();
		ArrayList<ConnectionTable.TransactionEntry> entries = new ArrayList<ConnectionTable.TransactionEntry>(_manager.getConnectionTable().getTransactions());
		// Sorting by end time lets the sent ticks only move forward: when a send fails, every
		// later connection is still past the stored tick and is retried next time.
		Collections.sort(entries, new Comparator<ConnectionTable.TransactionEntry>()
			{
			@Override
			public int compare(ConnectionTable.TransactionEntry left, ConnectionTable.TransactionEntry right)
				{
				return(left.endTime.compareTo(right.endTime));
				}
			});
		for (ConnectionTable.TransactionEntry entry : entries)
			{
			// Open rows (state 0) are skipped, and so are rows that ended at or before the stored
			// tick, because they were already reported.
			if (entry.state == 0 || entry.endTime <= since)
				continue;
			ConnectionTable.CaptivePortal position = portals.get(entry.bssid);
			if (position == null)
				{
				// Without a visited record, a blank one carrying only the connection's BSSID and
				// SSID is sent.
				position = new ConnectionTable.CaptivePortal();
				position.bssid = entry.bssid;
				position.ssid = entry.ssid;
				}
			// A null reply counts as a failure; the loop stops so that nothing after it is marked
			// as sent.
			if (_manager.getServer().send(new TestResultRequest(entry.id, entry.bssid, entry.ssid, position, entry)) == null)
				break;
			// With a stored tick of 100, if connections ending at 150 and 200 are sent and the
			// third fails, the sent ticks become 200 and the third is retried.
			reported = Math.max(reported, entry.endTime);
			}
		// Written only when at least one report went out.
		if (reported > since)
			setSentTicks(reported);
		}
	}
