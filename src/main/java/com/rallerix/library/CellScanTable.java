package com.rallerix.library;

import java.util.ArrayList;

/**
 * Recorded mobile cell observations waiting for upload (ScansRequest).
 */
public class CellScanTable
	{
	static final String TABLE = "cell_scans";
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

	/** Deletes the records with these ids (the ones an upload sent). */
	public void delete(ArrayList<Long> ids)
		{
		_database.deleteIds(TABLE, ids);
		}

	public void clear()
		{
		_database.getDb().delete(TABLE, null, null);
		}

	/** Deletes records older than age ms; returns how many. */
	int removeOlderThan(Long age)
		{
		return(_database.deleteOlderThan(TABLE, "timestamp", age));
		}
	}
