/*
 * Builds one dashboard page per customer account resource for a ViewPager, choosing a layout from
 * the line's status and its rate plan's data type, then filling it with balances, plan details and
 * data usage. instantiateItem drives each page. For hotlined or suspended lines it inflates the
 * inactive layout. Otherwise it looks up the matching rate plan, picks a layout with
 * getAppropriateLayout, loads values into fields through getPaygoLineDetails and, for non-PAYGO
 * plans, getLineDetails, then writes them into views with displayData. Fields such as mLine,
 * mRatePlanDetails, mPlanType and layout are scratch state shared by these methods and hold only
 * the page built most recently, so the loaders must run and the layout must be inflated before
 * displayData reads them.
 */
package com.rentelix.myaccount.helpers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.models.dashboard.Account;
import com.rentelix.myaccount.models.dashboard.CustomerAccountResource;
import com.rentelix.myaccount.models.dashboard.Line;
import com.rentelix.myaccount.models.plans.RatePlan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class DashboardPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Application object cast from the context; it supplies the plan lookup and the
     * timestamp-to-date formatting used by the loaders.
     */
    private App mApp;
    private RatePlan mRatePlanDetails;
    /**
     * Line of the page being built; instantiateItem sets it and the detail loaders read it, so it
     * changes with every page the pager creates.
     */
    private Line mLine;
    private ProgressBar dataUsageProgressView;
    private List<CustomerAccountResource> mCustomerAccountResources;
    /**
     * Root view of the page being built; displayData looks up its children here, so it must be
     * inflated before that call.
     */
    private ViewGroup layout;

    private Boolean planTypePaygo = false;

    private String mPlanName;
    private String mPlanTitle;
    private String mPlanEndDate;
    private String mPaygoPlanEndDate;
    private String mDataUsageAsOfDate;
    private String mPlanDescriptionMinutes;
    private String mPlanDescriptionTexts;
    private String mPlanDescriptionData;
    /**
     * Start at "0"; getLineDetails overwrites them and falls back to "0" when the line lacks a
     * value.
     */
    private String mPlanRemainingBalanceMinutes = "0";
    private String mPlanRemainingBalanceTexts = "0";
    private String mPlanRemainingBalanceData = "0";
    private String mPlanRemainingBalanceDataUsedString = "0";
    private String mPlanType;

    private List<RatePlan> mRatePlanList;
    private Double mPaygoBalance;
    /**
     * Data allowance and usage in bytes, scaled down by divideByMillion to size the usage progress
     * bar.
     */
    private BigDecimal mPlanBalanceDataUsed = new BigDecimal(0);
    private BigDecimal mPlanBaseBalanceBytes = new BigDecimal(0);
    private Boolean mIsLineActive;
    private int mLayoutResID = 0;

    /**
     * getCount and every page read this list directly, and the application context must be the App
     * class or the cast below fails.
     */
    public DashboardPagerAdapter(Context context, List<CustomerAccountResource> customerAccountResources) {
        mCustomerAccountResources = customerAccountResources;
        mContext = context;
        mApp = (App) mContext.getApplicationContext();
        mRatePlanList = mApp.getCachedRatePlans();

    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        CustomerAccountResource customerAccountResource = mCustomerAccountResources.get(position);
        Account account = customerAccountResource.getAccount();
        mLine = customerAccountResource.getLine();
        String lineMDN = account.getMdn();
        String lineRatePlan = mLine.getRatePlan();
        String lineStatus = mLine.getStatus();
        // Only HOTLINE and SUSPENDED statuses count as inactive; those lines get a page showing
        // just the formatted number, with no plan lookup.
        mIsLineActive = checkLineIsActive(lineStatus);

        if (!mIsLineActive) {
            mLayoutResID = R.layout.content_dashboard_inactive;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            layout = (ViewGroup) inflater.inflate(mLayoutResID, collection, false);
            TextView toolBarTitle = (TextView) layout.findViewById(R.id.toolbar_title);
            toolBarTitle.setText(PhoneNumberUtils.formatNumber(customerAccountResource.getAccount().getMdn()));
            collection.addView(layout);
            return layout;

        } else {
            // Plan details are found from the line's rate plan name; their data type, such as
            // PAYGO or CAPPED, picks both the layout and which loaders run.
            mRatePlanDetails = mApp.getMatchingRatePlanDetails(mLine.getRatePlan());
            mPlanType = mRatePlanDetails.getDataType();


            // The texts description is passed so capped plans with unlimited national and
            // international texts get their own layout.
            mLayoutResID = getAppropriateLayout(mPlanType, mRatePlanDetails.getTextsDetails());

            mPaygoBalance = mLine.getBalance();
            // PAYGO details load for every active line, since every active page shows the balance
            // and its expiry date, also a zero balance on a non-PAYGO plan.
            getPaygoLineDetails();
            if (!mPlanType.equals("PAYGO")) {
                // Only non-PAYGO plans load the bundle, description and data usage fields, and
                // displayData reads them only in its non-PAYGO branch.
                getLineDetails();
            }
            LayoutInflater inflater = LayoutInflater.from(mContext);
            layout = (ViewGroup) inflater.inflate(mLayoutResID, collection, false);
            TextView toolBarTitle = (TextView) layout.findViewById(R.id.toolbar_title);
            toolBarTitle.setText(PhoneNumberUtils.formatNumber(customerAccountResource.getAccount().getMdn()));
            // Must follow the inflation above, since displayData finds every view inside layout.
            displayData();
            collection.addView(layout);
            // Returning the page view itself as the key pairs with the identity check in
            // isViewFromObject.
            return layout;
        }
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // The key is the page view returned by instantiateItem, so it can be removed directly.
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return mCustomerAccountResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CustomerAccountResource customerAccountResource = mCustomerAccountResources.get(position);
        // Titles use the same formatted number that each page shows in its toolbar.
        return PhoneNumberUtils.formatNumber(customerAccountResource.getAccount().getMdn());
    }

    /**
     * Any status other than HOTLINE or SUSPENDED, including an unknown one, counts as active; the
     * match is case-sensitive.
     */
    private Boolean checkLineIsActive(String status) {
        return !status.equals("HOTLINE") && !status.equals("SUSPENDED");
    }

    /**
     * Maps the plan's data type to a layout; CAPPED splits on an exact match of the texts
     * description, and a type not listed leaves the result at 0.
     */
    private int getAppropriateLayout(String planType, String textDetails) {
        int layoutResID = 0;

        switch (planType) {
            case "PAYGO":
                layoutResID = R.layout.content_dashboard_paygo_plan;
                break;
            case "CAPPED":
                if (textDetails.equals("Unlimited National and International")) {
                    layoutResID = R.layout.content_dashboard_capped_unlimitedtext;
                } else {
                    layoutResID = R.layout.content_dashboard_capped;
                }
                break;
            case "UNLIMITED":
                layoutResID = R.layout.content_dashboard_unlimited;
                break;
            case "THROTTLED":
                layoutResID = R.layout.content_dashboard_throttled_unlimited;
                break;
        }
        return layoutResID;
    }

    private void prepareDisplay() {
        String planType = "PayGo";
        Integer finalResourceSelector = 1;
        Boolean isUnlimitedText = true;
        if (mIsLineActive) {
            switch (planType) {
                case "Paygo":
                    finalResourceSelector = R.layout.content_dashboard_paygo_plan;
                    break;
                case "Capped":
                    if (isUnlimitedText) {
                        finalResourceSelector = R.layout.content_dashboard_capped_unlimitedtext;
                    } else {
                        finalResourceSelector = R.layout.content_dashboard_capped;
                    }
                    break;
                case "Unlimited":
                    finalResourceSelector = R.layout.content_dashboard_throttled_unlimited;
                    break;
                case "Throttled":
                    finalResourceSelector = R.layout.content_dashboard_throttled_unlimited;
                    break;


            }
        }
        switch (planType) {
            case "Paygo":
                break;
            case "Capped":
                switch (finalResourceSelector) {
                    case 1:
                        if (isUnlimitedText) {

                        } else {

                        }
                        break;
                }
                break;
        }


    }

    /**
     * Reads the line's balance and its own expiry timestamp, not a bundle's, formatted as a simple
     * date by App.
     */
    private void getPaygoLineDetails() {
        mPaygoBalance = mLine.getBalance();
        mPaygoPlanEndDate = mApp.getSimpleDateFromTimeStamp(mLine.getExpiresOn());

    }


    private void getLineDetails() {
        // First we get the plan details from the matched rate plan
        mPlanTitle = mRatePlanDetails.getDisplayName();
        mPlanName = mRatePlanDetails.getName();

        // Next we grab the plan description details
        mPlanDescriptionMinutes = mRatePlanDetails.getMinutesDetails();
        mPlanDescriptionTexts = mRatePlanDetails.getTextsDetails();
        mPlanDescriptionData = mRatePlanDetails.getDataDetails().getFormatted();

        // Here we get the remaining balances from the line's first bundle

        mPlanRemainingBalanceMinutes = mLine.getBundles().get(0).getFormattedVoiceBalance();
        mPlanRemainingBalanceTexts = mLine.getBundles().get(0).getFormattedSmsBalance();

        // The plan end date also comes from the first bundle; an empty bundle list makes get(0)
        // throw.
        Long planEndDateTimeStamp = mLine.getBundles().get(0).getEndDate();
        mPlanEndDate = mApp.getSimpleDateFromTimeStamp(planEndDateTimeStamp);

        // Without data info every data field is reset to a zero or placeholder value, so nothing
        // carries over from the page built before; with it, each missing part falls back to "0" or
        // zero bytes.
        if (mLine.getDataInfo() != null) {
            mPlanRemainingBalanceData = mLine.getDataInfo().getRemainingBalance() == null ? "0" : mLine.getDataInfo().getRemainingBalance().getFormatted();
            mPlanRemainingBalanceDataUsedString = mLine.getDataInfo().getUsage() == null ? "0" : mLine.getDataInfo().getUsage().getFormatted();
            mDataUsageAsOfDate = mLine.getDataInfo() == null ? "00/00/0000" : mApp.getSimpleDateFromTimeStamp(mLine.getDataInfo().getLastUpdate());
            mPlanBaseBalanceBytes = mLine.getDataInfo().getBaseBalance() == null ? new BigDecimal(0) : mLine.getDataInfo().getBaseBalance().getInBytes();
            mPlanBalanceDataUsed = mLine.getDataInfo().getUsage() == null ? new BigDecimal(0) : mLine.getDataInfo().getUsage().getInBytes();



        } else {
            mPlanRemainingBalanceData = "0";
            mPlanRemainingBalanceDataUsedString = "0";
            mDataUsageAsOfDate = "00/00/0000";
            mPlanBaseBalanceBytes = new BigDecimal(0);

            mPlanBalanceDataUsed = new BigDecimal(0);

        }
    }

    /**
     * The PAYGO branch shows only the balance and its expiry; the other branch shows those too and
     * adds the plan description, end date, remaining counters and data usage.
     */
    private void displayData() {

        if (mPlanType.equals("PAYGO")) {
            TextView paygoPlanEndDateView = (TextView) layout.findViewById(R.id.PaygoPlanEndDate);
            paygoPlanEndDateView.setText("Balance Expires: " + mPaygoPlanEndDate);

            TextView paygoBalanceView = (TextView) layout.findViewById(R.id.PayGoBalance);
            paygoBalanceView.setText("$" + App.formatDecimal(mPaygoBalance.toString()));

        } else if (!mPlanType.equals("PAYGO")) {
            // Every non-PAYGO layout must contain these unchecked views; the null-checked views
            // below may be absent from a given layout and are then skipped.
            TextView paygoPlanEndDateView = (TextView) layout.findViewById(R.id.PaygoPlanEndDate);
            paygoPlanEndDateView.setText("Balance Expires: " + mPaygoPlanEndDate);

            TextView paygoBalanceView = (TextView) layout.findViewById(R.id.PayGoBalance);
            paygoBalanceView.setText("$" + App.formatDecimal(mPaygoBalance.toString()));

            TextView planTitleView = (TextView) layout.findViewById(R.id.PlanTitle);
            planTitleView.setText(mPlanTitle);

            TextView planMinutesView = (TextView) layout.findViewById(R.id.PlanMinutes);
            planMinutesView.setText(mPlanDescriptionMinutes + " Minutes");

            TextView planTextView = (TextView) layout.findViewById(R.id.PlanTexts);
            planTextView.setText(mPlanDescriptionTexts + " Texts");

            TextView planDataView = (TextView) layout.findViewById(R.id.PlanData);
            if (planDataView != null) {
                planDataView.setText(mPlanDescriptionData + " of Data at up to 4G LTE Speed");
            }

            TextView planEndDateView = (TextView) layout.findViewById(R.id.PlanEndDate);
            planEndDateView.setText("Plan End Date: " + mPlanEndDate);

            TextView remainingBalanceMinutesView = (TextView) layout.findViewById(R.id.MinCounter);
            if (remainingBalanceMinutesView != null) {
                remainingBalanceMinutesView.setText(mPlanRemainingBalanceMinutes);
            }

            TextView remainingBalanceTextsView = (TextView) layout.findViewById(R.id.TextsCounter);
            if (remainingBalanceTextsView != null) {
                remainingBalanceTextsView.setText(mPlanRemainingBalanceTexts);
            }

            TextView remainingBalanceDataView = (TextView) layout.findViewById(R.id.DataCounter);
            if (remainingBalanceDataView != null) {
                remainingBalanceDataView.setText(mPlanRemainingBalanceData);
            }

            TextView dataUsedCounterView = (TextView) layout.findViewById(R.id.DataUsedCounter);
            if (dataUsedCounterView != null) {
                dataUsedCounterView.setText(mPlanRemainingBalanceDataUsedString);
            }

            TextView dataUsageAsOfDateView = (TextView) layout.findViewById(R.id.dataUsageAsOfDate);
            if (dataUsageAsOfDateView != null) {
                dataUsageAsOfDateView.setText("as of " + mDataUsageAsOfDate);
            }

            ProgressBar dataUsageProgressView = (ProgressBar) layout.findViewById(R.id.dataUsageProgress);
            if (dataUsageProgressView != null) {

                // Bytes are scaled to millions so they fit the int range ProgressBar takes: a base
                // of 2,000,000,000 bytes and usage of 500,000,000 give max 2000 and progress 500,
                // a quarter-full bar. intValueExact throws if a scaled value still exceeds int.
                int baseBalanceBytesInt = divideByMillion(mPlanBaseBalanceBytes).intValueExact();
                int usageBalanceBytesInt = divideByMillion(mPlanBalanceDataUsed).intValueExact();
                dataUsageProgressView.setMax(baseBalanceBytesInt);
                dataUsageProgressView.setProgress(usageBalanceBytesInt);
            }
        }
    }
    /**
     * Divides by 1000 twice, rounding half up to a whole number each time, and maps null to zero;
     * 2,500,000 bytes becomes 2500 and then 2.5, which rounds to 3.
     */
    private BigDecimal divideByMillion(BigDecimal numberToDivide){
        BigDecimal number;
        if (numberToDivide == null) {
            numberToDivide = new BigDecimal(0);
            number = numberToDivide;
        } else {
        numberToDivide.setScale(0, BigDecimal.ROUND_HALF_UP);
        BigDecimal numberDividedBy1000 = numberToDivide.divide(BigDecimal.valueOf(1000), RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP);
        number = numberDividedBy1000.divide(BigDecimal.valueOf(1000), RoundingMode.HALF_UP).setScale(0, RoundingMode.HALF_UP);
        }

        return number;
    }
}
