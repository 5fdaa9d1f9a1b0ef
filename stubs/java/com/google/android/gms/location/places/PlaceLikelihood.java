// Stand-in for com.google.android.gms.location.places.PlaceLikelihood of the old Google Places API
// for Android: one place and the likelihood (0..1) that the device is at it.
package com.google.android.gms.location.places;

/**
 * A class here; the real one is an interface.
 */
public final class PlaceLikelihood
{
    private final Place place;
    private final float likelihood;

    PlaceLikelihood(Place place, float likelihood)
    {
        this.place = place;
        this.likelihood = likelihood;
    }

    public Place getPlace() { return place; }

    public float getLikelihood() { return likelihood; }
}
