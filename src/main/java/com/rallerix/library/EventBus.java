/*
 * Collects the library's reports for the host app in one static queue keyed by kind, and the
 * delivery call later sends them all as local broadcasts. The public post and report methods each
 * build an Intent with event(), add their values as extras and hand it to queue() under a kind
 * string; events sharing a kind replace each other. The queue is shared by all threads and guarded
 * by its own lock. Nothing leaves the process until deliver() runs; it sends the events in the
 * order their kinds were last queued.
 */
package com.rallerix.library;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells the host app what the library does. Each call queues a local broadcast
 * "<package>.bx.EVENT" whose extra "event" is the name of the call and whose other extras are its
 * values. Only the last event of each kind is kept (postEvent and clearEvent are one kind per
 * id, postNotification one per notification); BxLibrary.checkCallbacks delivers the queue.
 */
public class EventBus
	{
	/**
	 * Insertion-ordered map from kind to its latest event. The key order is the delivery order.
	 */
	private static final Map<String, Intent> _queued = new LinkedHashMap<String, Intent>();

	public static void postEvent(Integer id, Integer level, String text)
		{
		// The Integer arguments are unboxed, so a null id or level throws a NullPointerException
		// before anything is queued.
		Intent event = event("postEvent");
		event.putExtra("id", id.intValue());
		event.putExtra("level", level.intValue());
		event.putExtra("text", text);
		// A clearEvent for the same id shares this kind, so it replaces a pending post for that
		// id, and a later post replaces the clear.
		queue("event" + id, event);
		}

	public static void clearEvent(Integer id, Integer level)
		{
		Intent event = event("clearEvent");
		event.putExtra("id", id.intValue());
		event.putExtra("level", level.intValue());
		queue("event" + id, event);
		}

	public static void postNotification(Integer type, Integer level, String text)
		{
		Intent event = event("postNotification");
		event.putExtra("type", type.intValue());
		event.putExtra("level", level.intValue());
		event.putExtra("text", text);
		// The kind includes type, level and text, so an identical notification collapses into one
		// while any difference keeps both; for example (1, 2, "a") and (1, 3, "a") are both
		// delivered.
		queue("postNotification" + type + "/" + level + "/" + text, event);
		}

	public static void postFrequents(String[] ssids)
		{
		Intent event = event("postFrequents");
		event.putExtra("ssids", ssids);
		queue("postFrequents", event);
		}

	public static void postMessageReceived()
		{
		queue("postMessageReceived", event("postMessageReceived"));
		}

	public static void rssiChanged(Integer rssi)
		{
		Intent event = event("rssiChanged");
		event.putExtra("rssi", rssi.intValue());
		queue("rssiChanged", event);
		}

	public static void scanResultsAvailable()
		{
		queue("scanResultsAvailable", event("scanResultsAvailable"));
		}

	public static void screenOn()
		{
		// screenOn and screenOff share the kind "screen", so only the latest screen state is
		// delivered.
		queue("screen", event("screenOn"));
		}

	public static void screenOff()
		{
		queue("screen", event("screenOff"));
		}

	public static void supplicantConnectionChanged()
		{
		queue("supplicantConnectionChanged", event("supplicantConnectionChanged"));
		}

	/** An event named by the call that makes it, for the library's other reporters. */
	static Intent event(String name)
		{
		Intent event = new Intent(AppInfo.getPackageName() + ".bx.EVENT");
		event.putExtra("event", name);
		return(event);
		}

	/** Queues the event, replacing the queued one of the same kind. */
	static void queue(String kind, Intent event)
		{
		synchronized (_queued)
			{
			// Removing before putting moves the kind to the end of the map; a plain put on an
			// existing key keeps its old position. For example, queueing screenOn, rssiChanged and
			// then screenOff delivers rssiChanged first and then screenOff.
			_queued.remove(kind);
			_queued.put(kind, event);
			}
		}

	/** Sends the queued events as local broadcasts, oldest first, and empties the queue. */
	static void deliver(Context context)
		{
		List<Intent> events;
		synchronized (_queued)
			{
			// The events are copied and the queue emptied under the lock, then sent outside it, so
			// queue() is not blocked while broadcasting; anything queued during sending waits for
			// the next deliver.
			events = new ArrayList<Intent>(_queued.values());
			_queued.clear();
			}
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		for (Intent event : events)
			broadcasts.sendBroadcast(event);
		}
	}
