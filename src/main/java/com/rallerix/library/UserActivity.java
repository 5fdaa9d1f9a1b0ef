/*
 * Keeps the latest activity type and confidence, and logs only when the type changes.
 */
package com.rallerix.library;

/**
 * The latest activity recognition result (DetectedActivity type and confidence).
 */
public class UserActivity
	{
	private final BxManager _manager;
	/**
	 * Starts at -1, so the first update always logs.
	 */
	private Integer _type = -1;
	private Integer _confidence = 0;

	public UserActivity(BxManager manager)
		{
		_manager = manager;
		}

	public synchronized void update(Integer type, Integer confidence)
		{
		if (!type.equals(_type))
			Log2.debug("Activity " + type + " (" + confidence + "%), was " + _type + " (" + _confidence + "%)");
		_type = type;
		_confidence = confidence;
		}
	}
