/*
 * Declares the contract each server request type implements. The Server reads the type, the four
 * strings and the position, lets putPayload add fields, and then calls exactly one of onReceive or
 * onFailure with the reply.
 */
package com.rallerix.library;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the library's parts hand to the Server.
 */
public interface Hooks
	{
	/**
	 * One kind of request to the library's server (one JSON POST each, see Server): its type, the
	 * four strings and the position every request carries, what it adds to the body, and what it
	 * does with the reply or a failure.
	 */
	interface Feature
		{
		Long getTypeId();

		String getTypeName();

		String getPrimary();

		String getSecondary();

		String getTertiary();

		String getQuaternary();

		Double getLatitude();

		Double getLongitude();

		Long getAccuracy();

		/** Adds the request's own fields to the body; false when there is nothing to send. */
		Boolean putPayload(BxManager bxMgr, JSONObject payload) throws JSONException;

		/** The reply's body (a JSON object, possibly empty). */
		void onReceive(BxManager bxMgr, String content);

		/** The reply's body, or the error, when the request failed. */
		void onFailure(BxManager bxMgr, String content);
		}
	}
