/*
 * Stores two kinds of connection records in SQLite through the shared Database. Visited portals
 * get one row per BSSID with typed columns, so recording the same access point again replaces its
 * row. Transaction entries are serialized whole to JSON with Gson into a single text column, so
 * adding a field to TransactionEntry needs no schema change. getTransactions rebuilds each entry
 * from its JSON and sets its id from the row, and updateTransaction later uses that id to find the
 * row.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Connections: the captive portals (networks behind a sign-in page) the device visited, keyed by
 * BSSID, which VisitedsRequest reports, and the record of one approved connection
 * (TransactionEntry) that TestResultRequest reports.
 */
public class ConnectionTable
	{
	static final String TABLE_VISITED = "visited";
	/**
	 * bssid is the primary key, which is what lets addVisited replace a row rather than add one.
	 */
	static final String CREATE_VISITED = "CREATE TABLE " + TABLE_VISITED + " (bssid TEXT PRIMARY KEY, ssid TEXT, "
		+ "latitude REAL, longitude REAL, accuracy INTEGER, timestamp INTEGER)";
	static final String TABLE_TRANSACTIONS = "transactions";
	/** One row per connection: its id and the entry's fields as JSON. */
	static final String CREATE_TRANSACTIONS = "CREATE TABLE " + TABLE_TRANSACTIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)";

	private final Database _database;

	public static class CaptivePortal
		{
		public String bssid = "";
		public String ssid = "";
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		public Long accuracy = 0L;
		public Long timestamp = 0L;
		}

	public static class TransactionEntry
		{
		public Long id = 0L;
		public String bssid = "";
		public String ssid = "";
		/** 0 while the connection lasts (an update), otherwise final. */
		public Integer state = 0;
		public String title = "";
		public Integer dbm = 0;
		public Integer baselineDbm = 0;
		public Integer channel = 0;
		public Long speed = 0L;
		public Long throughput = 0L;
		public Integer wifiDbm = 0;
		public Boolean wifiEnabled = false;
		public Integer mobileDbm = 0;
		public Boolean mobileEnabled = false;
		public Long bytesStart = 0L;
		public Long bytesEnd = 0L;
		public Long txStart = 0L;
		public Long txEnd = 0L;
		public Long rxStart = 0L;
		public Long rxEnd = 0L;
		public Long startTime = 0L;
		public Long endTime = 0L;
		/** The disconnect reason code, 0 while connected. */
		public Integer disconnected = 0;
		public Integer type = 0;
		public Boolean captive = false;
		public String carrier = "";
		public Boolean vpn = false;
		public Long scanStart = 0L;
		public Long scanEnd = 0L;
		public String security = "";
		public Boolean roaming = false;
		public Integer phase = 0;
		public String buyerTag = "";
		public Long buyerPay = 0L;
		public Long buyerId = 0L;
		public String sellerTag = "";
		public Long sellerPay = 0L;
		public Long sellerId = 0L;
		public String diagnostics = "";
		public Long cellId = 0L;
		}

	ConnectionTable(Database database)
		{
		_database = database;
		}

	/** Records a visited captive portal, replacing an earlier record of the same BSSID. */
	public void addVisited(CaptivePortal portal)
		{
		ContentValues v = new ContentValues();
		v.put("bssid", portal.bssid);
		v.put("ssid", portal.ssid);
		v.put("latitude", portal.latitude);
		v.put("longitude", portal.longitude);
		v.put("accuracy", portal.accuracy);
		v.put("timestamp", portal.timestamp);
		_database.getDb().insertWithOnConflict(TABLE_VISITED, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}

	/** Stores a new connection; returns its row id. */
	public Long addTransaction(TransactionEntry entry)
		{
		ContentValues v = new ContentValues();
		// The id is serialized too, but getTransactions overwrites it from the row on reading, so
		// the value in the JSON is never used.
		v.put("data", new Gson().toJson(entry));
		// insert returns the new row id, or -1 if the insert fails; updateTransaction finds the
		// row only by entry.id, so callers must set the id from this value first.
		return(_database.getDb().insert(TABLE_TRANSACTIONS, null, v));
		}

	/** Rewrites the stored connection with the entry's id. */
	public void updateTransaction(TransactionEntry entry)
		{
		ContentValues v = new ContentValues();
		v.put("data", new Gson().toJson(entry));
		// Matches by id only; an entry whose id matches no row changes nothing and raises no
		// error.
		_database.getDb().update(TABLE_TRANSACTIONS, v, "id = ?", new String[] { Long.toString(entry.id) });
		}

	/** The stored connections, each with its row id. */
	public ArrayList<TransactionEntry> getTransactions()
		{
		ArrayList<TransactionEntry> entries = new ArrayList<TransactionEntry>();
		// One Gson for the whole loop; fields missing from older JSON keep the defaults set in
		// TransactionEntry, because Gson builds the object with its no-argument constructor.
		Gson gson = new Gson();
		Cursor c = _database.getDb().query(TABLE_TRANSACTIONS, new String[] { "id", "data" }, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				// Column 0 is id and 1 is data, in the order the projection gives.
				TransactionEntry entry = gson.fromJson(c.getString(1), TransactionEntry.class);
				entry.id = c.getLong(0);
				entries.add(entry);
				}
			}
		finally
			{
			c.close();
			}
		return(entries);
		}

	/** The visited captive portals by BSSID. */
	public HashMap<String, CaptivePortal> getVisited()
		{
		HashMap<String, CaptivePortal> visited = new HashMap<String, CaptivePortal>();
		// No ordering is asked for, since the result is keyed by BSSID and row order does not
		// matter.
		Cursor c = _database.getDb().query(TABLE_VISITED, null, null, null, null, null, null);
		try
			{
			while (c.moveToNext())
				{
				CaptivePortal p = new CaptivePortal();
				p.bssid = c.getString(c.getColumnIndexOrThrow("bssid"));
				p.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
				p.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				p.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				p.accuracy = c.getLong(c.getColumnIndexOrThrow("accuracy"));
				p.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				// BSSID is unique in the table, so no map entry is overwritten here.
				visited.put(p.bssid, p);
				}
			}
		finally
			{
			c.close();
			}
		return(visited);
		}
	}
