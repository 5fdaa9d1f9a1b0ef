/*
 * Builds snapshots of the library's state for the server and queues each one as a JSON item. An
 * item holds the category, object id, time in seconds, optional arguments and the data. Each
 * postCategory method gathers one snapshot and queues it, which also refreshes the command time
 * that isEnabled measures SESSION from. getQueue first pulls in reported traces as category "exc".
 * The list is shared with the uploader, so every change locks it, callers of getQueue must lock it
 * too, and it is capped at MAX_QUEUE.
 */
package com.rallerix.library;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Snapshots that the server asks for with the "postdiagnostic" command (one category each,
 * 100..109) and the exception traces Log2 reported; they are queued and Server.postDiagnostics
 * uploads them. While the server is collecting (a command came within SESSION, or something is
 * queued) diagnostics are enabled and the service works at a faster pace.
 */
public class Diagnostics
	{
	/**
	 * Diagnostics stay enabled for ten minutes after the latest command.
	 */
	private static final long SESSION = 10 * 60 * 1000L;
	private static final int LOG_TAIL = 16 * 1024;
	/** At most this many items wait; the oldest go first. */
	private static final int MAX_QUEUE = 100;

	private final BxManager _manager;
	private final List<JSONObject> _queue = new ArrayList<JSONObject>();
	/**
	 * Time of the latest category command in ms; it is 0 before any command, so until then only
	 * queued items enable diagnostics.
	 */
	private Long _lastCommand = 0L;

	public Diagnostics(BxManager manager)
		{
		_manager = manager;
		}

	public Boolean isEnabled()
		{
		// E.g. with a command at t and nothing queued, this stays true until t + 600000 ms.
		return(hasQueued() || Clock.currentTime() < _lastCommand + SESSION);
		}

	public Boolean hasQueued()
		{
		synchronized (_queue)
			{
			return(!_queue.isEmpty());
			}
		}

	/**
	 * What waits for the upload; the traces Log2 reported are moved in first, or dropped while
	 * stopexceptions holds the app's version (an unset value never matches). Lock it to use it.
	 */
	public List<JSONObject> getQueue()
		{
		// equals with a null stored value gives false, so traces are queued unless the stored
		// value equals this app version.
		Boolean stopped = AppInfo.getVersion().equals(_manager.getPersists().getString(PersistentStore.EXCEPTION_DIAGNOSTICS_DISABLED, null));
		// Traces are taken even while stopped, and then they are simply not queued.
		for (String trace : Log2.takeReports())
			if (!stopped)
				queue("exc", 0L, null, trace);
		return(_queue);
		}

	/** 100: the settings. */
	public void postCategory100(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		queue(100, envelope, args, _manager.getSettings().getAll());
		}

	/** 101: the persisted values as stored (those kept encrypted stay so). */
	public void postCategory101(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject values = new JSONObject();
		try
			{
			// Every value is stored in string form, e.g. a boolean becomes "true", so the server
			// sees a single type.
			for (Map.Entry<String, ?> entry : BxManager.getContext().getSharedPreferences("RalleRix", Context.MODE_PRIVATE).getAll().entrySet())
				values.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		queue(101, envelope, args, values);
		}

	/** 102: the Wi-Fi state. */
	public void postCategory102(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject wifi = new JSONObject();
		try
			{
			ScanResultStore store = _manager.getWifi();
			wifi.put("enabled", store.isEnabled());
			wifi.put("connected", store.isConnected());
			wifi.put("connecting", store.isConnecting());
			wifi.put("scanning", store.isScanning());
			wifi.put("sleeping", store.isSleeping());
			wifi.put("stable", store.isStable());
			wifi.put("ssid", store.getSsid());
			wifi.put("bssid", store.getBssid());
			wifi.put("dbm", store.getSignalStrength());
			}
		catch (JSONException ex)
			{
			// A put that throws keeps the fields added before it, and that partial object is still
			// queued.
			Log2.error(ex);
			}
		queue(102, envelope, args, wifi);
		}

	/** 103: the current scan results. */
	public void postCategory103(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONArray scans = new JSONArray();
		try
			{
			for (ScanResultStore.WifiScan scan : _manager.getWifi().getScanResults())
				{
				JSONObject item = new JSONObject();
				item.put("sid", scan.ssid);
				item.put("bid", scan.bssid);
				item.put("dbm", scan.level);
				item.put("sec", scan.security);
				item.put("chn", scan.channel);
				scans.put(item);
				}
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		queue(103, envelope, args, scans);
		}

	/** 104: the row count of each table of the database. */
	public void postCategory104(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject counts = new JSONObject();
		try
			{
			SQLiteDatabase db = _manager.getDatabase().getDb();
			// The bound pattern leaves out SQLite's own tables, such as the sqlite_sequence that
			// AUTOINCREMENT creates.
			Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?", new String[] { "table", "sqlite_%" });
			try
				{
				while (tables.moveToNext())
					counts.put(tables.getString(0), DatabaseUtils.queryNumEntries(db, tables.getString(0)));
				}
			finally
				{
				tables.close();
				}
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		queue(104, envelope, args, counts);
		}

	/** 105: the running tasks. */
	public void postCategory105(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		queue(105, envelope, args, TaskTracker.describe());
		}

	/** 106: the tail of the log. */
	public void postCategory106(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		queue(106, envelope, args, Log2.getTail(LOG_TAIL));
		}

	/** 107: the location. */
	public void postCategory107(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject location = new JSONObject();
		try
			{
			location.put("lat", _manager.getLocation().getLatitude());
			location.put("lng", _manager.getLocation().getLongitude());
			location.put("acc", _manager.getLocation().getAccuracy());
			location.put("region", _manager.getLocation().getRegion());
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		queue(107, envelope, args, location);
		}

	/** 108: the device. */
	public void postCategory108(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject device = new JSONObject();
		try
			{
			device.put("model", Build.MODEL);
			device.put("sdk", Build.VERSION.SDK_INT);
			device.put("app", AppInfo.getPackageName() + " " + AppInfo.getVersion());
			device.put("screenOn", _manager.getDevice().isScreenOn());
			device.put("pluggedIn", _manager.getDevice().isPluggedIn());
			device.put("battery", _manager.getDevice().getBatteryLevel());
			device.put("internet", _manager.getDevice().isInternetAvailable());
			device.put("onWifi", _manager.getDevice().isOnWifi());
			device.put("carrier", _manager.getMobile().getCarrier());
			device.put("networkType", _manager.getMobile().getNetworkType());
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		queue(108, envelope, args, device);
		}

	/** 109: the approval state. */
	public void postCategory109(ActionStore.Envelope envelope, String cmd, JSONObject args)
		{
		JSONObject approval = new JSONObject();
		try
			{
			approval.put("connectedState", String.valueOf(_manager.getApproval().getConnectedState()));
			ApprovalStates.ApprovalState state = _manager.getApproval().getState();
			// Without an approval state, status and serverId are left out of the item.
			if (state != null)
				{
				approval.put("status", state.status);
				approval.put("serverId", state.serverId);
				}
			approval.put("suspended", _manager.getControl().isSuspended());
			approval.put("suspendReason", _manager.getControl().getSuspendReason());
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		queue(109, envelope, args, approval);
		}

	private void queue(Integer category, ActionStore.Envelope envelope, JSONObject args, Object data)
		{
		// Only server commands refresh the session time; trace items go through the other
		// overload.
		_lastCommand = Clock.currentTime();
		queue(category, envelope.objectId, args, data);
		}

	private void queue(Object category, Long objectId, JSONObject args, Object data)
		{
		try
			{
			JSONObject item = new JSONObject();
			item.put("cat", category);
			item.put("oid", objectId);
			// Time is in whole seconds, and items without arguments leave out the "arg" key.
			item.put("zul", Clock.currentTime() / 1000L);
			if (args != null)
				item.put("arg", args);
			item.put("dat", data);
			synchronized (_queue)
				{
				_queue.add(item);
				// Removing from the front drops the oldest item first; e.g. the 101st item pushes
				// out the first one queued.
				while (_queue.size() > MAX_QUEUE)
					_queue.remove(0);
				}
			}
		catch (JSONException ex)
			{
			// A failing put drops the whole item and leaves the queue unchanged.
			Log2.error(ex);
			}
		}
	}
