package com.rentelix.myaccount.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.models.plans.RatePlan;

import java.text.NumberFormat;
import java.util.List;

/**
 * List adapter for rate plans, one plan_item row each.
 */
public class ProductsAdapter extends ArrayAdapter<RatePlan> {

    Boolean mPlanIsPaygo;
    Boolean mAutoRefill;

    /**
     * Resource id 0 is passed to the superclass because getView inflates its own layout.
     */
    public ProductsAdapter(Context context, List<RatePlan> plans, Boolean autoRefill) {
        super(context, 0, plans);

        mAutoRefill = autoRefill;

    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        RatePlan ratePlan = getItem(position);
        // Worked out again for every row, since rows with different plans share this field.
        if (ratePlan.getDataType().equals("PAYGO")) {
            mPlanIsPaygo = true;
        } else {
            mPlanIsPaygo = false;
        }
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.plan_item, parent, false);
        }
        // Lookup view for data population
        TextView planTitle = (TextView) convertView.findViewById(R.id.PlanTitle);
        TextView planSubTitle = (TextView) convertView.findViewById(R.id.PlanSubTitle);
        TextView planMinutes = (TextView) convertView.findViewById(R.id.PlanMinutes);
        TextView planTexts = (TextView) convertView.findViewById(R.id.PlanTexts);
        TextView planData = (TextView) convertView.findViewById(R.id.PlanData);
        // PAYGO rows show only the title. Minutes, texts, data and the auto refill price are
        // hidden.
        if (mPlanIsPaygo) {
            planMinutes.setVisibility(View.GONE);
            planTexts.setVisibility(View.GONE);
            planData.setVisibility(View.GONE);
            planSubTitle.setVisibility(View.GONE);
        } else {
            // A recycled PAYGO row has them hidden, so other plans show them again.
            planMinutes.setVisibility(View.VISIBLE);
            planTexts.setVisibility(View.VISIBLE);
            planData.setVisibility(View.VISIBLE);
            planSubTitle.setVisibility(View.VISIBLE);
        }
        // Populate the data into the template view using the data object
        planTitle.setText(ratePlan.getDisplayName());
        // The discount price is shown as the auto refill price.
        planSubTitle.setText(getCurrencyFormattedNumber(ratePlan.getDiscountPrice().doubleValue()) + " with Auto Refill");
        planMinutes.setText(ratePlan.getMinutesDetails() + " Minutes");
        planTexts.setText(ratePlan.getTextsDetails() + " Texts");
        planData.setText(ratePlan.getDataDetails().getFormatted() + " of Data up to 4G LTE");
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Uses the device's default locale, so the currency symbol and separators follow the phone's
     * settings.
     */
    private String getCurrencyFormattedNumber(double amount) {
        NumberFormat formatter;
        formatter = NumberFormat.getCurrencyInstance();
        return formatter.format(amount);
    }

}
