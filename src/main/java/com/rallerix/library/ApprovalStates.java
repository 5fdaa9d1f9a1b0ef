/*
 * Status codes and the per-network record from the server. BxApproval looks records up by BSSID
 * and acts only on status APPROVED, both when picking a network to join and when recording a
 * connection; any other status, including the default 0, is ignored.
 */
package com.rallerix.library;

/**
 * Approval of networks by the library's server: Profiles keeps the state the server gave each
 * approved network near the device, and BxApproval gives the state of the network it is on.
 */
public class ApprovalStates
	{
	/** The status of a network the server approved for automatic connection. */
	public static final int APPROVED = 1;

	/** What the server said about one network. */
	public static class ApprovalState
		{
		public Integer status = 0;
		/** The server's id of the network (0 when it has none). */
		public Long serverId = 0L;
		/** When the network was last seen (server time in seconds). */
		public Long lastSeen = 0L;
		/** When the server's record of the network last changed. */
		public Long timestamp = 0L;
		}
	}
