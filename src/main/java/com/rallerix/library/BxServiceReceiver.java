/*
 * Handles broadcasts whose action ends in START_SERVICE or STOP_SERVICE, once
 * BxReceiver.getManager supplies a manager; other actions, or a null intent or action, are
 * ignored. Starting marks the manager running, starts its control and starts BxService unless it
 * already runs. Stopping marks the manager not running, suspends control with Long.MAX_VALUE,
 * disconnects an approved connection and stops the service.
 */
package com.rallerix.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BxServiceReceiver extends BroadcastReceiver {

	public BxServiceReceiver()
		{
		}
		
	@Override
	public void onReceive(Context context, Intent intent)
		{
		try
			{
			Log2.setThreadTag("UI");
			BxManager manager = BxReceiver.getManager(context, intent);
			if (manager != null)
				doIntent(manager, context, intent);
			}
		catch (Throwable ex)
			{
			Log2.error(ex, false);
			}
		}
	
	
	///  Statics  --------------------------------------------------------------

	public static void doIntent(BxManager manager, Context context, Intent intent)
		{
		try
			{
			if (intent == null || intent.getAction() == null)
				return;

			// Only the suffix is matched, so any action prefix is accepted.
			if (intent.getAction().endsWith("START_SERVICE"))
				{
				Log2.info("INTENT: Start service received in " + AppInfo.getPackageName());

				if (!manager.isRunning())
					manager.setRunning(true);

				manager.getControl().start();
				
				try
					{
					if (!BxService.isServiceRunning(context))
						{
						Log2.info("Start service from Receiver.onReceive");
						BxService.startService(context);
						}
					}
				catch (Throwable ex)
					{
					Log2.error(ex, false);
					}
				}
			else if (intent.getAction().endsWith("STOP_SERVICE"))
				{
				Log2.info("INTENT: Stop service received in " + AppInfo.getPackageName());
				
				if (manager.isRunning())
					manager.setRunning(false);

				manager.getControl().suspend(Long.MAX_VALUE, 0);
				
				try
					{
					// Disconnects only while connected with approval status APPROVED, and before
					// the service is stopped.
					if (manager.getWifi().isConnected())
						{
						ApprovalStates.ApprovalState approvalState = manager.getApproval().getState();
						if (approvalState != null && approvalState.status.intValue() == ApprovalStates.APPROVED)
							manager.getApproval().disconnect(18010, 2L);
						}

					if (BxService.isServiceRunning(context))
						{
						Log2.info("Stop service from Receiver.onReceive");
						BxService.stopService(context);
						}
					}
				catch (Throwable ex)
					{
					Log2.error(ex, false);
					}
				}
			}
		catch (Exception ex)
			{
			Log2.error(ex);
			}
		}
	}
