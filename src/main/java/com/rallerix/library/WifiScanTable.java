package com.rallerix.library;

import java.util.ArrayList;

/**
 * Recorded Wi-Fi scans waiting for upload (ScansRequest). BSSID and SSID are stored encrypted with
 * the database's encrypt; ScansRequest decodes them before sending.
 */
public class WifiScanTable
	{
	static final String TABLE = "wifi_scans";
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bssid TEXT, ssid TEXT, "
		+ "level INTEGER, security TEXT, channel INTEGER, latitude REAL, longitude REAL, accuracy INTEGER, "
		+ "cellId INTEGER, timestamp INTEGER)";

	private final Database _database;

	public static class WifiRecord
		{
		public Long id = 0L;
		public String bssid = "";
		public String ssid = "";
		public Integer level = 0;
		public String security = "";
		public Integer channel = 0;
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		public Long accuracy = 0L;
		public Long cellId = 0L;
		public Long timestamp = 0L;
		}

	WifiScanTable(Database database)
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
