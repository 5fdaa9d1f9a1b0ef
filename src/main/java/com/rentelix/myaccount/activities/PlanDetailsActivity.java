/*
 * Shows one cached rate plan for one phone line, lets the customer buy it and lists that line's
 * orders. onCreate reads the plan index and the line number from the intent, draws the plan
 * through the overridable showPlan and then fetches the orders. A successful purchase fetches them
 * again so the new order shows. Every call sends the cached user token and the line number.
 */
package com.rentelix.myaccount.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.helpers.OrdersAdapter;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.orders.Order;
import com.rentelix.myaccount.models.plans.RatePlan;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows the plan picked in RefillActivity (ratePlanSelected indexes App.getCachedRatePlans()),
 * buys it for the line in currentMDN and lists that line's orders.
 */
public class PlanDetailsActivity extends AppCompatActivity {

    /**
     * Shared client. The service is requested again for each call, so a changed base URL is picked
     * up.
     */
    Retrofit2Client retrofit2Client = Retrofit2Client.getInstance();

    private App mApp;
    private RatePlan mRatePlan;
    private String mMDN;
    private ListView mOrdersList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);

        mApp = (App) getApplicationContext();

        // Grab the plan and the MDN passed by RefillActivity
        Intent intent = getIntent();
        // A missing extra falls back to index 0, the first cached plan. The cached list must hold
        // the index, or get fails.
        mRatePlan = mApp.getCachedRatePlans().get(intent.getIntExtra("ratePlanSelected", 0));
        // There is no default here; without the extra, mMDN is null.
        mMDN = intent.getStringExtra("currentMDN");

        // Designate View Objects
        mOrdersList = (ListView) findViewById(R.id.ordersList);
        ((TextView) findViewById(R.id.mdn)).setText(mMDN);
        // Called from onCreate, so an override such as PaygoActivity's runs before the toolbar is
        // set up and before any orders arrive.
        showPlan(mRatePlan);

        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(mRatePlan.getDisplayName());

        // Orders load once when the screen opens and again after each successful purchase.
        getOrdersFromAPI();
    }

    /**
     * Fills the plan card. mApp must already be set, because the price is formatted through it.
     */
    protected void showPlan(RatePlan ratePlan) {

        ((TextView) findViewById(R.id.PlanTitle)).setText(ratePlan.getDisplayName());
        ((TextView) findViewById(R.id.PlanSubTitle)).setText(mApp.getCurrencyFormattedNumber(ratePlan.getStandardPrice()));
        ((TextView) findViewById(R.id.PlanMinutes)).setText(ratePlan.getMinutesDetails() + " Minutes");
        ((TextView) findViewById(R.id.PlanTexts)).setText(ratePlan.getTextsDetails() + " Texts");
        ((TextView) findViewById(R.id.PlanData)).setText(ratePlan.getDataDetails().getFormatted() + " of Data up to 4G LTE");
    }

    //-----OnClick Methods----//

    public void buyButtonClick(View v) {

        // Only the product code is set on the order; the line number travels separately as a call
        // parameter.
        Order order = new Order();
        order.setProductCode(mRatePlan.getCode());
        submitOrderToAPI(order);
    }

    //---- API Call Methods ----//

    private void submitOrderToAPI(Order order) {

        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        // The user token is passed on each call; it is not added by the client.
        Call<ResponseBody> jsonObjectCall = pagePlusAPIService.submitOrder(mApp.getCachedUserToken(), mMDN, order);

        jsonObjectCall.enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int statusCode = response.code();
                // Both 200 and 201 count as a placed order; any other status shows the network
                // error.
                if (statusCode == 200 || statusCode == 201) {
                    Snackbar.make(mOrdersList, "Your order has been placed", Snackbar.LENGTH_LONG).show();
                    // Fetches the orders again so the list includes the new one; on success the
                    // adapter is replaced.
                    getOrdersFromAPI();
                } else {
                    Log.d("PlanDetailsActivity", "FAILED TO SUBMIT ORDER, STATUS CODE: " + statusCode);
                    Snackbar.make(mOrdersList, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d("PlanDetailsActivity", "onFailure: " + t.getMessage());
                // Indefinite, unlike the long snackbar shown for a bad status, so it stays until
                // it is dismissed or replaced.
                Snackbar.make(mOrdersList, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }

    private void getOrdersFromAPI() {

        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        Call<List<Order>> jsonObjectCall = pagePlusAPIService.getOrders(mApp.getCachedUserToken(), mMDN);

        jsonObjectCall.enqueue(new retrofit2.Callback<List<Order>>() {

            @Override
            public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {

                int statusCode = response.code();
                if (statusCode == 200) {
                    mOrdersList.setAdapter(new OrdersAdapter(PlanDetailsActivity.this, response.body()));
                } else {
                    Log.d("PlanDetailsActivity", "FAILED TO GET ORDERS, STATUS CODE: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<List<Order>> call, Throwable t) {
                Log.d("PlanDetailsActivity", "onFailure: " + t.getMessage());
                Snackbar.make(mOrdersList, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }
}
