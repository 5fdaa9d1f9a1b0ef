/*
 * Resolves numbered settings by layering stored values over a fixed table of defaults. The stored
 * values are one JSONObject that is loaded lazily from the persistent store on first access and
 * rewritten in full on every put. Both update (the server's reply) and setBoolean (actions) go
 * through put. Every read goes through value, which prefers a stored value, falls back to the
 * default, and throws for a number found in neither. The typed getters convert loosely, because a
 * stored value may be a number, a boolean or text.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The library's numbered settings. Each number the library reads has a default in the table
 * below; values the server sends (in reply to the Settings request, type 36) and values set by
 * actions override the defaults and are persisted (JSON under "ServerSettings").
 * Durations are in ms.
 */
public class Settings
	{
	/**
	 * The persistent-store key under which the whole stored object is kept as one JSON string.
	 */
	private static final String SERVER_SETTINGS = "ServerSettings";

	/**
	 * Filled once by the static block and only read afterwards; a number that is absent here and
	 * has no stored value makes every getter throw IllegalArgumentException.
	 */
	private static final Map<Integer, Object> DEFAULTS = new HashMap<Integer, Object>();
	static
		{
		DEFAULTS.put(3, 3600000L);		// suspension when the battery is low
		DEFAULTS.put(4, 15);			// battery level (%) below which the library suspends
		DEFAULTS.put(17, 180000L);		// work interval while idle with the data plan enabled
		DEFAULTS.put(35, 3600000L);		// final transactions upload interval
		DEFAULTS.put(38, 21600000L);	// frequents upload interval while connected
		DEFAULTS.put(39, 86400000L);	// frequents upload interval otherwise
		DEFAULTS.put(40, 21600000L);	// analytics upload interval while connected
		DEFAULTS.put(41, 86400000L);	// analytics upload interval otherwise
		DEFAULTS.put(42, 21600000L);	// captives upload interval while connected
		DEFAULTS.put(43, 86400000L);	// captives upload interval otherwise
		DEFAULTS.put(49, 32);			// preapproval requests at or below 32 ask for a location and region
		DEFAULTS.put(53, 21600000L);	// scans upload interval while connected
		DEFAULTS.put(54, 86400000L);	// scans upload interval otherwise
		DEFAULTS.put(55, 21600000L);	// data usage upload interval while connected
		DEFAULTS.put(56, 86400000L);	// data usage upload interval otherwise
		DEFAULTS.put(75, 86400000L);	// preapproval request interval
		DEFAULTS.put(80, true);			// connections managed (resume: true, monitor: false)
		DEFAULTS.put(96, true);			// data usage and spans uploads
		DEFAULTS.put(97, true);			// frequents uploads
		DEFAULTS.put(98, true);			// scans uploads
		DEFAULTS.put(99, true);			// captives uploads
		DEFAULTS.put(100, true);		// speeds uploads
		DEFAULTS.put(101, true);		// analytics uploads
		DEFAULTS.put(102, true);		// final transactions uploads
		DEFAULTS.put(110, 604800000L);	// age after which preapproval cache entries are removed
		DEFAULTS.put(115, 86400000L);	// full flush when plugged in, at most once per interval
		DEFAULTS.put(116, true);		// permissions notification
		DEFAULTS.put(126, 3600000L);	// quality test interval after a pass
		DEFAULTS.put(127, "");			// primary speed test URL ("" = the server's asset)
		DEFAULTS.put(128, "");			// secondary speed test URL
		DEFAULTS.put(129, "");			// ping host ("" = built-in host)
		DEFAULTS.put(135, 4);			// pings per quality test
		DEFAULTS.put(136, 4);			// pings per test with the flag
		DEFAULTS.put(137, 600000L);		// quality test interval after a failure on Wi-Fi
		DEFAULTS.put(138, 1800000L);	// quality test interval after a failure on mobile
		DEFAULTS.put(146, true);		// acceleration (resume: true, monitor: false)
		DEFAULTS.put(149, true);		// frequents: system notification (true) or event 18037 (false)
		DEFAULTS.put(150, 86400000L);	// frequents lifetime
		DEFAULTS.put(151, 5L);			// frequents heavy use day count
		DEFAULTS.put(152, 2L);			// frequents light use day count
		DEFAULTS.put(153, 7200000L);	// frequents heavy use per day
		DEFAULTS.put(154, 1800000L);	// frequents light use per day
		}

	private final BxManager _manager;
	/**
	 * Null until values() first loads it; after that it is never null again.
	 */
	private JSONObject _values = null;

	public Settings(BxManager manager)
		{
		_manager = manager;
		}

	public String getString(Integer id)
		{
		// String.valueOf turns a stored value of any JSON type into text, so a numeric setting
		// reads as its digits.
		return(String.valueOf(value(id)));
		}

	public Long getLong(Integer id)
		{
		Object value = value(id);
		if (value instanceof Number)
			return(((Number)value).longValue());
		// Text is trimmed and then parsed, so " 180000 " reads as 180000, while text that is not a
		// whole number throws NumberFormatException.
		return(Long.parseLong(value.toString().trim()));
		}

	public Integer getInt(Integer id)
		{
		// Narrows from long without a check: a value above Integer.MAX_VALUE wraps instead of
		// failing.
		return(getLong(id).intValue());
		}

	public Boolean getBoolean(Integer id)
		{
		Object value = value(id);
		if (value instanceof Boolean)
			return((Boolean)value);
		if (value instanceof Number)
			return(((Number)value).longValue() != 0);
		// Parsing ignores case, but only the text "true" gives true: "yes" or "1" reads as false.
		return(Boolean.parseBoolean(value.toString().trim()));
		}

	/** Is the upload, job or feature that the setting switches enabled. */
	public Boolean isEnabled(Integer id)
		{
		return(getBoolean(id));
		}

	/** True once the server's settings were received. */
	public Boolean isValid()
		{
		// Only update sets this flag; a value stored by setBoolean never makes the settings valid
		// on its own.
		return(_manager.getPersists().getBoolean(PersistentStore.SETTINGS_INITIALIZED, false));
		}

	/** Asks the server for its settings (the reply is handed to update). */
	public void refresh()
		{
		_manager.getServer().send(new SettingsRequest(BxLibrary.isInitialized(BxManager.getContext())));
		}

	/** Sets one switch, as an action does; kept like a server value. */
	public void setBoolean(Integer id, Boolean value)
		{
		put(id, value);
		Log2.debug("Setting " + id + " set to " + value);
		}

	/**
	 * Takes the settings the server sent: an object whose keys are the setting numbers. They
	 * override the defaults and are persisted; afterwards the settings are valid.
	 */
	public void update(JSONObject values) throws JSONException
		{
		Iterator<String> keys = values.keys();
		while (keys.hasNext())
			{
			String key = keys.next();
			// Each key must be a decimal setting number, or Integer.valueOf throws. Because every
			// put persists at once, the keys stored before a bad key stay stored, while the valid
			// flag is left unset.
			put(Integer.valueOf(key), values.get(key));
			}
		// The flag is written only after every value is in, so isValid never reports true for a
		// reply that was partly taken.
		_manager.getPersists().putBoolean(PersistentStore.SETTINGS_INITIALIZED, true);
		_manager.getPersists().beginBatch();
		Log2.debug("Settings from server: " + values.length());
		}

	/** Every setting with its current value: the defaults overridden by the stored values. */
	public synchronized JSONObject getAll()
		{
		JSONObject all = new JSONObject();
		try
			{
			for (Map.Entry<Integer, Object> entry : DEFAULTS.entrySet())
				all.put(entry.getKey().toString(), entry.getValue());
			JSONObject values = values();
			Iterator<String> keys = values.keys();
			while (keys.hasNext())
				{
				String key = keys.next();
				all.put(key, values.get(key));
				}
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			}
		return(all);
		}

	/**
	 * Synchronized together with put and getAll, so a read never races the lazy load or a write.
	 */
	private synchronized Object value(Integer id)
		{
		JSONObject values = values();
		String key = id.toString();
		// A stored key wins even when its value equals or contradicts the default; a removed
		// default is still served from the stored value.
		if (values.has(key))
			return(values.opt(key));
		if (!DEFAULTS.containsKey(id))
			throw new IllegalArgumentException("No setting " + id);
		return(DEFAULTS.get(id));
		}

	private synchronized void put(Integer id, Object value)
		{
		try
			{
			// values() loads the stored object before this put, which guarantees _values is
			// non-null in the write below. A value JSONObject rejects, such as a non-finite
			// double, surfaces as IllegalArgumentException.
			values().put(id.toString(), value);
			}
		catch (JSONException ex)
			{
			throw new IllegalArgumentException("Setting " + id, ex);
			}
		// The whole object is rewritten on each put, so n keys in one update mean n full writes.
		_manager.getPersists().putString(SERVER_SETTINGS, _values.toString());
		_manager.getPersists().beginBatch();
		}

	/**
	 * Not synchronized itself; its callers are the synchronized methods, which keeps the lazy load
	 * from running twice.
	 */
	private JSONObject values()
		{
		if (_values == null)
			{
			String stored = _manager.getPersists().getString(SERVER_SETTINGS, "");
			try
				{
				_values = (stored.length() > 0 ? new JSONObject(stored) : new JSONObject());
				}
			catch (JSONException ex)
				{
				// Stored text that fails to parse is logged and replaced by an empty object, so
				// every default applies until the next put overwrites the stored text.
				Log2.error(ex, false);
				_values = new JSONObject();
				}
			}
		return(_values);
		}
	}
