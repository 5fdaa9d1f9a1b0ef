/*
 * Walks a signed-in customer from the dashboard's Buy a Plan button through RefillActivity's plan
 * list and PlanDetailsActivity to a purchase. It checks the extras each started intent carries and
 * the order row the purchase adds. Each screen is built from the intent the one before it started,
 * so the steps must keep this order, and each list filled from the network is awaited before it is
 * read.
 */
package com.rentelix.myaccount;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.PaygoActivity;
import com.rentelix.myaccount.activities.PlanDetailsActivity;
import com.rentelix.myaccount.activities.RefillActivity;

import org.junit.Test;

/** From a line's dashboard page to the plan list, a plan's screen, and buying it. */
public class BuyPlanTest extends AppTestBase {

    @Test
    public void buyingAPlanStoresTheOrderAndListsIt() {
        DashboardActivity dashboard = start(DashboardActivity.class, signIn("jdoe", "Passw0rd!"));
        // The pager gets its adapter only after the dashboard's network reply, so the test waits
        // for it before looking for the button.
        await(() -> ((android.support.v4.view.ViewPager) dashboard.findViewById(R.id.dashboardPager)).getAdapter() != null);
        clickText(dashboard.getWindow().getDecorView(), "Buy a Plan");
        Intent refillIntent = nextStarted(dashboard);
        // The extra is the first line's number as bare digits, while the dashboard shows it with
        // dashes.
        assertEquals("3135550101", refillIntent.getStringExtra("currentMDN"));

        RefillActivity refill = start(RefillActivity.class, refillIntent);
        ListView plans = refill.findViewById(R.id.plansList);
        // One row for each of the five rate plans that App cached at start.
        assertEquals(5, plans.getAdapter().getCount());
        // A PAYGO row recycled for another plan shows its details again
        View recycled = plans.getAdapter().getView(4, plans.getAdapter().getView(2, null, plans), plans);
        for (int id : new int[]{R.id.PlanSubTitle, R.id.PlanMinutes, R.id.PlanTexts, R.id.PlanData}) {
            assertEquals(View.VISIBLE, recycled.findViewById(id).getVisibility());
        }
        // Sorted by name, descending: PAYGO is third, CAPPED_1GB last
        assertEquals(PaygoActivity.class.getName(), clickRow(refill, plans, 2).getComponent().getClassName());
        // Position 4 is the last plan in the descending name order, which opens the details screen
        // rather than the PAYGO one.
        Intent details = clickRow(refill, plans, 4);
        assertEquals(PlanDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, details.getIntExtra("ratePlanSelected", -1));

        PlanDetailsActivity plan = start(PlanDetailsActivity.class, details);
        assertEquals("Talk & Text 1GB", text(plan, R.id.PlanTitle));
        ListView orders = plan.findViewById(R.id.ordersList);
        await(() -> orders.getAdapter() != null);
        // There are no orders for this plan before the purchase.
        assertEquals(0, orders.getAdapter().getCount());

        clickText(plan.getWindow().getDecorView(), "Buy");
        // The list refreshes after the purchase reply arrives, so the test polls until it holds
        // one row.
        await(() -> orders.getAdapter().getCount() == 1);
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("$19.95", ((TextView) row.findViewById(R.id.totalAmt)).getText().toString());
        assertEquals("COMPLETE", ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    private static Intent clickRow(RefillActivity refill, ListView list, int position) {
        // Builds a new row view for the click and passes the position as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return nextStarted(refill);
    }
}
