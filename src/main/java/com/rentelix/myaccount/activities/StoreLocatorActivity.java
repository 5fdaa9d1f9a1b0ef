/*
 * Turns the search text into a coordinate through App, asks the back end for dealers near it and
 * lists them. mAdapter is created only when a dealers reply arrives, and rows only exist once that
 * adapter is set, so the click listener never sees it null. Each successful search builds a new
 * adapter, which drops any earlier selection.
 */
package com.rentelix.myaccount.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.helpers.DrawerUtil;
import com.rentelix.myaccount.helpers.StoreLocatorAdapter;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.dealers.Content;
import com.rentelix.myaccount.models.dealers.Dealers;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Finds the dealers nearest to a ZIP code or address; tapping a row highlights it.
 */
public class StoreLocatorActivity extends AppCompatActivity {

    Retrofit2Client retrofit2Client = Retrofit2Client.getInstance();

    private App mApp;
    private EditText mSearchView;
    private ListView mDealersList;
    /**
     * Null until the first successful search; it is set together with the list's adapter.
     */
    private StoreLocatorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_locator);

        mApp = (App) getApplicationContext();

        // Designate View Objects
        mSearchView = (EditText) findViewById(R.id.storeSearch);
        mDealersList = (ListView) findViewById(R.id.dealersList);

        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText("Store Locator");

        // Build Drawer
        DrawerUtil.getDrawer(this, toolbar);

        mDealersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped row position to the adapter, which holds the selection for the
                // current result list.
                mAdapter.setSelection(position);
            }
        });
    }

    //-----OnClick Methods----//

    public void searchButtonClick(View v) {

        // A null coordinate is treated as no match, and no request is sent.
        LatLng location = mApp.getLocationFromAddress(this, mSearchView.getText().toString());
        if (location == null) {
            mSearchView.setError("Location not found");
        } else {
            getDealersFromAPI(location);
        }
    }

    //---- API Call Methods ----//

    private void getDealersFromAPI(LatLng location) {

        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        // Latitude and longitude go to the API as separate parameters, alongside the user token.
        Call<Dealers> jsonObjectCall = pagePlusAPIService.getDealersByLatLong(mApp.getCachedUserToken(),
                location.latitude, location.longitude);

        jsonObjectCall.enqueue(new retrofit2.Callback<Dealers>() {

            @Override
            public void onResponse(Call<Dealers> call, Response<Dealers> response) {

                int statusCode = response.code();
                if (statusCode == 200) {
                    // The reply's content list is copied into a new ArrayList before it reaches
                    // the adapter, so that list must not be null.
                    mAdapter = new StoreLocatorAdapter(new ArrayList<Content>(response.body().getContent()),
                            StoreLocatorActivity.this);
                    mDealersList.setAdapter(mAdapter);
                } else {
                    Log.d("StoreLocatorActivity", "FAILED TO GET DEALERS, STATUS CODE: " + statusCode);
                    // Any non-200 status shows a long snackbar and leaves the earlier results in
                    // place.
                    Snackbar.make(mDealersList, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Dealers> call, Throwable t) {
                Log.d("StoreLocatorActivity", "onFailure: " + t.getMessage());
                Snackbar.make(mDealersList, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }
}
