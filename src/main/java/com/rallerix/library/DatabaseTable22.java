package com.rallerix.library;

/**
 * The preapproval cache: approved networks near the device as the server last sent them
 * (PreapprovalRequest), kept by Profiles.
 */
public class DatabaseTable22
	{
	static final String TABLE = "preapprovals";
	static final String CREATE = "CREATE TABLE " + TABLE + " (serverId INTEGER PRIMARY KEY, ssid TEXT, bssid TEXT, "
		+ "latitude REAL, longitude REAL, status INTEGER, lastSeen INTEGER, timestamp INTEGER)";

	private final Database _database;

	DatabaseTable22(Database database)
		{
		_database = database;
		}

	/** Removes the entries received more than age ms ago. */
	public void removeOlderThan(Long age)
		{
		int removed = _database.deleteOlderThan(TABLE, "timestamp", age);
		if (removed > 0)
			Log2.debug("DB Removed " + removed + " preapprovals older than " + FormatUtils.timeSpan(age));
		}

	/** Gives the space of removed rows back to the file system (rebuilds the database file). */
	public void compact()
		{
		_database.getDb().execSQL("VACUUM");
		}
	}
