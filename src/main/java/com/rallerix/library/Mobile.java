/*
 * Wraps TelephonyManager reads for the carrier name and the mobile data network type, plus storage
 * of the SMS code the server issued. The telephony service is looked up from the library's context
 * on each call, and the code is written to the persistent store and committed.
 */
package com.rallerix.library;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * The mobile network (TelephonyManager) and the SMS code the server sent for this phone.
 */
public class Mobile
	{
	private final BxManager _manager;

	public Mobile(BxManager manager)
		{
		_manager = manager;
		}

	/** The name of the registered mobile operator, "" when there is none. */
	public String getCarrier()
		{
		String carrier = telephony().getNetworkOperatorName();
		// A null operator name is returned as "", so callers never receive null.
		return(carrier != null ? carrier : "");
		}

	/** The TelephonyManager.NETWORK_TYPE_* of the mobile data network; unknown without permission. */
	public Integer getNetworkType()
		{
		try
			{
			return(telephony().getDataNetworkType());
			}
		catch (SecurityException ex)
			{
			// The missing permission is logged without a diagnostics report, and the result falls
			// back to NETWORK_TYPE_UNKNOWN.
			Log2.error(ex, false);
			return(TelephonyManager.NETWORK_TYPE_UNKNOWN);
			}
		}

	/** Keeps the SMS code the server issued for this phone (persisted "SmsCode"). */
	public void setSmsCode(String code)
		{
		_manager.getPersists().putString("SmsCode", code);
		// beginBatch follows the write so the code is committed to the persistent store.
		_manager.getPersists().beginBatch();
		}

	private TelephonyManager telephony()
		{
		return((TelephonyManager)BxManager.getContext().getSystemService(Context.TELEPHONY_SERVICE));
		}
	}
