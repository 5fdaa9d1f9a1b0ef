/*
 * Fetches name-to-URL pairs from the server and stores them in WebMediaTable. The request carries
 * the time of the last good reply in seconds, so the server can send only what changed since then.
 * That time is taken before the send, so anything that changes during the round trip is asked for
 * again next time.
 */
package com.rallerix.library;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the web media items it hands out by name (WebMediaTable), e.g. the speed-test
 * downloads "speedtest" and "speedtest2" (an Assets request, type 17; see Server).
 */
public class Assets
	{
	private static final String REPLY_TICKS = "AssetsReplyTicks";

	private final BxManager _manager;

	public Assets(BxManager manager)
		{
		_manager = manager;
		}

	/** Asks for the items changed since the last reply, or for all of them. */
	public void request(Boolean all)
		{
		try
			{
			JSONObject fields = new JSONObject();
			// 0 asks for everything. Before the first stored reply the default 0 also gives a full
			// request.
			fields.put("lst", all ? 0L : _manager.getPersists().getLong(REPLY_TICKS, 0L) / 1000L);
			Long asked = Clock.currentTime();
			String reply = _manager.getServer().send(new Server.Message(17L, "Assets", null, null, fields));
			if (reply == null)
				return;
			JSONArray items = _manager.getServer().parseResponse(reply).optJSONArray("ast");
			for (int i = 0; items != null && i < items.length(); i++)
				{
				JSONObject item = items.getJSONObject(i);
				_manager.getWebMediaTable().save(item.getString("nam"), item.getString("url"));
				}
			// Written only after every item was saved; an exception in the loop keeps the old
			// time, so the next request covers those items again.
			_manager.getPersists().putLong(REPLY_TICKS, asked);
			_manager.getPersists().beginBatch();
			Log2.debug("Assets received: " + (items != null ? items.length() : 0));
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
		}
	}
