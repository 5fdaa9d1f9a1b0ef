/*
 * Reuses the whole details screen and changes only how the plan is drawn, by overriding showPlan.
 */
package com.rentelix.myaccount.activities;

import android.view.View;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.models.plans.RatePlan;

/**
 * PlanDetailsActivity for a PAYGO plan: as in the plan list, only the title and the price show;
 * minutes, texts and data are hidden.
 */
public class PaygoActivity extends PlanDetailsActivity {

    @Override
    protected void showPlan(RatePlan ratePlan) {

        // The base class fills every field first, so these views are hidden after their text has
        // been set.
        super.showPlan(ratePlan);
        findViewById(R.id.PlanMinutes).setVisibility(View.GONE);
        findViewById(R.id.PlanTexts).setVisibility(View.GONE);
        findViewById(R.id.PlanData).setVisibility(View.GONE);
    }
}
