/*
 * Checks what App.onCreate leaves behind: a real app token, and rate plans stored in the shared
 * preferences, which read back sorted descending by name. When nothing was ever cached, the plan
 * list reads back empty.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.rentelix.myaccount.models.plans.RatePlan;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** App.onCreate gets the app token and caches the rate plans. */
public class StartTest extends AppTestBase {

    @Test
    public void startGetsAppTokenAndCachesRatePlans() {
        // Before the asynchronous token reply arrives, the cached value is the prefix followed by
        // null.
        await(() -> !mApp.getCachedAppToken().equals("Bearer null"));
        assertNotEquals("Bearer ", mApp.getCachedAppToken());

        // Read back from the shared preferences, sorted by name, descending
        mApp.mRatePlanList = null;
        List<String> names = new ArrayList<>();
        for (RatePlan plan : mApp.getCachedRatePlans()) {
            names.add(plan.getName());
        }
        assertEquals(List.of("UNLIMITED", "THROTTLED_2GB", "PAYGO", "CAPPED_UT_3GB", "CAPPED_1GB"), names);

        // Plans equal by name are found in a hash set
        RatePlan paygo = new RatePlan();
        paygo.setName("PAYGO");
        // The probe has only its name set, so hashCode and equals must ignore every other field
        // for it to be found.
        assertTrue(new HashSet<>(mApp.getCachedRatePlans()).contains(paygo));
    }

    @Test
    public void ratePlansAskedForBeforeAnyWereCachedAreEmpty() {
        // commit writes synchronously, so the preferences are empty before the list is read; the
        // result is an empty list, not null.
        mApp.getSharedPrefSettings().edit().clear().commit();
        mApp.mRatePlanList = null;
        assertTrue(mApp.getCachedRatePlans().isEmpty());
    }
}
