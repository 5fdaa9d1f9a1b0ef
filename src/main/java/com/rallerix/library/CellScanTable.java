/*
 * Wraps one SQLite table of cell observations for the Database that owns it. Records come back as
 * CellRecord objects ordered by id, and rows are removed by a list of ids, by age, or all at once.
 * Only Database constructs it (package-private), and every call goes through Database.getDb().
 */
package com.rallerix.library;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Recorded mobile cell observations waiting for upload (ScansRequest).
 */
public class CellScanTable
	{
	static final String TABLE = "cell_scans";
	/**
	 * AUTOINCREMENT ids never repeat, so ordering by id gives insertion order, and ids passed to
	 * delete() stay unique even after rows are removed.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, cellId INTEGER, "
		+ "network TEXT, type INTEGER, connected INTEGER, level INTEGER, latitude REAL, longitude REAL, "
		+ "accuracy INTEGER, timestamp INTEGER)";

	private final Database _database;

	public static class CellRecord
		{
		public Long id = 0L;
		public Long cellId = 0L;
		/** The operator (MCC and MNC). */
		public String network = "";
		/** The mobile network type (TelephonyManager). */
		public Integer type = 0;
		public Boolean connected = false;
		public Integer level = 0;
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		public Long accuracy = 0L;
		public Long timestamp = 0L;
		}

	CellScanTable(Database database)
		{
		_database = database;
		}

	/** All records, oldest first. */
	public ArrayList<CellRecord> getAll()
		{
		ArrayList<CellRecord> records = new ArrayList<CellRecord>();
		// Null columns selects every column; reading by name with getColumnIndexOrThrow makes a
		// schema change throw instead of reading the wrong column.
		Cursor c = _database.getDb().query(TABLE, null, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				CellRecord r = new CellRecord();
				r.id = c.getLong(c.getColumnIndexOrThrow("id"));
				r.cellId = c.getLong(c.getColumnIndexOrThrow("cellId"));
				r.network = c.getString(c.getColumnIndexOrThrow("network"));
				r.type = c.getInt(c.getColumnIndexOrThrow("type"));
				// Booleans are stored as integers, and any non-zero value reads as true.
				r.connected = c.getInt(c.getColumnIndexOrThrow("connected")) != 0;
				r.level = c.getInt(c.getColumnIndexOrThrow("level"));
				r.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				r.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				r.accuracy = c.getLong(c.getColumnIndexOrThrow("accuracy"));
				r.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				records.add(r);
				}
			}
		finally
			{
			// Closed in finally, so a failed read does not leave the cursor open.
			c.close();
			}
		return(records);
		}

	/** Deletes the records with these ids (the ones an upload sent). */
	public void delete(ArrayList<Long> ids)
		{
		_database.deleteIds(TABLE, ids);
		}

	public void clear()
		{
		// A null where clause deletes every row.
		_database.getDb().delete(TABLE, null, null);
		}

	/** Deletes records older than age ms; returns how many. */
	int removeOlderThan(Long age)
		{
		return(_database.deleteOlderThan(TABLE, "timestamp", age));
		}
	}
