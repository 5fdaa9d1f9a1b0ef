/*
 * Plain record of one action that ActionTable rows are read into and command handlers receive;
 * objectId 0 means no server id.
 */
package com.rallerix.library;

/**
 * The form in which actions are kept (ActionTable) and handed to the command handlers.
 */
public class ActionStore
	{
	/** One action: its name ("act"), its whole JSON and the server's id of it ("oid"). */
	public static class Envelope
		{
		public String action = "";
		public String json = "{}";
		public Long objectId = 0L;
		}
	}
