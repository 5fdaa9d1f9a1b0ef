/*
 * Keeps one URL per media name in the SQLite table "web_media". save inserts or replaces the row
 * for a name, and findByName reads that row back, or null when there is none.
 */
package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Web media items the server hands out by name (Assets), e.g. the speed-test downloads
 * "speedtest" and "speedtest2".
 */
public class WebMediaTable
	{
	static final String TABLE = "web_media";
	/**
	 * name is the primary key, so each name has at most one row. timestamp is written on save but
	 * never read here.
	 */
	static final String CREATE = "CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, url TEXT, timestamp INTEGER)";

	private final Database _database;

	public static class WebMediaItem
		{
		public String name = "";
		public String url = "";
		}

	WebMediaTable(Database database)
		{
		_database = database;
		}

	/** Stores the URL under name, replacing what was stored under it. */
	public void save(String name, String url)
		{
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("url", url);
		v.put("timestamp", Clock.currentTime());
		// CONFLICT_REPLACE deletes the existing row with the same name and inserts the new one, so
		// the timestamp becomes the time of the latest save.
		_database.getDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}

	/** The item stored under name, or null when there is none. */
	public WebMediaItem findByName(String name)
		{
		// The name goes in as a bound argument, so any characters in it are matched literally.
		Cursor c = _database.getDb().query(TABLE, new String[] { "name", "url" }, "name = ?", new String[] { name }, null, null, null);
		try
			{
			if (!c.moveToFirst())
				return(null);
			WebMediaItem item = new WebMediaItem();
			// Indexes 0 and 1 follow the projection order given in the query, name and then url.
			item.name = c.getString(0);
			item.url = c.getString(1);
			return(item);
			}
		finally
			{
			c.close();
			}
		}
	}
