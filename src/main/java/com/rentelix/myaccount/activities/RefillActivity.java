/*
 * Lists the cached rate plans for the phone number passed in by the caller and opens a detail
 * screen for the tapped plan. onCreate formats the incoming number, binds the cached plan list to
 * a ProductsAdapter and registers a click listener. The listener sends PAYGO plans to
 * PaygoActivity and every other plan to PlanDetailsActivity. Both targets get the list position
 * and the formatted number, not the plan object.
 */
package com.rentelix.myaccount.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.helpers.DrawerUtil;
import com.rentelix.myaccount.helpers.ProductsAdapter;
import com.rentelix.myaccount.models.plans.RatePlan;

import java.util.List;

public class RefillActivity extends AppCompatActivity {

    private App mApp;
    private Context mContext;
    Retrofit2Client retrofit2Client = Retrofit2Client.getInstance();
    public Drawer result;
    private DrawerUtil mDrawerUtil;
    ProductsAdapter adapter;
    /**
     * The same list is handed to the adapter, so a row position is also an index into this list.
     */
    private List<RatePlan> mRatePlanList;
    private ListView mPlansList;
    private TextView mMDNView;
    private View mProgressView;
    String mMDN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refill);



        // App-Level Dependencies
        mApp = (App)getApplicationContext();
        mContext = this;

        // Designate View Objects
        mProgressView = findViewById(R.id.dashboard_progress);
        mPlansList = (ListView)findViewById(R.id.plansList);

        // Grab MDN extra passed by the calling Activity
        Intent intent = getIntent();
        mMDN = intent.getStringExtra("currentMDN");
        // The raw "currentMDN" extra is replaced by the App's formatted form, and the formatted
        // string is both displayed and passed on to the next screens.
        mMDN = mApp.getFormattedPhoneNumber(mMDN);
        mMDNView = (TextView) findViewById(R.id.mdn);
        mMDNView.setText(mMDN);


        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Store Locator");
        toolbar.setTitleTextColor(ResourcesCompat.getColor(getResources(), R.color.PPWhite, null));
        setSupportActionBar(toolbar);
        // As on the profile screen, only the custom view shows, so the visible title is the "Buy a
        // Plan" text set on its title view.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title)).setText("Buy a Plan");


        // Pull Rate Plans from Cache & Display
        mRatePlanList = mApp.getCachedRatePlans();
        adapter = new ProductsAdapter(this, mRatePlanList, false);
        mPlansList.setAdapter(adapter);



        // Handle on click for individual rate plans here
        mPlansList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Safe to index directly because the adapter was built from mRatePlanList, so row
                // positions match list indexes.
                RatePlan ratePlan = mRatePlanList.get(position);

                // If the data type is PAYGO
                if(ratePlan.getDataType().equals("PAYGO")) {

                    // Send Intent to Open PAYGO Activity
                    Intent intent = new Intent(RefillActivity.this, PaygoActivity.class);

                    // Pass position
                    intent.putExtra("ratePlanSelected", position);
                    // Pass MDN
                    intent.putExtra("currentMDN", mMDN);
                    startActivity(intent);

                // Standard Prepaid Plan
                }else {

                    // Send Intent to Open Plan Details Activity
                    Intent intent = new Intent(RefillActivity.this, PlanDetailsActivity.class);
                    // Pass position
                    intent.putExtra("ratePlanSelected", position);
                    // Pass MDN
                    intent.putExtra("currentMDN", mMDN);
                    startActivity(intent);
                }
            }
        });

    }


}
