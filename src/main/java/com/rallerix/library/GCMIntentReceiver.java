/*
 * Tells the GCM receiver to hand messages to a GCMIntentService class in this receiver's own
 * package, falling back to the relative name if the lookup throws.
 */
package com.rallerix.library;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMIntentReceiver extends GCMBroadcastReceiver
	{
	@Override
    protected String getGCMIntentServiceClassName(Context context)
        {
		String serviceName = ".GCMIntentService";
		
		try
			{
			serviceName = getClass().getPackage().getName() + ".GCMIntentService";
			Log2.info("GCM service: " + serviceName);
			}
		catch (Throwable ex)
			{
			Log2.error(ex);
			}
			
		return(serviceName);
		}
	}
