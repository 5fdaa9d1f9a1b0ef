/*
 * Keeps actions not yet run in one SQLite table reached through Database. add inserts a row
 * stamped with the current time, getAll reads every row back in insertion order, and remove
 * deletes by server id, or by exact JSON text when the id is 0. Actions matches held actions with
 * the same id-or-JSON rule, so remove and Actions.find always agree on which rows are the same
 * action. newEnvelope and createRequest only build empty envelopes; Actions.receive builds its
 * envelopes through newEnvelope.
 */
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
	/**
	 * getAll orders rows by the autoincrement id, not by the timestamp column.
	 */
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
		ContentValues values = new ContentValues();
		values.put("action", envelope.action);
		values.put("json", envelope.json);
		values.put("objectId", envelope.objectId);
		values.put("timestamp", Clock.currentTime());
		// insertOrThrow raises an SQLException on failure instead of returning -1, so a failed
		// insert reaches the caller as an exception; Actions.receive catches and logs it per item.
		_database.getDb().insertOrThrow(TABLE, null, values);
		}

	/** The queued actions, oldest first. */
	public ArrayList<ActionStore.Envelope> getAll()
		{
		ArrayList<ActionStore.Envelope> actions = new ArrayList<ActionStore.Envelope>();
		// Sorting by id gives insertion order; the columns are then read by index 0 to 2 in the
		// order listed here.
		Cursor c = _database.getDb().query(TABLE, new String[] { "action", "json", "objectId" }, null, null, null, null, "id");
		try
			{
			while (c.moveToNext())
				{
				ActionStore.Envelope envelope = new ActionStore.Envelope();
				envelope.action = c.getString(0);
				envelope.json = c.getString(1);
				envelope.objectId = c.getLong(2);
				actions.add(envelope);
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
		// Deleting by objectId removes every row with that id at once. With id 0 only rows whose
		// stored JSON string is character-for-character equal are deleted.
		if (envelope.objectId != 0L)
			_database.getDb().delete(TABLE, "objectId = ?", new String[] { String.valueOf(envelope.objectId) });
		else
			_database.getDb().delete(TABLE, "json = ?", new String[] { envelope.json });
		}
	}
