/*
 * Fetches the customer's lines asynchronously on create and shows one pager page per line. The
 * list from the reply and the pager's adapter are set together, so a page index is also a list
 * index. The refill button uses that index to pass the line's MDN to RefillActivity. A failed
 * reply shows a snackbar and leaves the pager empty.
 */
package com.rentelix.myaccount.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.helpers.DashboardPagerAdapter;
import com.rentelix.myaccount.helpers.DrawerUtil;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.dashboard.CustomerAccountResource;
import com.rentelix.myaccount.models.dashboard.Dashboard;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One page per line of the customer, from the lines call; the button under the pages opens
 * RefillActivity for the line on screen.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * The shared client instance from Retrofit2Client.getInstance.
     */
    Retrofit2Client retrofit2Client = Retrofit2Client.getInstance();

    private App mApp;
    private View mProgressView;
    private ViewPager mViewPager;
    /**
     * Null until the lines call answers with 200; the refill button does nothing until then.
     */
    private List<CustomerAccountResource> mCustomerAccountResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        mApp = (App) getApplicationContext();

        // Designate View Objects
        mProgressView = findViewById(R.id.dashboard_progress);
        mViewPager = (ViewPager) findViewById(R.id.dashboardPager);

        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(R.string.ActionBarTitle_Dashboard);

        // Build Drawer
        DrawerUtil.getDrawer(this, toolbar);

        getLinesFromAPI();
    }

    //-----OnClick Methods----//

    public void refillButtonClick(View v) {

        // A tap before the lines arrive, or when there are none, is ignored.
        if (mCustomerAccountResources == null || mCustomerAccountResources.isEmpty()) {
            return;
        }
        // The page index is valid for the list because the adapter was built from this same list.
        CustomerAccountResource customerAccountResource = mCustomerAccountResources.get(mViewPager.getCurrentItem());
        Intent intent = new Intent(this, RefillActivity.class);
        intent.putExtra("currentMDN", customerAccountResource.getAccount().getMdn());
        startActivity(intent);
    }

    //---- API Call Methods ----//

    private void getLinesFromAPI() {

        mProgressView.setVisibility(View.VISIBLE);
        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        // The token cached by App authorizes the call.
        Call<Dashboard> jsonObjectCall = pagePlusAPIService.getAllLines(mApp.getCachedUserToken(), true);

        // enqueue runs the call in the background; Retrofit on Android delivers the callbacks on
        // the main thread, so the views below can be touched directly.
        jsonObjectCall.enqueue(new retrofit2.Callback<Dashboard>() {

            @Override
            public void onResponse(Call<Dashboard> call, Response<Dashboard> response) {

                // The progress view is hidden on every reply, successful or not.
                mProgressView.setVisibility(View.GONE);
                int statusCode = response.code();
                // Only 200 counts as success; any other status, including other 2xx codes, shows
                // the error.
                if (statusCode == 200) {
                    mCustomerAccountResources = response.body().getEmbedded().getCustomerAccountResources();
                    // Setting a new adapter replaces any pages shown before.
                    mViewPager.setAdapter(new DashboardPagerAdapter(DashboardActivity.this, mCustomerAccountResources));
                } else {
                    Log.d("DashboardActivity", "FAILED TO GET LINES, STATUS CODE: " + statusCode);
                    // A failed status shows a long snackbar, while a network failure in onFailure
                    // shows one that stays until dismissed.
                    Snackbar.make(mViewPager, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Dashboard> call, Throwable t) {
                Log.d("DashboardActivity", "onFailure: " + t.getMessage());
                mProgressView.setVisibility(View.GONE);
                Snackbar.make(mViewPager, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }
}
