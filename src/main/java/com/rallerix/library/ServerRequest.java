/*
 * Builds the JSON body of one server request. The fixed fields come from the feature, the
 * persisted app token, the package info and the registration id, and the time is then appended by
 * a PayloadWriter. The feature's putPayload runs last and can add its own fields or veto the
 * request. When it returns false, build returns null instead of a body.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body of one request to the server: the fields every request carries (see Server),
 * the time (through a PayloadWriter) and what the feature adds.
 */
public class ServerRequest
	{
	/** Adds the device's time to a request body (TimeJsonAppender). */
	public interface PayloadWriter
		{
		void addTimeInfo(BxManager app, JSONObject payload) throws JSONException;
		}

	private final BxManager _manager;
	private final Hooks.Feature _feature;
	/**
	 * Always a TimeJsonAppender, and each ServerRequest creates its own.
	 */
	private final PayloadWriter _timeWriter = new TimeJsonAppender();

	public ServerRequest(BxManager manager, Hooks.Feature feature)
		{
		_manager = manager;
		_feature = feature;
		}

	/** The body to send, or null when the feature has nothing to send (putPayload false). */
	public JSONObject build() throws JSONException
		{
		JSONObject body = new JSONObject();
		body.put("typ", _feature.getTypeId());
		body.put("nam", _feature.getTypeName());
		// When no token has been persisted the default is used, so the "tok" key is always present
		// in the body.
		body.put("tok", _manager.getPersists().getString(PersistentStore.APP_TOKEN, ""));
		body.put("pkg", AppInfo.getPackageName());
		body.put("ver", AppInfo.getVersion());
		body.put("gid", GCMIntentService.getRegistrationId());
		body.put("pri", _feature.getPrimary());
		body.put("sec", _feature.getSecondary());
		body.put("ter", _feature.getTertiary());
		body.put("qua", _feature.getQuaternary());
		body.put("lat", _feature.getLatitude());
		body.put("lng", _feature.getLongitude());
		body.put("acc", _feature.getAccuracy());
		// The time is written before putPayload runs, so the feature sees the common fields and
		// the time in the body it is handed, and may overwrite them.
		_timeWriter.addTimeInfo(_manager, body);
		if (!_feature.putPayload(_manager, body))
			return(null);
		return(body);
		}
	}
