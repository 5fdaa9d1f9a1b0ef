// Stand-in for com.google.android.gms.location.places.PlaceLikelihoodBuffer of the old Google
// Places API for Android: the result of PlaceDetectionApi.getCurrentPlace, the likely places
// nearest first, with the status of the request. Its contents are gone once released.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlaceLikelihoodBuffer implements Result, Iterable<PlaceLikelihood>
{
    private final Status status;
    private final List<PlaceLikelihood> likelihoods;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> likelihoods)
    {
        this.status = status;
        this.likelihoods = new ArrayList<PlaceLikelihood>(likelihoods);
    }

    @Override
    public Status getStatus() { return status; }

    public int getCount() { return likelihoods.size(); }

    @Override
    public Iterator<PlaceLikelihood> iterator() { return likelihoods.iterator(); }

    /**
     * Here release only empties the list; the real buffer, an AbstractDataBuffer, closes its data
     * holder.
     */
    public void release() { likelihoods.clear(); }
}
