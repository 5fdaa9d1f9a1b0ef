/*
 * Stores frequently seen networks in a SQLite table, one row per network key, with each network's
 * daily interval counts kept as a JSON text column. getEntries reads rows back into FrequentEntry
 * objects with their History and DayCount lists, and save writes them in one transaction. key and
 * ssid pass through the database's encrypt on every write and delete, and are returned still
 * encrypted on read. Entries taken from getEntries must therefore have key and ssid decrypted
 * before being passed to save or remove, or they are encrypted twice and match no row.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Frequents: one row per network seen repeatedly, with its per-day interval counts. Rows are
 * read with key and ssid as stored (encrypted with the database's deterministic encrypt); save,
 * remove and removeAll take them in plaintext and encrypt them.
 */
public class FrequentsTable
	{
	static final String TABLE = "frequents";
	static final String CREATE = "CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, ssid TEXT, state INTEGER, "
		+ "capabilities TEXT, level INTEGER, frequency INTEGER, latitude REAL, longitude REAL, accuracy INTEGER, "
		+ "count INTEGER, days TEXT)";

	private final Database _database;

	public static class DayCount
		{
		/** Whole UTC days since the epoch. */
		public Integer day = 0;
		public Integer weekDay = 0;
		public Long count = 0L;
		public Long lunchCount = 0L;
		public Long workCount = 0L;
		public Long eveningCount = 0L;
		public Long nightCount = 0L;
		}

	public static class History
		{
		/** Intervals recorded over the entry's life. */
		public Long count = 0L;
		/** Days in ascending order. */
		public ArrayList<DayCount> days = new ArrayList<DayCount>();
		}

	public static class FrequentEntry
		{
		public String key = "";
		public String ssid = "";
		public Integer state = 0;
		public String capabilities = "";
		public Integer level = 0;
		public Integer frequency = 0;
		public double latitude = 0;
		public double longitude = 0;
		public Long accuracy = 0L;
		public History history = new History();
		}

	FrequentsTable(Database database)
		{
		_database = database;
		}

	public FrequentEntry newEntry()
		{
		return(new FrequentEntry());
		}

	public DayCount newDayCount()
		{
		return(new DayCount());
		}

	public History newHistory()
		{
		return(new History());
		}

	/** All entries as stored (key and ssid encrypted), most recorded intervals first. */
	public ArrayList<FrequentEntry> getEntries()
		{
		ArrayList<FrequentEntry> entries = new ArrayList<FrequentEntry>();
		// Rows come sorted by the stored count column, so the entries with the most recorded
		// intervals come first.
		Cursor c = _database.getDb().query(TABLE, null, null, null, null, null, "count DESC");
		try
			{
			while (c.moveToNext())
				{
				FrequentEntry e = new FrequentEntry();
				e.key = c.getString(c.getColumnIndexOrThrow("key"));
				e.ssid = c.getString(c.getColumnIndexOrThrow("ssid"));
				e.state = c.getInt(c.getColumnIndexOrThrow("state"));
				e.capabilities = c.getString(c.getColumnIndexOrThrow("capabilities"));
				e.level = c.getInt(c.getColumnIndexOrThrow("level"));
				e.frequency = c.getInt(c.getColumnIndexOrThrow("frequency"));
				e.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
				e.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
				e.accuracy = c.getLong(c.getColumnIndexOrThrow("accuracy"));
				e.history.count = c.getLong(c.getColumnIndexOrThrow("count"));
				// Each day is a seven-element array in the fixed order day, weekDay, count,
				// lunchCount, workCount, eveningCount, nightCount, the same order save writes. For
				// example, [19000,3,12,2,6,3,1] becomes day 19000 with 12 intervals.
				JSONArray days = new JSONArray(c.getString(c.getColumnIndexOrThrow("days")));
				for (int i = 0; i < days.length(); i++)
					{
					JSONArray d = days.getJSONArray(i);
					DayCount dc = new DayCount();
					dc.day = d.getInt(0);
					dc.weekDay = d.getInt(1);
					dc.count = d.getLong(2);
					dc.lunchCount = d.getLong(3);
					dc.workCount = d.getLong(4);
					dc.eveningCount = d.getLong(5);
					dc.nightCount = d.getLong(6);
					e.history.days.add(dc);
					}
				entries.add(e);
				}
			}
		catch (Exception ex)
			{
			// A malformed row stops the read: that row is dropped, the entries read before it are
			// returned, and the error is logged without a diagnostics report.
			Log2.error(ex, false);
			}
		finally
			{
			c.close();
			}
		return(entries);
		}

	/** Stores the entries (key and ssid in plaintext), replacing the rows with the same key. */
	public void save(ArrayList<FrequentEntry> entries)
		{
		SQLiteDatabase db = _database.getDb();
		// All entries are written in one transaction: they commit together, and an exception
		// before setTransactionSuccessful leaves no row changed.
		db.beginTransaction();
		try
			{
			for (FrequentEntry e : entries)
				{
				JSONArray days = new JSONArray();
				for (DayCount dc : e.history.days)
					days.put(new JSONArray().put(dc.day).put(dc.weekDay).put(dc.count).put(dc.lunchCount)
						.put(dc.workCount).put(dc.eveningCount).put(dc.nightCount));
				ContentValues v = new ContentValues();
				// The encryption is deterministic, so the same plaintext key always yields the
				// same stored key; that is what lets CONFLICT_REPLACE replace the existing row and
				// lets remove find it.
				v.put("key", _database.encrypt(e.key));
				v.put("ssid", _database.encrypt(e.ssid));
				v.put("state", e.state);
				v.put("capabilities", e.capabilities);
				v.put("level", e.level);
				v.put("frequency", e.frequency);
				v.put("latitude", e.latitude);
				v.put("longitude", e.longitude);
				v.put("accuracy", e.accuracy);
				v.put("count", e.history.count);
				v.put("days", days.toString());
				db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
				}
			db.setTransactionSuccessful();
			}
		finally
			{
			db.endTransaction();
			}
		}

	/** Removes the entry with this plaintext key. */
	public void remove(String key)
		{
		// The key is encrypted the same way as in save, so the WHERE clause matches the stored
		// value.
		_database.getDb().delete(TABLE, "key = ?", new String[] { _database.encrypt(key) });
		}

	/** Removes the entries with these plaintext keys. */
	public void removeAll(ArrayList<String> keys)
		{
		SQLiteDatabase db = _database.getDb();
		// The deletes for every key commit together.
		db.beginTransaction();
		try
			{
			for (String key : keys)
				remove(key);
			db.setTransactionSuccessful();
			}
		finally
			{
			db.endTransaction();
			}
		}

	public void clear()
		{
		_database.getDb().delete(TABLE, null, null);
		}

	/**
	 * One line for the log: each entry's ssid with its interval and day counts. With decrypted
	 * true the ssid is shown decrypted (masked), otherwise as stored.
	 */
	public String describe(ArrayList<FrequentEntry> entries, Boolean decrypted)
		{
		StringBuilder s = new StringBuilder();
		for (FrequentEntry e : entries)
			{
			if (s.length() > 0)
				s.append(", ");
			// With decrypted false, the stored (encrypted) ssid is appended as it is. The result
			// looks like "[decrypted] h****e (12 intervals, 3 days), ..." with one item per entry,
			// separated by commas.
			s.append(decrypted ? Log2.formatDecrypted(_database.decrypt(e.ssid)) : e.ssid);
			s.append(" (").append(e.history.count).append(" intervals, ").append(e.history.days.size()).append(" days)");
			}
		return(s.toString());
		}
	}
