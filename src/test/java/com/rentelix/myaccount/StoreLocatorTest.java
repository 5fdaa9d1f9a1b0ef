/*
 * Tests StoreLocatorActivity with the platform geocoder replaced by a shadow that knows one place.
 * An unknown place sets an error on the search field. The known one fills the dealer list nearest
 * first, where tapping a row turns its highlight on and tapping it again turns it off. The shadow
 * is installed for the whole class through @Config.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.myaccount.activities.StoreLocatorActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The dealers nearest to a place, and the row highlight. */
@Config(shadows = StoreLocatorTest.OnePlaceGeocoder.class)
public class StoreLocatorTest extends AppTestBase {

    /** The device's geocoder (no service under Robolectric): knows Ann Arbor only. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * The shadow replaces Geocoder's lookup by name, so the activity gets an answer without a
         * geocoding service.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Any other name gives an empty list, which the activity reports as "Location not
            // found".
            List<Address> found = new ArrayList<>();
            if (name.equals("Ann Arbor, MI")) {
                Address address = new Address(Locale.US);
                address.setLatitude(42.2808);
                address.setLongitude(-83.7430);
                found.add(address);
            }
            return found;
        }
    }

    @Test
    public void placeGivesNearestDealersAndTapTogglesHighlight() {
        signIn("jdoe", "Passw0rd!");
        StoreLocatorActivity locator = start(StoreLocatorActivity.class, null);
        EditText search = locator.findViewById(R.id.storeSearch);
        search.setText("Atlantis");
        clickText(locator.getWindow().getDecorView(), "Find Stores");
        assertEquals("Location not found", search.getError().toString());

        search.setText("Ann Arbor, MI");
        clickText(locator.getWindow().getDecorView(), "Find Stores");
        ListView dealers = locator.findViewById(R.id.dealersList);
        await(() -> dealers.getAdapter() != null);
        // Five dealers come back, nearest first, so the first two are checked by name.
        assertEquals(5, dealers.getAdapter().getCount());
        assertEquals("Metro Wireless", rowText(dealers, 0, R.id.CompanyName));
        assertEquals("Northland Phones", rowText(dealers, 1, R.id.CompanyName));
        assertEquals("Ann Arbor, MI", rowText(dealers, 0, R.id.CityState));

        // The colors are read from the app's resources, so the check follows whatever those values
        // are.
        int red = locator.getResources().getColor(R.color.PPRed, null);
        int white = locator.getResources().getColor(R.color.PPWhite, null);
        // No row view is passed and the row id equals the position; the adapter's own state
        // decides the highlight.
        dealers.performItemClick(null, 1, 1);
        assertEquals(red, background(dealers, 1));
        // Only the tapped row is highlighted.
        assertEquals(white, background(dealers, 0));
        // A second tap on the same row removes the highlight.
        dealers.performItemClick(null, 1, 1);
        assertEquals(white, background(dealers, 1));
    }

    private static View row(ListView list, int position) {
        // The row is built fresh with no convertView, so it shows the adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int background(ListView list, int position) {
        // The cast expects the row background to be a plain ColorDrawable.
        return ((ColorDrawable) row(list, position).getBackground()).getColor();
    }
}
