/*
 * Decides when server actions run and records how each one went. receive runs due actions at once
 * and queues delayed ones in ActionTable. update compares a cached next-due time with the clock
 * and only then calls processPending, which runs the due rows and recomputes the earliest due time
 * of those left. save resets that cache to 0, so the next update rescans the table. Every
 * execution, handled or not, appends a feedback object to a list that another component drains
 * while holding that list's lock.
 */
package com.rallerix.library;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions the server sends: by GCM, in a reply's "acts", or relayed by another app of the
 * library. An action's JSON is {"act": name, "oid": id, ...args}; an optional arg "zul" (server
 * time in s) delays it until then, and such actions wait in ActionTable until they are due. Running
 * an action offers it to each handler in turn until one returns true; its outcome is kept as a
 * feedback that Server.postFeedbacks reports.
 */
public class Actions
	{
	/** Handles the actions it knows: true when it took the action. */
	public interface CommandHandler
		{
		Boolean handle(ActionStore.Envelope envelope, String action, JSONObject args);
		}

	private final BxManager _manager;
	/**
	 * Handlers are tried in the order added, so ActionDispatcher sees every action first and the
	 * later handlers get only what it declines.
	 */
	private final ArrayList<CommandHandler> _handlers = new ArrayList<CommandHandler>();
	private final List<JSONObject> _feedbacks = new ArrayList<JSONObject>();
	/** When the next action of ActionTable is due; 0 when ActionTable must be looked at again. */
	private Long _nextDue = 0L;

	public Actions(BxManager manager)
		{
		_manager = manager;
		_handlers.add(new ActionDispatcher(manager));
		_handlers.add(new DiagnosticCommandHandler(manager));
		_handlers.add(new DisconnectCommandHandler(manager));
		_handlers.add(new ExceptionDiagnosticsCommandHandler(manager));
		}

	/** Does ActionTable hold this action already (the same "oid", or the same JSON when it has none). */
	public Boolean contains(ActionStore.Envelope action)
		{
		return(find(action) != null);
		}

	/** Runs the action now; a copy that ActionTable holds is dropped. */
	public Boolean run(ActionStore.Envelope action)
		{
		// The held copy is looked up again instead of removing the given envelope, so remove works
		// on the stored row; with objectId 0 the stored and given JSON must match exactly.
		Boolean handled = execute(action);
		ActionStore.Envelope held = find(action);
		if (held != null)
			_manager.getActionTable().remove(held);
		return(handled);
		}

	/** ActionTable was changed: the next update looks at it again. */
	public synchronized void save()
		{
		_nextDue = 0L;
		}

	/** Is the action due now (it has no "zul", or that time has come). */
	public Boolean isImmediate(ActionStore.Envelope action)
		{
		// Example: a zul of 1700 gives a due time of 1,700,000 ms. Without a zul, dueTime is 0,
		// which is never later than the clock, so the action counts as immediate.
		return(dueTime(action) <= Clock.currentTime());
		}

	/** Offers the action to each handler until one takes it, and keeps the outcome as a feedback. */
	public Boolean execute(ActionStore.Envelope action)
		{
		Boolean handled = false;
		try
			{
			// A JSON parse error or a handler exception lands in the catch with handled still
			// false, so a broken action is still reported, as not handled.
			JSONObject args = new JSONObject(action.json);
			for (CommandHandler handler : _handlers)
				{
				if (handler.handle(action, action.action, args))
					{
					handled = true;
					break;
					}
				}
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		Log2.info("Action " + action.action + (handled ? " done" : " not handled"));
		try
			{
			JSONObject feedback = new JSONObject();
			// The zul sent back here is the time of execution in seconds, not the action's own due
			// time.
			feedback.put("oid", action.objectId);
			feedback.put("act", action.action);
			feedback.put("res", handled);
			feedback.put("zul", Clock.currentTime() / 1000L);
			// The list itself is locked because getFeedbacks hands this same list to other code to
			// drain.
			synchronized (_feedbacks)
				{
				_feedbacks.add(feedback);
				}
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		return(handled);
		}

	/** Runs the actions of ActionTable that are due. */
	public void processPending()
		{
		// Starting at Long.MAX_VALUE means that, with nothing left waiting, update never calls
		// processPending again until save resets the cache to 0.
		Long nextDue = Long.MAX_VALUE;
		for (ActionStore.Envelope action : _manager.getActionTable().getAll())
			{
			// run deletes the row, so each due action runs once. Each run rereads the whole table
			// through find.
			if (isImmediate(action))
				run(action);
			else
				nextDue = Math.min(nextDue, dueTime(action));
			}
		synchronized (this)
			{
			_nextDue = nextDue;
			}
		}

	/** Asks the server for pending actions and looks at ActionTable again. */
	public void refresh()
		{
		save();
		_manager.getServer().requestSync(true);
		}

	/** Runs the actions of ActionTable once one is due (every work cycle). */
	public void update()
		{
		Long nextDue;
		synchronized (this)
			{
			nextDue = _nextDue;
			}
		// A cache of 0 is passed by any clock value, so after save or at start the table is always
		// scanned; otherwise the scan waits for the earliest due time.
		if (nextDue <= Clock.currentTime())
			processPending();
		}

	/** Takes the pending actions of a reply: each due one runs now, the others wait in ActionTable. */
	public void receive(JSONArray actions)
		{
		for (int i = 0; i < actions.length(); i++)
			{
			try
				{
				JSONObject json = actions.getJSONObject(i);
				ActionStore.Envelope action = _manager.getActionTable().newEnvelope();
				action.action = json.getString("act");
				action.json = json.toString();
				// A missing oid becomes 0, which makes contains and find compare the full JSON
				// text instead.
				action.objectId = json.optLong("oid", 0);
				// Skips actions already waiting in ActionTable, using the same id-or-JSON match as
				// remove.
				if (contains(action))
					continue;
				// Immediate actions run directly and are never stored, so there is no row to
				// remove afterwards.
				if (isImmediate(action))
					execute(action);
				else
					{
					_manager.getActionTable().add(action);
					// Resetting the cached due time makes the next update consider the new row
					// even if it is due before the previous earliest one.
					save();
					}
				}
			catch (Throwable ex)
				{
				// A malformed item, for example one without "act", is logged and skipped; the rest
				// of the array is still processed.
				Log2.error(ex);
				}
			}
		}

	/** The outcomes not yet reported (Server.postFeedbacks takes them; lock the list to use it). */
	public List<JSONObject> getFeedbacks()
		{
		return(_feedbacks);
		}

	private ActionStore.Envelope find(ActionStore.Envelope action)
		{
		for (ActionStore.Envelope held : _manager.getActionTable().getAll())
			{
			// Example: a stored row with oid 5 matches any envelope with oid 5, whatever its JSON.
			if (action.objectId != 0L ? action.objectId.equals(held.objectId) : action.json.equals(held.json))
				return(held);
			}
		return(null);
		}

	/** The time (ms, server-corrected) the action is due: its "zul" arg, 0 without one. */
	private Long dueTime(ActionStore.Envelope action)
		{
		try
			{
			// Converts the seconds of zul to milliseconds; unparseable JSON also gives 0, which
			// makes the action immediate.
			return(new JSONObject(action.json).optLong("zul", 0L) * 1000L);
			}
		catch (Throwable ex)
			{
			return(0L);
			}
		}
	}
