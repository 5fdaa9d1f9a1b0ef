/*
 * Keeps Wi-Fi scan records in the SQLite table "wifi_scans" until they are uploaded. add encrypts
 * BSSID and SSID, writes a batch in one transaction and fills in each record's id. getAll returns
 * the rows in id order, still encrypted, and delete removes the ids an upload sent. clear and
 * removeOlderThan trim the table.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Recorded Wi-Fi scans waiting for upload (ScansRequest). BSSID and SSID are stored encrypted with
 * the database's encrypt; ScansRequest decodes them before sending.
 */
public class WifiScanTable
	{
	static final String TABLE = "wifi_scans";
	/**
	 * AUTOINCREMENT keeps ids from being reused after deletes, so ordering by id gives insertion
	 * order.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bssid TEXT, ssid TEXT, "
		+ "level INTEGER, security TEXT, channel INTEGER, latitude REAL, longitude REAL, accuracy INTEGER, "
		+ "cellId INTEGER, timestamp INTEGER)";

	private final Database _database;

	/**
	 * One row; BSSID and SSID are plaintext going into add and encrypted coming out of getAll.
	 */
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

	/** Stores the records (BSSID and SSID given in plaintext) and gives each its id. */
	public void add(ArrayList<WifiRecord> records)
		{
		SQLiteDatabase db = _database.getDb();
		// The inserts commit together or not at all. A failing insertOrThrow throws before
		// setTransactionSuccessful, so endTransaction rolls back the batch. Ids already set on
		// earlier records then name rows that were not kept.
		db.beginTransaction();
		try
			{
			for (WifiRecord r : records)
				{
				ContentValues v = new ContentValues();
				// Only BSSID and SSID pass through encrypt; every other column is stored as given.
				v.put("bssid", _database.encrypt(r.bssid));
				v.put("ssid", _database.encrypt(r.ssid));
				v.put("level", r.level);
				v.put("security", r.security);
				v.put("channel", r.channel);
				v.put("latitude", r.latitude);
				v.put("longitude", r.longitude);
				v.put("accuracy", r.accuracy);
				v.put("cellId", r.cellId);
				v.put("timestamp", r.timestamp);
				// The generated id is written back into the caller's record.
				r.id = db.insertOrThrow(TABLE, null, v);
				}
			db.setTransactionSuccessful();
			}
		finally
			{
			db.endTransaction();
			}
		}

	/** All records as stored (BSSID and SSID encrypted), oldest first. */
	public ArrayList<WifiRecord> getAll()
		{
		ArrayList<WifiRecord> records = new ArrayList<WifiRecord>();
		Cursor c = _database.getDb().query(TABLE, null, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				WifiRecord r = new WifiRecord();
				r.id = c.getLong(c.getColumnIndexOrThrow("id"));
				// Read back exactly as stored, so this record's BSSID and SSID hold encrypted
				// text.
				r.bssid = c.getString(c.getColumnIndexOrThrow("bssid"));
				r.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
				r.level = c.getInt(c.getColumnIndexOrThrow("level"));
				r.security = c.getString(c.getColumnIndexOrThrow("security"));
				r.channel = c.getInt(c.getColumnIndexOrThrow("channel"));
				r.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				r.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				r.accuracy = c.getLong(c.getColumnIndexOrThrow("accuracy"));
				r.cellId = c.getLong(c.getColumnIndexOrThrow("cellId"));
				r.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				records.add(r);
				}
			}
		finally
			{
			// Closed in finally, so a missing column does not leak the cursor.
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
		_database.getDb().delete(TABLE, null, null);
		}

	/** Deletes records older than age ms; returns how many. */
	int removeOlderThan(Long age)
		{
		// age is a span in ms, which Database compares against the timestamp column.
		return(_database.deleteOlderThan(TABLE, "timestamp", age));
		}
	}
