/*
 * Keeps the newest location fix seen so far. Every query first reads each provider's last known
 * fix, and keep replaces the held fix only with one at least as recent. requestUpdate asks the
 * enabled providers for a single fix, which arrives on the main looper through the same keep.
 * Reading and replacing the held fix both lock the instance, so listener callbacks and queries see
 * one consistent fix.
 */
package com.rallerix.library;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Locale;

/**
 * The device's location (LocationManager): the newest of the last known fixes and of the fixes
 * that single update requests delivered.
 */
public class DeviceLocation
	{
	private final BxManager _manager;
	/**
	 * Newest fix by Location.getTime; null until some provider gives one.
	 */
	private Location _location = null;

	private final LocationListener _listener = new LocationListener()
		{
		@Override
		public void onLocationChanged(Location location)
			{
			keep(location);
			}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
			{
			Log2.trace("Location provider " + provider + " status " + status);
			}

		@Override
		public void onProviderEnabled(String provider)
			{
			Log2.trace("Location provider " + provider + " enabled");
			}

		@Override
		public void onProviderDisabled(String provider)
			{
			Log2.trace("Location provider " + provider + " disabled");
			}
		};

	public DeviceLocation(BxManager manager)
		{
		_manager = manager;
		}

	/** Latitude of the newest fix, 0.0 without one. */
	public Double getLatitude()
		{
		Location location = current();
		return(location != null ? location.getLatitude() : 0.0);
		}

	/** Longitude of the newest fix, 0.0 without one. */
	public Double getLongitude()
		{
		Location location = current();
		return(location != null ? location.getLongitude() : 0.0);
		}

	/** Accuracy of the newest fix in metres, 0 without one. */
	public Long getAccuracy()
		{
		Location location = current();
		// Rounded up to whole metres, e.g. 12.2 gives 13.
		return(location != null && location.hasAccuracy() ? (long)Math.ceil(location.getAccuracy()) : 0L);
		}

	/** The grid cell (0.1 degree) of the newest fix, "" without one. */
	public String getRegion()
		{
		Location location = current();
		if (location == null)
			return("");
		// Locale.US keeps the decimal point, and each coordinate is rounded to one decimal, e.g.
		// 10.26 and -3.04 give "10.3,-3.0".
		return(String.format(Locale.US, "%.1f,%.1f", location.getLatitude(), location.getLongitude()));
		}

	/** Asks the GPS and/or network provider for one update. */
	public void requestUpdate(Boolean gps, Boolean network)
		{
		requestSingle(gps, network);
		}

	private void requestSingle(Boolean gps, Boolean network)
		{
		LocationManager locations = locationManager();
		if (gps)
			requestSingle(locations, LocationManager.GPS_PROVIDER);
		if (network)
			requestSingle(locations, LocationManager.NETWORK_PROVIDER);
		}

	private void requestSingle(LocationManager locations, String provider)
		{
		try
			{
			// Disabled providers are skipped, so a request may bring no fix at all.
			if (locations.isProviderEnabled(provider))
				locations.requestSingleUpdate(provider, _listener, Looper.getMainLooper());
			}
		catch (SecurityException ex)
			{
			Log2.error(ex, false);
			}
		}

	private Location current()
		{
		LocationManager locations = locationManager();
		// getProviders(false) also lists disabled providers, whose last known fix can still be
		// kept.
		for (String provider : locations.getProviders(false))
			{
			try
				{
				Location location = locations.getLastKnownLocation(provider);
				if (location != null)
					keep(location);
				}
			catch (SecurityException ex)
				{
				// A missing permission for one provider is logged, and the other providers are
				// still read.
				Log2.error(ex, false);
				}
			}
		synchronized (this)
			{
			return(_location);
			}
		}

	private synchronized void keep(Location location)
		{
		// Using >= lets a fix with the same time replace the held one.
		if (_location == null || location.getTime() >= _location.getTime())
			_location = location;
		}

	private LocationManager locationManager()
		{
		return((LocationManager)BxManager.getContext().getSystemService(Context.LOCATION_SERVICE));
		}
	}
