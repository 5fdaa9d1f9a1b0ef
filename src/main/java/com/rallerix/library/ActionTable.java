package com.rallerix.library;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Pending actions: actions received from the server (GCM) or from another app of the library
 * that wait for Actions to run them.
 */
public class ActionTable
	{
	static final String TABLE = "actions";
	static final String CREATE = "CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT, "
		+ "json TEXT, objectId INTEGER, timestamp INTEGER)";

	private final Database _database;

	ActionTable(Database database)
		{
		_database = database;
		}

	public ActionRequest createRequest()
		{
		return(new ActionRequest());
		}

	public ActionStore.Envelope newEnvelope()
		{
		return(new ActionStore.Envelope());
		}

	/** Queues an action (from the server or from another app of the library). */
	public void add(ActionStore.Envelope envelope)
		{
		ContentValues v = new ContentValues();
		v.put("action", envelope.action);
		v.put("json", envelope.json);
		v.put("objectId", envelope.objectId);
		v.put("timestamp", Clock.currentTime());
		_database.getDb().insertOrThrow(TABLE, null, v);
		}

	/** The queued actions, oldest first. */
	public ArrayList<ActionStore.Envelope> getAll()
		{
		ArrayList<ActionStore.Envelope> actions = new ArrayList<ActionStore.Envelope>();
		Cursor c = _database.getDb().query(TABLE, new String[] { "action", "json", "objectId" }, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				ActionStore.Envelope e = new ActionStore.Envelope();
				e.action = c.getString(0);
				e.json = c.getString(1);
				e.objectId = c.getLong(2);
				actions.add(e);
				}
			}
		finally
			{
			c.close();
			}
		return(actions);
		}

	/**
	 * Removes the queued action: the rows with its server id, or with its JSON when it has no
	 * server id (as Actions tells actions apart).
	 */
	public void remove(ActionStore.Envelope envelope)
		{
		if (envelope.objectId != 0L)
			_database.getDb().delete(TABLE, "objectId = ?", new String[] { String.valueOf(envelope.objectId) });
		else
			_database.getDb().delete(TABLE, "json = ?", new String[] { envelope.json });
		}
	}
