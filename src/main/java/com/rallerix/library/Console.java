/*
 * Any component can call write; the text reaches the host only when it delivers queued events, as
 * BxLibrary.checkCallbacks does.
 */
package com.rallerix.library;

import android.content.Intent;

/**
 * The user-visible status line: each line written is logged and sent to the host through
 * EventBus (event "write", extra "text"), which keeps the last one until it is delivered.
 */
public class Console
	{
	public static void write(String text)
		{
		Log2.info("Console: " + text);
		Intent event = EventBus.event("write");
		event.putExtra("text", text);
		EventBus.queue("write", event);
		}
	}
