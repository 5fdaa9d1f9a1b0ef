package com.rallerix.library;

import android.content.ContentValues;

/**
 * Pending actions: actions received from the server (GCM) or from another app of the library
 * that wait for Actions to run them.
 */
public class DatabaseTable1
	{
	static final String TABLE = "actions";
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, "
		+ "json TEXT, objectId INTEGER, timestamp INTEGER)";

	private final Database _database;

	DatabaseTable1(Database database)
		{
		_database = database;
		}

	public ActionRequest createRequest()
		{
		return(new ActionRequest());
		}

	/** Queues an action received from another app. */
	public void insert(ActionRequest request)
		{
		store(request.action, request.json, request.objectId);
		}

	public ActionStore.Envelope newEnvelope()
		{
		return(new ActionStore.Envelope());
		}

	/** Queues an action received from the server. */
	public void add(ActionStore.Envelope envelope)
		{
		store(envelope.action, envelope.json, envelope.objectId);
		}

	private void store(String action, String json, Long objectId)
		{
		ContentValues v = new ContentValues();
		v.put("action", action);
		v.put("json", json);
		v.put("objectId", objectId);
		v.put("timestamp", Clock.currentTime());
		_database.getDb().insertOrThrow(TABLE, null, v);
		}
	}
