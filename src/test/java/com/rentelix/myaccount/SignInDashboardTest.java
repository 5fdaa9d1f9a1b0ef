/*
 * Covers sign-in checks on LoginActivity and the dashboard pages built for two test customers.
 * Each page is built straight from the pager's adapter, one per line, and checked for which views
 * it has and what they show. Lines of different plan types produce different layouts, so a missing
 * view is asserted as null and a present one by its text or progress bar. All dashboard checks go
 * through pages, which waits for the adapter before building anything.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.LoginActivity;

import org.junit.Test;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** Sign in from the launcher, then one dashboard page per line, laid out by plan type. */
public class SignInDashboardTest extends AppTestBase {

    @Test
    public void signInNeedsBothFieldsAndTheRightPassword() {
        Activity login = start(LoginActivity.class, null);
        EditText user = login.findViewById(R.id.userName);
        EditText password = login.findViewById(R.id.password);
        View screen = login.getWindow().getDecorView();

        // With both fields empty, only the user name error is set; the password error shows once
        // the user name is filled.
        clickText(screen, "Sign In");
        assertEquals("User name required", user.getError().toString());
        user.setText("jdoe");
        clickText(screen, "Sign In");
        assertEquals("Password required", password.getError().toString());

        password.setText("wrong");
        clickText(screen, "Sign In");
        // This error comes back with the network reply, so the test waits for it; String.valueOf
        // turns the null error into "null" while it waits.
        await(() -> "Wrong user name or password".equals(String.valueOf(password.getError())));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed sign-in saves no user token, so the cached value carries a null after the
        // prefix.
        assertEquals("Bearer null", mApp.getCachedUserToken());

        password.setText("Passw0rd!");
        clickText(screen, "Sign In");
        assertEquals(DashboardActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals("jdoe", mApp.getCachedUserName());
        // No value in the app's shared preferences equals the password.
        assertFalse(mApp.getSharedPrefSettings().getAll().containsValue("Passw0rd!"));
    }

    @Test
    public void dashboardPagesFollowThePlanType() {
        // PAYGO, CAPPED, CAPPED with unlimited texts, HOTLINE
        List<View> pages = pages(signIn("jdoe", "Passw0rd!"));
        // One page per line, in the order the comment above lists their plan types.
        assertEquals(4, pages.size());
        assertEquals("313-555-0101", text(pages.get(0), R.id.toolbar_title));
        assertEquals("$12.50", text(pages.get(0), R.id.PayGoBalance));
        // The PAYGO layout has no plan title at all.
        assertNull(pages.get(0).findViewById(R.id.PlanTitle));

        View capped = pages.get(1);
        assertEquals("Talk & Text 1GB", text(capped, R.id.PlanTitle));
        assertEquals("1,000 Minutes", text(capped, R.id.PlanMinutes));
        assertEquals("1GB of Data at up to 4G LTE Speed", text(capped, R.id.PlanData));
        assertEquals("412", text(capped, R.id.MinCounter));
        assertEquals("2,180", text(capped, R.id.TextsCounter));
        assertEquals("625 MB", text(capped, R.id.DataCounter));
        assertEquals("375 MB", text(capped, R.id.DataUsedCounter));
        // The bar counts megabytes: 625 MB left plus 375 MB used gives a maximum of 1000 and
        // progress 375.
        assertProgress(capped, 1000, 375);

        // The layout for a plan with unlimited texts has no text counter.
        assertNull(pages.get(2).findViewById(R.id.TextsCounter));
        assertEquals("$5.00", text(pages.get(2), R.id.PayGoBalance));
        assertProgress(pages.get(2), 3000, 2250);
        assertNull(pages.get(3).findViewById(R.id.PayGoBalance));
        assertEquals("313-555-0104", text(pages.get(3), R.id.toolbar_title));
    }

    @Test
    public void dashboardPagesForUnlimitedAndThrottledPlans() {
        // UNLIMITED, THROTTLED, SUSPENDED
        List<View> pages = pages(signIn("asmith", "Summer2024"));
        assertEquals(3, pages.size());
        assertNull(pages.get(0).findViewById(R.id.MinCounter));
        assertNull(pages.get(0).findViewById(R.id.dataUsageProgress));
        assertEquals("6.4 GB", text(pages.get(0), R.id.DataUsedCounter));
        // A zero balance on a non-PAYGO plan still shows this line's own expiry date
        String expires = LocalDate.now(ZoneOffset.UTC).plusDays(61).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertEquals("Balance Expires: " + expires, text(pages.get(0), R.id.PaygoPlanEndDate));
        assertNull(pages.get(1).findViewById(R.id.MinCounter));
        assertEquals("0 B", text(pages.get(1), R.id.DataCounter));
        // Nothing is left (0 B), so the bar is full at 2000 of 2000.
        assertProgress(pages.get(1), 2000, 2000);
        assertNull(pages.get(2).findViewById(R.id.PlanTitle));
    }

    private static List<View> pages(Intent dashboard) {
        DashboardActivity activity = start(DashboardActivity.class, dashboard);
        ViewPager pager = activity.findViewById(R.id.dashboardPager);
        await(() -> pager.getAdapter() != null);
        PagerAdapter adapter = pager.getAdapter();
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // instantiateItem builds each page into a throwaway FrameLayout, so every page can be
            // read without swiping the pager.
            pages.add((View) adapter.instantiateItem(new FrameLayout(activity), i));
        }
        return pages;
    }

    private static String text(View page, int id) {
        // An overload of the base class's text that looks within one page view instead of a whole
        // activity.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void assertProgress(View page, int max, int progress) {
        ProgressBar bar = page.findViewById(R.id.dataUsageProgress);
        assertEquals(max, bar.getMax());
        assertEquals(progress, bar.getProgress());
    }
}
