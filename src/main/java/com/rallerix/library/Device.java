/*
 * Answers single questions about the device by querying Android system services on every call,
 * keeping no state of its own. Battery answers come from the sticky ACTION_BATTERY_CHANGED
 * broadcast, and network answers come from the active NetworkInfo. The Boolean results are never
 * null.
 */
package com.rallerix.library;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;

/**
 * The device's state: screen, battery, connectivity and clock.
 */
public class Device
	{
	private final BxManager _manager;

	public Device(BxManager manager)
		{
		_manager = manager;
		}

	/** True while the default display is on. */
	public Boolean isScreenOn()
		{
		DisplayManager displays = (DisplayManager)BxManager.getContext().getSystemService(Context.DISPLAY_SERVICE);
		Display display = displays.getDisplay(Display.DEFAULT_DISPLAY);
		// A missing default display counts as off, and states other than STATE_ON, such as dozing,
		// count as off too.
		return(display != null && display.getState() == Display.STATE_ON);
		}

	public Boolean isScreenOff()
		{
		return(!isScreenOn());
		}

	/** True while the device is ready for the user (PowerManager.isInteractive). */
	public Boolean isInteractive()
		{
		PowerManager power = (PowerManager)BxManager.getContext().getSystemService(Context.POWER_SERVICE);
		return(power.isInteractive());
		}

	public Boolean isPluggedIn()
		{
		Intent battery = batteryStatus();
		// EXTRA_PLUGGED is 0 on battery and nonzero for any power source, so every source counts
		// as plugged in.
		return(battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
		}

	/** Battery charge in percent; 100 when the device reports no battery. */
	public Integer getBatteryLevel()
		{
		Intent battery = batteryStatus();
		int level = (battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1);
		int scale = (battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1);
		// Missing extras read as -1, and a scale of 0 would divide by zero, so both fall back to
		// 100.
		if (level < 0 || scale <= 0)
			return(100);
		// Integer division truncates, e.g. level 87 on scale 200 gives 43.
		return(level * 100 / scale);
		}

	/** True when the active network is connected. */
	public Boolean isInternetAvailable()
		{
		NetworkInfo network = activeNetwork();
		return(network != null && network.isConnected());
		}

	/** True when the active network is a connected Wi-Fi network. */
	public Boolean isOnWifi()
		{
		NetworkInfo network = activeNetwork();
		// Only TYPE_WIFI counts, so on a connected mobile network this is false while
		// isInternetAvailable is true.
		return(network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI);
		}

	/** True when the device takes its time from the network (automatic date and time). */
	public Boolean isTimeSynchronized()
		{
		return(Settings.Global.getInt(BxManager.getContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1);
		}

	private Intent batteryStatus()
		{
		// A null receiver returns the last sticky battery intent without registering anything; the
		// result is null when none was sent.
		return(BxManager.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		}

	private NetworkInfo activeNetwork()
		{
		ConnectivityManager connectivity = (ConnectivityManager)BxManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return(connectivity.getActiveNetworkInfo());
		}
	}
