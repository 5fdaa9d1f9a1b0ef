/*
 * Turns each Hooks.Feature into one JSON POST built by ServerRequest and routes the outcome. The
 * common reply fields go to Clock, PersistentStore, Settings and Actions before the feature's
 * onReceive sees the body, and any failure goes to onFailure. send() works synchronously on the
 * caller's thread, while post() queues a request for processQueue(), run by at most one draining
 * thread that post() starts. Batch uploads take their items out of the source lists first and put
 * them back when the request fails, so a failed round loses nothing.
 */
package com.rallerix.library;

import android.os.Build;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The library's server: sends Hooks.Feature requests and takes what every reply carries.
 *
 * Wire protocol. One HTTP POST per request to the URL persisted as "URL" (the host sets it; the
 * default is the host's string resource bx_server_url), Content-Type application/json (UTF-8),
 * User-Agent getUserAgent(). The body is one JSON object:
 *   typ  the request's type id          nam  its type name
 *   tok  the host's app token ("AppToken")
 *   pkg  the host's package name        ver  the host's version name
 *   gid  the GCM registration id ("GCMDeviceId"), "" when none
 *   pri, sec, ter, qua  the feature's four strings ("" when unused)
 *   lat, lng, acc       the feature's position (0 when none; acc in m)
 *   tim  {"zul": device time in s (server-corrected), "zon": time-zone offset in s}
 *   and what the feature's putPayload adds (nothing is sent when it returns false).
 * The reply is HTTP 200 with a JSON object (an empty body counts as {}); any other status or no
 * answer is a failure and goes to onFailure (the body, or the error). Before onReceive gets the
 * whole body, the Server takes these fields, which any reply may carry:
 *   zul   the server's time in s -> Clock.setServerTime(zul * 1000)
 *   key, iv  the key and IV (strings) for values sent encrypted (xold/xnew/xpwd of types 6 and 7,
 *         the "action" of GCM messages; BxCrypto: AES/CBC/PKCS5Padding, the AES key is the
 *         SHA-256 of key, the IV the first 16 bytes of the SHA-256 of iv, Base64 without line
 *         breaks) -> persisted XServerKey (encrypted), ServerKeyIv
 *   set   {"<setting number>": value, ...} -> Settings.update (the Settings request, type 36)
 *   acts  [{"act": name, "oid": id, ...args}, ...] pending actions -> Actions.receive; an
 *         optional arg "zul" (server time in s) delays an action until then
 * Types sent beyond the request classes, with their own fields:
 *   1  "Contact"      contact(): nothing more
 *   4  "Actions"      requestSync/requestCheck: "why": "sync" | "check"; the reply's "acts"
 *   12 "Frequents"    "fre": [{"sid", "sta", "cnt", "lat", "lng", "acc",
 *                      "days": [{"day", "cnt"}]}]
 *   13 "Feedbacks"    "fbs": [{"oid", "act", "res": handled, "zul"}] the outcome of actions
 *   15 "Diagnostics"  "dia": [{"cat": 100..109 or "exc", "oid", "zul", "dat": snapshot}]
 *   17 "Assets"       "lst": time in s of the last assets reply, 0 for all; reply
 *                      "ast": [{"nam", "url"}] (e.g. "speedtest", "speedtest2")
 *   18 "DataUsage"    "use": [{"net": "wifi" | "mobile", "sta", "end" (s), "brx", "btx" (bytes)}]
 *   20 "Analytics"    "ana": [{"nam": connected state, "cnt": times entered, "dur": s spent}]
 *   21 "DataSpans"    "spa": as "use", one item per span of time on one network type
 * For 13, 15, 18, 20 and 21 a 200 reply confirms the upload (the items are dropped); on a
 * failure they are kept and sent again later. 12 sends the whole table each time.
 * Replies of the request classes: 14 "Preapproval": "pre": [{"oid": server id, "sid", "bid",
 * "lat", "lng", "sta": status (1 = approved)}], 200 at most per reply; the request's "seg.cur"
 * is how many this round already received (Preapproval asks again while a reply holds 200), its
 * "cur" the known networks seen lately ({"oid", "zul": when the device received it, ms}), "ran"
 * the radius in m around lat/lng; Profiles stores them. 38 "SmsCode": "mid" (1000 = code
 * issued) and "sms". 2/3 (TestResult), 9 (Scans), 16 (Speeds): a 200 reply confirms the upload
 * (sent rows are deleted or marked sent). The others read nothing more.
 */
public class Server
	{
	/**
	 * Milliseconds, used for HttpURLConnection's connect and per-read timeouts.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final BxManager _manager;
	/**
	 * A thread-safe queue, so post() can add while a draining thread polls.
	 */
	private final ConcurrentLinkedQueue<Hooks.Feature> _queue = new ConcurrentLinkedQueue<Hooks.Feature>();
	/**
	 * True while a draining thread runs; it is guarded by this so post starts at most one.
	 */
	private Boolean _draining = false;
	/**
	 * True after any HTTP answer, whatever its status; false after a request that got none.
	 */
	private Boolean _reachable = false;
	private Long _lastResponseTime = 0L;
	/**
	 * Cached copies of the persisted key and IV. Null means not read yet, so the getters load them
	 * on first use.
	 */
	private String _cryptoKey = null;
	private String _cryptoIv = null;

	public Server(BxManager manager)
		{
		_manager = manager;
		}

	/**
	 * Sends one request and waits for the reply. The reply goes to the feature's onReceive, a
	 * failure to its onFailure. Returns the reply's body, or null when the request failed or had
	 * nothing to send.
	 */
	public String send(Hooks.Feature feature)
		{
		String name = feature.getTypeName();
		JSONObject body;
		try
			{
			// Building can throw, for example from a feature's putPayload; that counts as a
			// failure without contacting the server.
			body = new ServerRequest(_manager, feature).build();
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			feature.onFailure(_manager, ex.toString());
			return(null);
			}
		// A null body means the feature had nothing to send, so neither onFailure nor onReceive is
		// called.
		if (body == null)
			{
			Log2.debug("SERVER " + name + ": nothing to send");
			return(null);
			}

		String url = getUrl();
		// An empty URL, whether persisted or the resource default, is reported as a failure.
		if (url.length() == 0)
			{
			Log2.debug("SERVER " + name + ": no server URL");
			feature.onFailure(_manager, "No server URL");
			return(null);
			}

		int status;
		String content;
		try
			{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try
				{
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setRequestProperty("User-Agent", getUserAgent());
				byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
				// The length is known up front, so the body streams without buffering in the
				// connection and is sent with a Content-Length.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
				status = connection.getResponseCode();
				// Below 400 the normal stream is read, from 400 up the error stream, so onFailure
				// gets the server's error text.
				content = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
				}
			finally
				{
				// Runs also when writing or reading throws, releasing the connection in every
				// case.
				connection.disconnect();
				}
			}
		catch (Throwable ex)
			{
			Log2.debug("SERVER " + name + " failed: " + ex.toString());
			// Only a missing answer marks the server unreachable; the exception text is what
			// onFailure receives.
			_reachable = false;
			feature.onFailure(_manager, ex.toString());
			return(null);
			}

		// Any HTTP answer, even an error status, shows that the server is reachable.
		_reachable = true;
		if (status != HttpURLConnection.HTTP_OK)
			{
			Log2.debug("SERVER " + name + " answered " + status);
			feature.onFailure(_manager, content);
			return(null);
			}

		// Only a 200 sets this, and contact() without force skips itself once it is non-zero.
		_lastResponseTime = Clock.currentTime();
		Log2.debug("SERVER " + name + " answered (" + content.length() + " bytes)");
		// The common fields are applied first, so onReceive already sees the corrected Clock and
		// the new key. An error in them is only logged and does not stop onReceive.
		takeCommonFields(content);
		feature.onReceive(_manager, content);
		return(content);
		}

	/** Sends what is queued, in order. */
	public void processQueue()
		{
		Hooks.Feature feature;
		// Polls until the queue is empty, so requests added while draining are sent in the same
		// run. Each send's failure goes to its own feature and does not stop the loop.
		while ((feature = _queue.poll()) != null)
			send(feature);
		}

	/** Contacts the server (a Contact request, on a thread of its own); without force only when no reply came yet. */
	public void contact(Boolean force)
		{
		// With force false, the first 200 reply ever received stops all further unforced contacts.
		if (force || _lastResponseTime == 0L)
			post(new Message(1L, "Contact", null, null, null), true);
		}

	/** Asks the server for pending actions (another app of the library told of some): now, or with the next processQueue. */
	public void requestSync(Boolean now)
		{
		requestActions("sync", now);
		}

	/** Asks the server for pending actions (a GCM message without an action came): now, or with the next processQueue. */
	public void requestCheck(Boolean now)
		{
		requestActions("check", now);
		}

	/** Uploads the stored Wi-Fi and cell scans, 20 of each per request, while the server answers. */
	public void postScans()
		{
		ArrayList<WifiScanTable.WifiRecord> wifiScans = _manager.getWifiScanTable().getAll();
		ArrayList<CellScanTable.CellRecord> cellScans = _manager.getCellScanTable().getAll();
		ScansRequest request = new ScansRequest(wifiScans, cellScans);
		// The same lists are checked here and handed to the request, so the loop moves on only as
		// the request removes confirmed rows from them. It stops when both are empty or a send
		// fails.
		while ((wifiScans.size() > 0 || cellScans.size() > 0) && send(request) != null)
			Log2.debug("SERVER Scans left: " + wifiScans.size() + " Wi-Fi, " + cellScans.size() + " cell");
		}

	/** Uploads the frequently used networks (FrequentsTable). */
	public void postFrequents()
		{
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		try
			{
			for (FrequentsTable.FrequentEntry entry : _manager.getFrequentsTable().getEntries())
				{
				JSONObject item = new JSONObject();
				// The stored SSID passes through the database's decode before it is sent.
				item.put("sid", _manager.getDatabase().decode(entry.ssid));
				item.put("sta", entry.state);
				item.put("cnt", entry.history.count);
				item.put("lat", entry.latitude);
				item.put("lng", entry.longitude);
				item.put("acc", entry.accuracy);
				JSONArray days = new JSONArray();
				for (FrequentsTable.DayCount day : entry.history.days)
					{
					JSONObject dayItem = new JSONObject();
					dayItem.put("day", day.day);
					dayItem.put("cnt", day.count);
					days.put(dayItem);
					}
				item.put("days", days);
				items.add(item);
				}
			}
		catch (JSONException ex)
			{
			// A JSON error drops the whole upload for this round, so no entry is sent partially.
			Log2.error(ex);
			return;
			}
		if (items.size() > 0)
			send(new Message(12L, "Frequents", "fre", items, null));
		}

	/** Reports the outcome of the actions run since the last report. */
	public void postFeedbacks()
		{
		postQueued(13L, "Feedbacks", "fbs", _manager.getActions().getFeedbacks());
		}

	/** Uploads the queued diagnostics snapshots and exception traces. */
	public void postDiagnostics()
		{
		postQueued(15L, "Diagnostics", "dia", _manager.getDiagnostics().getQueue());
		}

	/** Uploads the recorded speeds. */
	public void uploadRecords()
		{
		send(new SpeedsRequest());
		}

	/** Did the last request get an answer from the server. */
	public Boolean isReachable()
		{
		return(_reachable);
		}

	/** When the last reply came (Clock.currentTime()), 0 when none came yet. */
	public Long getLastResponseTime()
		{
		return(_lastResponseTime);
		}

	public String getUserAgent()
		{
		return(AppInfo.getPackageName() + "/" + AppInfo.getVersion() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
		}

	/**
	 * A plain GET: the body, or "" on failure. A user name adds basic authentication; accept and
	 * cookie, when not empty, are sent as those headers.
	 */
	public String httpGet(String url, String userAgent, Integer connectTimeout, Integer readTimeout, Boolean followRedirects,
		String username, String password, String accept, String cookie, Boolean useCaches)
		{
		try
			{
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try
				{
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				connection.setInstanceFollowRedirects(followRedirects);
				connection.setUseCaches(useCaches);
				connection.setRequestProperty("User-Agent", userAgent);
				// username, accept and cookie must be non-null; an empty value leaves that header
				// out.
				if (username.length() > 0)
					connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
				if (accept.length() > 0)
					connection.setRequestProperty("Accept", accept);
				if (cookie.length() > 0)
					connection.setRequestProperty("Cookie", cookie);
				// Any status of 400 or more returns an empty string, the same as a network
				// failure, so callers cannot tell them apart.
				if (connection.getResponseCode() >= 400)
					return("");
				return(read(connection.getInputStream()));
				}
			finally
				{
				connection.disconnect();
				}
			}
		catch (Throwable ex)
			{
			Log2.debug("HTTP GET " + url + " failed: " + ex.toString());
			return("");
			}
		}

	/** A reply's body as JSON; an empty body is an empty object. */
	public JSONObject parseResponse(String content) throws JSONException
		{
		// Whitespace-only counts as empty; anything else that is not a JSON object throws
		// JSONException to the caller.
		if (content.trim().length() == 0)
			return(new JSONObject());
		return(new JSONObject(content));
		}

	/** The key the server sent for encrypted values, "" before it sent one. */
	public synchronized String getCryptoKey()
		{
		if (_cryptoKey == null)
			{
			// A null from the store is cached as an empty key.
			String key = _manager.getPersists().getDecryptedString(PersistentStore.X_SERVER_KEY, "", true);
			_cryptoKey = (key != null ? key : "");
			}
		return(_cryptoKey);
		}

	/** The IV the server sent with its key, "" before it sent one. */
	public synchronized String getCryptoIv()
		{
		if (_cryptoIv == null)
			_cryptoIv = _manager.getPersists().getString(PersistentStore.SERVER_KEY_IV, "");
		return(_cryptoIv);
		}

	/** A GCM message was handled: the outcome of its action goes to the server at once. */
	public void onMessageHandled()
		{
		postFeedbacks();
		}

	private void requestActions(String why, Boolean now)
		{
		JSONObject fields = new JSONObject();
		try
			{
			fields.put("why", why);
			}
		catch (JSONException ex)
			{
			Log2.error(ex);
			return;
			}
		post(new Message(4L, "Actions", null, null, fields), now);
		}

	/** Queues a request; with now it is sent at once on a thread of its own. */
	private void post(Hooks.Feature feature, Boolean now)
		{
		// The feature is queued even when now is false; it then waits for the next processQueue
		// call.
		_queue.add(feature);
		if (!now)
			return;
		synchronized (this)
			{
			// A drainer that is already running will poll this feature too, since it loops until
			// the queue is empty.
			if (_draining)
				return;
			_draining = true;
			}
		new Thread(new Runnable()
			{
			@Override
			public void run()
				{
				Log2.startThread("Server");
				TaskTracker.start(this, "ServerQueue");
				try
					{
					processQueue();
					}
				catch (Throwable ex)
					{
					Log2.error(ex);
					}
				finally
					{
					// Reset in finally so an error cannot leave _draining set and stop every later
					// post from starting a thread.
					synchronized (Server.this)
						{
						_draining = false;
						}
					TaskTracker.end(this);
					Log2.endThread();
					}
				}
			}).start();
		}

	/** Sends the items of a queue; they go back to the queue when the request fails. */
	private void postQueued(Long typeId, String typeName, String key, List<JSONObject> queue)
		{
		ArrayList<JSONObject> items;
		// The copy and the clear happen under the list's own lock, so an item added by another
		// holder of that lock lands either in this batch or after it, never in between.
		synchronized (queue)
			{
			items = new ArrayList<JSONObject>(queue);
			// Cleared before sending, so items added during the request are kept apart from this
			// batch.
			queue.clear();
			}
		if (items.isEmpty())
			return;
		// send returns null on any failure, including a non-200 answer.
		if (send(new Message(typeId, typeName, key, items, null)) == null)
			{
			synchronized (queue)
				{
				// Failed items go back in front, keeping their order ahead of newer ones: a batch
				// A,B with C added meanwhile gives A,B,C.
				queue.addAll(0, items);
				}
			}
		}

	/** Takes the time, the crypto key, the settings and the pending actions a reply carries. */
	private void takeCommonFields(String content)
		{
		try
			{
			JSONObject reply = parseResponse(content);
			// zul is in seconds; Clock expects milliseconds.
			if (reply.has("zul"))
				Clock.setServerTime(reply.getLong("zul") * 1000L);
			// Key and IV are taken only as a pair; one without the other is ignored.
			if (reply.has("key") && reply.has("iv"))
				{
				synchronized (this)
					{
					_cryptoKey = reply.getString("key");
					_cryptoIv = reply.getString("iv");
					// The key is persisted encrypted and the IV in plain form. The cache fields
					// are set under the same lock the getters use.
					_manager.getPersists().putEncryptedString(PersistentStore.X_SERVER_KEY, _cryptoKey, true);
					_manager.getPersists().putString(PersistentStore.SERVER_KEY_IV, _cryptoIv);
					_manager.getPersists().beginBatch();
					}
				}
			// Each step runs only if the earlier ones did not throw, so a bad zul or key skips
			// settings and actions for this reply.
			if (reply.has("set"))
				_manager.getSettings().update(reply.getJSONObject("set"));
			if (reply.has("acts"))
				_manager.getActions().receive(reply.getJSONArray("acts"));
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		}

	private String getUrl()
		{
		return(_manager.getPersists().getString(PersistentStore.URL, _manager.getResources().getString("bx_server_url", "")));
		}

	private static String read(InputStream in) throws IOException
		{
		// getErrorStream may give null when there is no body; that reads as an empty string.
		if (in == null)
			return("");
		try
			{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Stops at the end of the stream (-1); the buffer is never empty, so a read here never
			// returns 0.
			while ((count = in.read(buffer)) > 0)
				bytes.write(buffer, 0, count);
			// Decoded once at the end, so multi-byte characters split across reads stay whole.
			return(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			}
		finally
			{
			in.close();
			}
		}

	/**
	 * A request of the library's own types (see the protocol above): items sent as an array under
	 * key, and/or fields added as they are. The reply needs nothing beyond what every reply carries.
	 */
	static class Message implements Hooks.Feature
		{
		private final Long _typeId;
		private final String _typeName;
		private final String _key;
		private final List<JSONObject> _items;
		private final JSONObject _fields;

		Message(Long typeId, String typeName, String key, List<JSONObject> items, JSONObject fields)
			{
			_typeId = typeId;
			_typeName = typeName;
			_key = key;
			_items = items;
			_fields = fields;
			}

		@Override
		public Long getTypeId()
			{
			return(_typeId);
			}

		@Override
		public String getTypeName()
			{
			return(_typeName);
			}

		@Override
		public String getPrimary()
			{
			return("");
			}

		@Override
		public String getSecondary()
			{
			return("");
			}

		@Override
		public String getTertiary()
			{
			return("");
			}

		@Override
		public String getQuaternary()
			{
			return("");
			}

		@Override
		public Double getLatitude()
			{
			return(0.0);
			}

		@Override
		public Double getLongitude()
			{
			return(0.0);
			}

		@Override
		public Long getAccuracy()
			{
			return(0L);
			}

		@Override
		public Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException
			{
			// Items go under _key as an array; a null key means no item list at all.
			if (_key != null)
				payload.put(_key, new JSONArray(_items));
			if (_fields != null)
				{
				JSONArray names = _fields.names();
				// Fields are copied one by one to the payload's top level rather than nested.
				for (int i = 0; names != null && i < names.length(); i++)
					payload.put(names.getString(i), _fields.get(names.getString(i)));
				}
			// Always true, so a Message always produces a body, even with no items.
			return(true);
			}

		@Override
		public void onReceive(BxManager bxMgr, String content)
			{
			Log2.debug("SERVER " + _typeName + " done" + (_items != null ? " (" + _items.size() + " items)" : ""));
			}

		@Override
		public void onFailure(BxManager bxMgr, String content)
			{
			Log2.debug("SERVER " + _typeName + " not done: " + content);
			}
		}
	}
