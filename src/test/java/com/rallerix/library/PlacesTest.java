/*
 * Exercises PlacesDetector with two places registered through the Places API. It checks which
 * places are listed near the device's last known location, which place an SSID matches, and how
 * the detector behaves with no location. The refresh helper builds a detector and waits for its
 * API client to start connecting, then for a refresh to clear the list, then for the answer to
 * fill it. Both place tests therefore run against a completed refresh.
 */
package com.rallerix.library;

import static com.rallerix.library.MeasurementTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PlacesDetector over the Places stand-in: the places near the device, the place an SSID names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlacesTest {

    /**
     * Static, so the two places are registered once per run and not again for every test.
     */
    private static boolean sRegistered = false;
    private PlacesDetector mPlaces;

    @Before
    public void setUp() {
        if (!sRegistered) {
            // About 0.0033° north and 0.0104° west of the test location, several hundred metres
            // away.
            Places.register(new Place("Pier Library", "2 Pier Way", new LatLng(47.6095, -122.3425)));
            // Only 0.0001° off in each direction from the test location, so it sorts first.
            Places.register(new Place("Blue Bottle Cafe", "1 Harbour St", new LatLng(47.6063, -122.3322)));
            sRegistered = true;
        }
        SdkTestSupport.startLibrary("places-token");
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopLibrary();
    }

    /** A detector whose API client has connected, after a refresh and its answer. */
    private void refresh() throws InterruptedException {
        mPlaces = new PlacesDetector(BxManager.getInstance());
        await(mPlaces::getConnectStarted, 5000);
        // refreshPlaces is repeated until the list reads as cleared, which means a refresh is
        // under way; the next wait is for its answer.
        await(() -> {
            mPlaces.refreshPlaces();
            return mPlaces.isPlacesCleared();
        }, 5000);
        await(() -> !mPlaces.isPlacesCleared(), 5000);
    }

    @Test
    public void placesNearTheDeviceAndTheOneAnSsidNames() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.6062);
        here.setLongitude(-122.3321);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        refresh();

        assertEquals(2, mPlaces.getPlaces().size());
        assertEquals("Blue Bottle Cafe", mPlaces.getPlaces().get(0).name);  // nearest first
        // 'BlueBottle-Guest' matches 'Blue Bottle Cafe' and 'pier_library' matches 'Pier Library'
        // even though case, spaces and punctuation differ, while an unrelated SSID matches
        // nothing.
        assertEquals("1 Harbour St", mPlaces.findMatchingPlace("BlueBottle-Guest").address);
        assertEquals("Pier Library", mPlaces.findMatchingPlace("pier_library").name);
        assertNull(mPlaces.findMatchingPlace("xfinitywifi"));
    }

    @Test
    public void withoutALocationPlacesAreDisabled() throws Exception {
        // No last known location is set in this test.
        refresh();
        assertTrue(mPlaces.getPlaces().isEmpty());
        mPlaces.refreshPlaces();  // the client was dropped: empty at once
        assertFalse(mPlaces.isPlacesCleared());
        assertNull(mPlaces.findMatchingPlace("Blue Bottle Cafe"));
    }

    /**
     * Together the cases fix the thresholds: a shared run of 5 characters is enough, names of 3
     * characters must be equal ignoring case, and names of 2 characters never match.
     */
    @Test
    public void namesMatchByLength() {
        PlacesDetector places = new PlacesDetector(BxManager.getInstance());
        assertTrue(places.isNameMatch("HarbourGuest", "Harbour Cafe"));  // a shared run of 5
        assertFalse(places.isNameMatch("Harbo", "Harbour Cafe"));       // SSID too short for a run
        assertTrue(places.isNameMatch("CafeUno-Guest", "Cafe Uno"));     // one contains the other
        assertTrue(places.isNameMatch("ABC", "abc"));                   // short names must be equal
        assertFalse(places.isNameMatch("AB", "ab"));                    // too short to match
    }
}
