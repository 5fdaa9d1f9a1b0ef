/*
 * Keeps DataUsage samples and DataSpans spans in one SQLite table, told apart by the kind column.
 * add writes a record and sets its id, and getAll reads one kind back in insertion order. delete
 * removes the ids an upload sent, and removeOlderThan serves the retention that Database.maintain
 * enforces.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Data usage: bytes received and sent per network type ("wifi", "mobile") over a period, taken
 * from TrafficStats. Rows of kind "usage" are DataUsage's samples, rows of kind "span" are
 * DataSpans' periods spent on one network type.
 */
public class DataUsageTable
	{
	static final String TABLE = "data_usage";
	/**
	 * startTime and endTime hold Clock.currentTime milliseconds; removeOlderThan compares endTime
	 * against that same clock.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, "
		+ "network TEXT, startTime INTEGER, endTime INTEGER, rx INTEGER, tx INTEGER)";

	private final Database _database;

	/**
	 * Plain holder shared by both kinds; id stays 0 until add or getAll sets it.
	 */
	public static class UsageRecord
		{
		public Long id = 0L;
		public String network = "";
		public Long start = 0L;
		public Long end = 0L;
		public Long rx = 0L;
		public Long tx = 0L;
		}

	DataUsageTable(Database database)
		{
		_database = database;
		}

	/** Stores a new row of the kind and gives the record its id. */
	void add(String kind, UsageRecord record)
		{
		// insertOrThrow throws on failure instead of returning -1, so a record never gets -1 as
		// its id.
		record.id = _database.getDb().insertOrThrow(TABLE, null, values(kind, record));
		}

	private ContentValues values(String kind, UsageRecord record)
		{
		ContentValues v = new ContentValues();
		v.put("kind", kind);
		v.put("network", record.network);
		v.put("startTime", record.start);
		v.put("endTime", record.end);
		v.put("rx", record.rx);
		v.put("tx", record.tx);
		return(v);
		}

	/** The rows of the kind, oldest first. */
	ArrayList<UsageRecord> getAll(String kind)
		{
		ArrayList<UsageRecord> records = new ArrayList<UsageRecord>();
		// Ordering by the autoincrement id returns rows in the order they were added, whatever
		// their times.
		Cursor c = _database.getDb().query(TABLE, null, "kind = ?", new String[] { kind }, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				UsageRecord r = new UsageRecord();
				r.id = c.getLong(c.getColumnIndexOrThrow("id"));
				r.network = c.getString(c.getColumnIndexOrThrow("network"));
				r.start = c.getLong(c.getColumnIndexOrThrow("startTime"));
				r.end = c.getLong(c.getColumnIndexOrThrow("endTime"));
				r.rx = c.getLong(c.getColumnIndexOrThrow("rx"));
				r.tx = c.getLong(c.getColumnIndexOrThrow("tx"));
				records.add(r);
				}
			}
		finally
			{
			// Closed in finally so that a failing column lookup does not leave the cursor open.
			c.close();
			}
		return(records);
		}

	/** Deletes the rows with these ids (the ones an upload sent). */
	void delete(ArrayList<Long> ids)
		{
		_database.deleteIds(TABLE, ids);
		}

	/** Deletes all usage and span rows. */
	public void clearAll()
		{
		_database.getDb().delete(TABLE, null, null);
		}

	/** Deletes rows that ended more than age ms ago; returns how many. */
	int removeOlderThan(Long age)
		{
		return(_database.deleteOlderThan(TABLE, "endTime", age));
		}
	}
