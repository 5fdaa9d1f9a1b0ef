/*
 * Computes great-circle distances on a sphere the size of the earth.
 */
package com.rallerix.library;

/**
 * Distances on the earth's surface.
 */
public class GeoUtils
	{
	private static final double EARTH_RADIUS_M = 6371000.0;

	/** Metres between two points (haversine), rounded. */
	public static Long distance(Double lat1, Double lng1, Double lat2, Double lng2)
		{
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
			+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Example: two points one degree of latitude apart on the same meridian give a ≈ 7.6e-5
		// and a central angle of ≈ 0.017453 rad, which is 111195 m. Null arguments are unboxed and
		// throw a NullPointerException.
		return(Math.round(EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
		}
	}
