// Stand-in for com.google.android.gms.location.places.PlaceDetectionApi of the old Google Places
// API for Android: asks the Places client of a connected GoogleApiClient (the real one of
// play-services-base) for the places where the device likely is. The real call takes a
// PlaceFilter; the stand-in filters nothing, so it takes none (null).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import java.util.Collections;

/**
 * A final class here; the real PlaceDetectionApi is an interface, reached only through
 * Places.PlaceDetectionApi.
 */
public final class PlaceDetectionApi
{
    public PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, Void filter)
    {
        return client.enqueue(new BaseImplementation.ApiMethodImpl<PlaceLikelihoodBuffer, Places.Client>(Places.PLACE_DETECTION_API, client)
        {
            @Override
            protected PlaceLikelihoodBuffer createFailedResult(Status status)
            {
                return new PlaceLikelihoodBuffer(status, Collections.<PlaceLikelihood>emptyList());
            }

            @Override
            protected void doExecute(Places.Client placesClient)
            {
                setResult(placesClient.getCurrentPlace());
            }
        });
    }
}
