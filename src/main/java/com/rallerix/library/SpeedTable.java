/*
 * Keeps speed samples in the SQLite table "speeds" until they are uploaded. SpeedCache is a plain
 * record that mirrors the columns. addRecords writes a batch in one transaction and fills in each
 * record's generated id. getAll reads every row in id order, and delete removes the ids an upload
 * sent. removeOlderThan and clear trim the table through the shared Database.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Speed samples: written by SpeedAndQualityMonitor's speed recording, uploaded and deleted by
 * SpeedsRequest.
 */
public class SpeedTable
	{
	static final String TABLE = "speeds";
	/**
	 * AUTOINCREMENT keeps ids from being reused after deletes, so ordering by id stays the same as
	 * insertion order.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, "
		+ "cellId INTEGER, bssid TEXT, ssid TEXT, carrier TEXT, networkType INTEGER, mobileDbm INTEGER, "
		+ "wifiDbm INTEGER, throughput INTEGER, latitude REAL, longitude REAL, accuracy INTEGER)";

	private final Database _database;

	/**
	 * One row of the table. Every field starts at zero or empty, so a record from newRecord can be
	 * stored with only some fields set.
	 */
	public static class SpeedCache
		{
		public Long id = 0L;
		public Long timestamp = 0L;
		public Long cellId = 0L;
		public String bssid = "";
		public String ssid = "";
		public String carrier = "";
		public Integer networkType = 0;
		public Integer mobileDbm = 0;
		public Integer wifiDbm = 0;
		/** Bits per second. */
		public Long throughput = 0L;
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		public Long accuracy = 0L;
		}

	SpeedTable(Database database)
		{
		_database = database;
		}

	public SpeedCache newRecord()
		{
		return(new SpeedCache());
		}

	public void addRecords(ArrayList<SpeedCache> records)
		{
		SQLiteDatabase db = _database.getDb();
		// The inserts commit together or not at all. A failing insertOrThrow throws before
		// setTransactionSuccessful, so endTransaction rolls back the whole batch. Ids already set
		// on earlier records then name rows that were not kept.
		db.beginTransaction();
		try
			{
			for (SpeedCache r : records)
				{
				ContentValues v = new ContentValues();
				v.put("timestamp", r.timestamp);
				v.put("cellId", r.cellId);
				v.put("bssid", r.bssid);
				v.put("ssid", r.ssid);
				v.put("carrier", r.carrier);
				v.put("networkType", r.networkType);
				v.put("mobileDbm", r.mobileDbm);
				v.put("wifiDbm", r.wifiDbm);
				v.put("throughput", r.throughput);
				v.put("latitude", r.latitude);
				v.put("longitude", r.longitude);
				v.put("accuracy", r.accuracy);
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

	/** All samples, oldest first. */
	public ArrayList<SpeedCache> getAll()
		{
		ArrayList<SpeedCache> records = new ArrayList<SpeedCache>();
		// Ordered by id, which means insertion order, not timestamp order.
		Cursor c = _database.getDb().query(TABLE, null, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				SpeedCache r = new SpeedCache();
				r.id = c.getLong(c.getColumnIndexOrThrow("id"));
				r.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				r.cellId = c.getLong(c.getColumnIndexOrThrow("cellId"));
				r.bssid = c.getString(c.getColumnIndexOrThrow("bssid"));
				r.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
				r.carrier = c.getString(c.getColumnIndexOrThrow("carrier"));
				r.networkType = c.getInt(c.getColumnIndexOrThrow("networkType"));
				r.mobileDbm = c.getInt(c.getColumnIndexOrThrow("mobileDbm"));
				r.wifiDbm = c.getInt(c.getColumnIndexOrThrow("wifiDbm"));
				r.throughput = c.getLong(c.getColumnIndexOrThrow("throughput"));
				r.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				r.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				r.accuracy = c.getLong(c.getColumnIndexOrThrow("accuracy"));
				records.add(r);
				}
			}
		finally
			{
			// Closed in finally, so a missing column, which makes getColumnIndexOrThrow throw,
			// does not leak the cursor.
			c.close();
			}
		return(records);
		}

	/** Deletes the samples with these ids (the ones an upload sent). */
	public void delete(ArrayList<Long> ids)
		{
		_database.deleteIds(TABLE, ids);
		}

	public void clear()
		{
		_database.getDb().delete(TABLE, null, null);
		}

	/** Deletes samples older than age ms; returns how many. */
	int removeOlderThan(Long age)
		{
		// age is a span in ms, not a point in time; Database compares it against the timestamp
		// column.
		return(_database.deleteOlderThan(TABLE, "timestamp", age));
		}
	}
