/*
 * Keeps the approved networks the server sent in a SQLite table keyed by the server's id. Profiles
 * reads all rows, writes single rows with replace-on-conflict, and removes rows by their receive
 * time. compact reclaims file space after deletions.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The preapproval cache: approved networks near the device as the server last sent them
 * (PreapprovalRequest), kept by Profiles, one row per server id.
 */
public class PreapprovalTable
	{
	static final String TABLE = "preapprovals";
	/**
	 * serverId INTEGER PRIMARY KEY makes the server id the row key, so saving a network the server
	 * sends again overwrites its row instead of adding a second one.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (serverId INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, "
		+ "latitude REAL, longitude REAL, status INTEGER, lastSeen INTEGER, timestamp INTEGER)";

	private final Database _database;

	public static class Preapproval
		{
		public Long serverId = 0L;
		public String ssid = "";
		public String bssid = "";
		public Double latitude = 0.0;
		public Double longitude = 0.0;
		/**
		 * The server's approval status, copied into ApprovalStates.ApprovalState by
		 * Profiles.getInRange.
		 */
		public Integer status = 0;
		/** When a scan last showed the network (server time in s). */
		public Long lastSeen = 0L;
		/** When the network was received (ms). */
		public Long timestamp = 0L;
		}

	PreapprovalTable(Database database)
		{
		_database = database;
		}

	public ArrayList<Preapproval> getAll()
		{
		ArrayList<Preapproval> profiles = new ArrayList<Preapproval>();
		// No ORDER BY is given, so the row order is not defined. Errors propagate, and finally
		// still closes the cursor.
		Cursor c = _database.getDb().query(TABLE, null, null, null, null, null, null);
		try
			{
			while (c.moveToNext())
				{
				Preapproval profile = new Preapproval();
				profile.serverId = c.getLong(c.getColumnIndexOrThrow("serverId"));
				profile.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
				profile.bssid = c.getString(c.getColumnIndexOrThrow("bssid"));
				profile.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				profile.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				profile.status = c.getInt(c.getColumnIndexOrThrow("status"));
				profile.lastSeen = c.getLong(c.getColumnIndexOrThrow("lastSeen"));
				profile.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
				profiles.add(profile);
				}
			}
		finally
			{
			c.close();
			}
		return(profiles);
		}

	/** Stores the network, replacing the row with the same server id. */
	public void save(Preapproval profile)
		{
		ContentValues v = new ContentValues();
		v.put("serverId", profile.serverId);
		v.put("ssid", profile.ssid);
		v.put("bssid", profile.bssid);
		v.put("latitude", profile.latitude);
		v.put("longitude", profile.longitude);
		v.put("status", profile.status);
		v.put("lastSeen", profile.lastSeen);
		v.put("timestamp", profile.timestamp);
		_database.getDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}

	/** Removes the entries received more than age ms ago. */
	public void removeOlderThan(Long age)
		{
		// The age is compared with timestamp, the time the row was last received, so a network the
		// server keeps sending is kept.
		int removed = _database.deleteOlderThan(TABLE, "timestamp", age);
		if (removed > 0)
			Log2.debug("DB Removed " + removed + " preapprovals older than " + FormatUtils.timeSpan(age));
		}

	/** Gives the space of removed rows back to the file system (rebuilds the database file). */
	public void compact()
		{
		// SQLite does not allow VACUUM inside an open transaction, so this must be called outside
		// one.
		_database.getDb().execSQL("VACUUM");
		}
	}
