package com.rallerix.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The reports of the approved connections (ConnectionTable's transactions) to the server: a
 * connection that ended (final) is reported by TestResultRequest, with the position of its
 * network's captive portal record. "SendFinalTransactionsTicks" is when the final reports were
 * last due; the sent ticks are the time up to which ended connections were reported, so setting
 * them to 0 reports every kept connection again.
 */
public class Transactions
	{
	private static final String SENT_TICKS = "TransactionsSentTicks";

	private final BxManager _manager;

	public Transactions(BxManager manager)
		{
		_manager = manager;
		}

	public Long getFinalTicks()
		{
		return(_manager.getPersists().getLong2(PersistentStore.SEND_FINAL_TRANSACTIONS_TICKS, 0L));
		}

	/** Without force the value is written only when the current tick is at least 8 h old (as PeriodicTasks' ticks). */
	public void setFinalTicks(Long value, Boolean force)
		{
		if (force || (getFinalTicks() <= Clock.currentTime() - 28800000L))
			{
			_manager.getPersists().putLong2(PersistentStore.SEND_FINAL_TRANSACTIONS_TICKS, value);
			_manager.getPersists().beginBatch();
			}
		}

	public void setSentTicks(Long value)
		{
		_manager.getPersists().putLong2(SENT_TICKS, value);
		_manager.getPersists().beginBatch();
		}

	/** Reports the connections that ended since the last report, oldest first; stops at the first failure. */
	public void postFinal()
		{
		Long since = _manager.getPersists().getLong2(SENT_TICKS, 0L);
		Long reported = since;
		HashMap<String, ConnectionTable.CaptivePortal> portals = _manager.getConnectionTable().getVisited();
		ArrayList<ConnectionTable.TransactionEntry> entries = new ArrayList<ConnectionTable.TransactionEntry>(_manager.getConnectionTable().getTransactions());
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
			if (entry.state == 0 || entry.endTime <= since)
				continue;
			ConnectionTable.CaptivePortal position = portals.get(entry.bssid);
			if (position == null)
				{
				position = new ConnectionTable.CaptivePortal();
				position.bssid = entry.bssid;
				position.ssid = entry.ssid;
				}
			if (_manager.getServer().send(new TestResultRequest(entry.id, entry.bssid, entry.ssid, position, entry)) == null)
				break;
			reported = Math.max(reported, entry.endTime);
			}
		if (reported > since)
			setSentTicks(reported);
		}
	}
