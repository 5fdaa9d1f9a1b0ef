package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.rentelix.myaccount.models.plans.RatePlan;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 1: App.onCreate gets the app token and caches the rate plans. */
public class StartTest extends AppTestBase {

    @Test
    public void startGetsAppTokenAndCachesRatePlans() {
        await(() -> !mApp.getCachedAppToken().equals("Bearer null"));
        assertNotEquals("Bearer ", mApp.getCachedAppToken());

        // Read back from the shared preferences, sorted by name, descending
        mApp.mRatePlanList = null;
        List<String> names = new ArrayList<>();
        for (RatePlan plan : mApp.getCachedRatePlans()) {
            names.add(plan.getName());
        }
        assertEquals(List.of("UNLIMITED", "THROTTLED_2GB", "PAYGO", "CAPPED_UT_3GB", "CAPPED_1GB"), names);
    }
}
