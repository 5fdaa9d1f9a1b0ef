package com.rallerix.library;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;

/**
 * Keeps the latest list of likely nearby places from the Places API and matches Wi-Fi SSIDs
 * against their names. The API client is built once, off the main thread, from the constructor.
 */
@SuppressWarnings("ALL")
public class PlacesDetector
{
    // private data
    private BxManager app = null;
    /**
     * Null until connectGoogleApi builds it. Disconnected and set back to null after any failed or
     * throwing place request, and nothing in this class rebuilds it, so later refreshes return an
     * empty list.
     */
    private GoogleApiClient apiClient = null;
    /**
     * Null means a refresh is waiting for its callback; an empty list means the refresh finished
     * with nothing.
     */
    private ArrayList<PlaceEntry> places = new ArrayList<PlaceEntry>();
    /**
     * Time the last refresh was requested, not when its results arrived.
     */
    private Long lastUpdate = 0L;
    private Boolean connectStarted = false;

    // represents a place record
    public class PlaceEntry
    {
        Float likelihood = 0F;
        String name = "";
        String address = "";
        Double latitude = 0.0;
        Double longitude = 0.0;
    }

    // constructor
    public PlacesDetector(BxManager app)
    {
        // remember the app
        this.app = app;

        // start this in a new thread
        try
        {
            (new AsyncTask<Void, Void, Void>() {
                // Runs on a background thread so client setup never blocks the caller; connection
                // errors are only logged.
                protected Void doInBackground(Void... args)
                {
                    // track the task (for troubleshooting)
                    TaskTracker.start(this,"InitPlaces");

                    // connect to the api
                    try { connectGoogleApi(); } catch (Throwable ex) { Log2.error(ex); }

                    // remove the task
                    TaskTracker.end(this);

                    // done
                    return null;
                }
            }).execute();
        }
        catch (Exception ex)
        {
            Log2.info("Places cannot be instantiated: " + ex.toString());
        }
    }

    // no-op lifecycle hooks
    public void onResume() { }
    public void onPause() { }

    // refresh place list
    public void refreshPlaces()
    {
        // make sure not to crash the app
        try
        {
            // clear places
            places = null;
            // Stamped before the request is sent, so it is set even when the request returns
            // nothing.
            lastUpdate = Clock.currentTime();

            // if there's no api client or it's disconnected, return empty
            if (apiClient == null || !apiClient.isConnected())
            {
                // An empty list rather than null, so isPlacesCleared reports false and no callback
                // is pending.
                places = new ArrayList<PlaceEntry>();
                return;
            }

            // request a place update
            PendingResult<PlaceLikelihoodBuffer> result = Places.PlaceDetectionApi.getCurrentPlace(apiClient, null);

            // store status
            result.setResultCallback(new ResultCallback()
            {
                // forward the raw result as a place buffer
                @Override
                public void onResult(Result result) { onPlacesLoaded((PlaceLikelihoodBuffer)result); }

                // callback for load completed
                public void onPlacesLoaded(PlaceLikelihoodBuffer result)
                {
                    // make sure not to crash the app
                    try
                    {
                        // make sure object is not null
                        if (result == null) return;

                        // log it
                        Log2.info("Places returned: " + Integer.toString(result.getCount()) + " ("
                                + (result.getStatus().isSuccess()?"success":"fail") + " - "
                                + Integer.toString(result.getStatus().getStatusCode()) + ", "
                                + result.getStatus().getStatusMessage() + ")");

                        // perform the places update
                        places = new ArrayList<PlaceEntry>();
                        // A failed status drops the client, so every later refresh returns an
                        // empty list at once.
                        if (!result.getStatus().isSuccess())
                        {
                            Log2.info("Places disabled");
                            if (apiClient != null) apiClient.disconnect();
                            apiClient = null;
                        }
                        else
                        {
                            // Values are copied out of the buffer into PlaceEntry objects because
                            // the buffer contents are not usable after release.
                            for (PlaceLikelihood place : result)
                            {
                                PlaceEntry entry = new PlaceEntry();
                                entry.likelihood = place.getLikelihood();
                                entry.name = place.getPlace().getName().toString();
                                entry.address = place.getPlace().getAddress().toString();
                                entry.latitude = place.getPlace().getLatLng().latitude;
                                entry.longitude = place.getPlace().getLatLng().longitude;
                                places.add(entry);
                            }
                        }
                    }
                    catch (Throwable ex)
                    {
                        // Any error while reading results also disables place lookups for the rest
                        // of this object's life.
                        Log2.error(ex);
                        if (apiClient != null) apiClient.disconnect();
                        apiClient = null;
                    }
                    finally
                    {
                        // released on every path, failed or not
                        if (result != null) result.release();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Log2.error(ex);
            if (apiClient != null) apiClient.disconnect();
            apiClient = null;
        }
    }

    // return true if we don't have places yet
    public Boolean isPlacesCleared() { return places == null; }

    // get the last time places were updated
    public Long getLastUpdate() { return lastUpdate; }

    // return list of places
    public ArrayList<PlaceEntry> getPlaces() { return places; }

    // find the most suitable matched place
    public PlaceEntry findMatchingPlace(String ssid)
    {
        // make sure we have places
        if (isPlacesCleared()) return null;

        // set up
        PlaceEntry retval = null;

        // find a place that matches
        try
        {
            // The first entry in list order that matches wins; later entries are not checked.
            for (PlaceEntry place : getPlaces())
                if (isNameMatch(ssid, place.name))
                {
                    // we have a winner!
                    retval = place;
                    // Address and coordinates go through Log2.redact; the place name is logged as
                    // is.
                    Log2.info("APP Place matched: " + place.name
                            + ", address " + Log2.redact(place.address)
                            + ", " + Log2.redact(place.latitude.toString() + "," + place.longitude.toString()));
                    break;
                }
        }
        catch (Exception ex)
        {
            Log2.error(ex);
        }

        // return what we placed
        return retval;
    }

    // connect to the Google api
    private void connectGoogleApi()
    {
        try
        {
            // we need to have an api client
            if (apiClient == null)
            {
                // attempt to get it
                Log2.info("Attempt to connect to Google api (place)");
                // connect() below is asynchronous, so isConnected can still be false when
                // refreshPlaces runs right after.
                apiClient = new GoogleApiClient.Builder(app.getContext())
                        .addApi(Places.GEO_DATA_API)
                        .addApi(Places.PLACE_DETECTION_API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnectionSuspended(int i) {
                                try { Log2.info("Google api connection suspended (place): " + Integer.toString(i)); }
                                catch (Throwable ex) { Log2.error(ex); }
                            }

                            @Override
                            public void onConnected(Bundle bundle) {
                                try { Log2.info("Google api connection succeeded (place)"); }
                                catch (Throwable ex) { Log2.error(ex); }
                            }

                        })
                        .build();

                // connect the client
                apiClient.connect();

                // started connection
                connectStarted = true;
            }
        }
        catch (NoClassDefFoundError ex)
        {
            // Caught on its own so a runtime without the Places classes only logs and leaves the
            // client null.
            Log2.info("Places cannot be instantiated: " + ex.toString());
        }
        catch (Throwable ex)
        {
            Log2.info(ex.toString());
        }
    }

    // return the connection status
    public Boolean getConnectStarted()
    {
        // True once connect() has been called; it says nothing about whether the connection
        // succeeded.
        return connectStarted;
    }

    // return true if the ssid and place name look alike
    public Boolean isNameMatch(String ssid, String place)
    {
        // set up
        Boolean retval = false;
        // Both arguments must be non-null. Lowercasing and then dropping everything but letters
        // and digits turns "Blue Bottle Café" into "bluebottlecaf".
        String placeName = place.toLowerCase().replaceAll("[^A-Za-z0-9]+", "");
        String ssidName = ssid.toLowerCase().replaceAll("[^A-Za-z0-9]+", "");
        // Three tiers by cleaned length: place 8+ and SSID 6+ need a shared 5-character run; both
        // 6+ need one to contain the other; both 3+ must be equal. Anything shorter never matches,
        // e.g. a 9-character place against a 4-character SSID gives false.
        String run;

        // for longer strings, look for any shared run of 5 characters
        if (placeName.length() >= 8 && ssidName.length() >= 6)
        {
            // look for a run of the place name within the ssid
            for (int i = 0; i <= placeName.length() - 5; i++)
            {
                // Example: place "bluebottlecaf" and SSID "bluebottleguest" share the run "blueb"
                // and match.
                run = placeName.substring(i, i + 5);
                if (ssidName.contains(run))
                {
                    retval = true;
                    break;
                }
            }
            // look for a run of the ssid within the place name
            for (int i = 0; i <= ssidName.length() - 5; i++)
            {
                run = ssidName.substring(i, i + 5);
                if (placeName.contains(run))
                {
                    retval = true;
                    break;
                }
            }
        }

        else if (placeName.length() >= 6 && ssidName.length() >= 6)
        {
            // look for names to contain each other
            if (ssidName.contains(placeName) || placeName.contains(ssidName))
                retval = true;
        }

        // otherwise consider identical
        else if (placeName.length() >= 3 && ssidName.length() >= 3)
        {
            // look for identical names
            if (ssidName.equals(placeName))
                retval = true;
        }

        // return the result
        return retval;
    }

    // get the number of unmatched characters without fuzzy edit distance
    public Integer getUnmatchedLength(String ssid, String place)
    {
        // set up
        Integer retval = 0;
        // Spaces are kept here, unlike isNameMatch, so the place name can be split into words.
        String placeName = place.toLowerCase().replaceAll("[^A-Za-z0-9 ]+", "");
        String ssidName = ssid.toLowerCase().replaceAll("[^A-Za-z0-9 ]+", "");
        for (String word : placeName.split(" "))
            if (ssidName.contains(word))
            {
                // Uppercasing marks the matched text so a later lowercase word cannot match the
                // same characters again. Example: place "Blue Bottle" and SSID "blue bottle guest"
                // match 4 + 6 characters, returning 17 - 10 = 7 (two spaces plus "guest").
                ssidName = ssidName.replace(word, word.toUpperCase());
                retval += word.length();
            }

        // return remaining unmatched characters
        return ssidName.length() - retval;
    }

    // calculate edit distance between two strings
    public Integer editDistance(String ssid, String place)
    {
        // set up (convert to lower case and remove punctuation)
        Integer retval;
        // Spaces survive the cleanup and count as characters in the distance.
        String placeName = place.toLowerCase().replaceAll("[^A-Za-z0-9 ]+", "");
        String ssidName = ssid.toLowerCase().replaceAll("[^A-Za-z0-9 ]+", "");

        // identical strings need no edits
        if (ssidName.equals(placeName))
            retval = 0;

        // corner cases
        else if(ssidName.length() == 0)
            retval = placeName.length();

        else if(placeName.length() == 0)
            retval = ssidName.length();

        // create arrays to hold distances and previous distances
        else
        {
            // Two-row Levenshtein: only the previous and current rows are kept, each place length
            // + 1 long. Example: "cafe" against "caffe" gives 1.
            int[] v0 = new int[placeName.length() + 1];
            int[] v1 = new int[placeName.length() + 1];

            // initialize v0 (the previous row of distances)
            for (int i = 0; i < v0.length; i++)
                v0[i] = i;

            for (int i = 0; i < ssidName.length(); i++)
            {
                // calculate v1 (current row distances) from the previous row
                v1[0] = i + 1;
                for (int j = 0; j < placeName.length(); j++)
                {
                    // A substitution costs 1 unless the characters match; insertions and deletions
                    // always cost 1.
                    int cost = (ssidName.charAt(i) == placeName.charAt(j)) ? 0 : 1;
                    v1[j + 1] = Math.min(
                            Math.min(v1[j] + 1, v0[j + 1] + 1),
                            v0[j] + cost);
                }

                // copy v1 (current row) to v0 (previous row) for next iteration
                for (int j = 0; j < v0.length; j++)
                    v0[j] = v1[j];
            }

            // by definition
            retval = v1[placeName.length()];
        }

        // return the result
        return retval;
    }
}
