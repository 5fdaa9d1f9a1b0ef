// Stand-in for com.google.android.gms.location.places.Place of the old Google Places API for
// Android (removed from Play services): a place with its name, address and position. Only the
// members PlacesDetector calls; places are made here and registered with Places.register.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Here a class with a public constructor; the real Place is an interface.
 */
public final class Place
{
    private final CharSequence name;
    private final CharSequence address;
    private final LatLng latLng;

    public Place(CharSequence name, CharSequence address, LatLng latLng)
    {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public CharSequence getName() { return name; }

    public CharSequence getAddress() { return address; }

    public LatLng getLatLng() { return latLng; }
}
