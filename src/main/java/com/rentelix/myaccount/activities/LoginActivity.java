/*
 * Signs the customer in. The button handler first checks that both fields are filled, then sends a
 * token request with a password grant and waits for it asynchronously. On a 200 reply the token
 * and the credentials go to the App object, the dashboard opens and this screen finishes. A 400 or
 * 401 reply marks the password field, and any other status or a transport failure shows a network
 * snackbar. requestUserToken only builds the call, so each caller decides when to enqueue it.
 */
package com.rentelix.myaccount.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.TokenResponse;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The launcher: signs the customer in with a password grant, keeps the user token and the
 * user name through App, and opens the dashboard.
 */
public class LoginActivity extends AppCompatActivity {


    /**
     * Application object; it holds the cached user name and the user token that other screens read
     * later.
     */
    private App mApp;
    private EditText mUserName, mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mApp = (App) getApplicationContext();

        // Designate View Objects
        mUserName = (EditText) findViewById(R.id.userName);
        mPassword = (EditText) findViewById(R.id.password);
        // Prefills the user name cached by App, which signIn stores after a 200 reply.
        mUserName.setText(mApp.getCachedUserName());

        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText("Sign In");
    }

    //-----OnClick Methods----//

    public void signInButtonClick(View v) {

        String userName = mUserName.getText().toString();
        String password = mPassword.getText().toString();

        // Only the first empty field gets an error, so an empty user name is reported even when
        // the password is empty too, and no request is sent.
        if (userName.isEmpty()) {
            mUserName.setError("User name required");
        } else if (password.isEmpty()) {
            mPassword.setError("Password required");
        } else {
            signIn(userName, password);
        }
    }

    //---- API Call Methods ----//

    /**
     * The user token request: the same client credentials as the app token, with the customer's
     * password grant. ProfileActivity asks for a new token with it too.
     */
    static Call<TokenResponse> requestUserToken(String userName, String password) {

        // The client credentials travel as an HTTP Basic Authorization value: "Basic " followed by
        // the Base64 of id:secret.
        String basicAuth = Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
        // Reuses Uri's query encoding to build a form-encoded body: getEncodedQuery returns the
        // percent-encoded pairs joined with '&'. For example, user "a b" with password "p&q" gives
        // grant_type=password&username=a%20b&password=p%26q.
        String formBody = new Uri.Builder()
                .appendQueryParameter("grant_type", "password")
                .appendQueryParameter("username", userName)
                .appendQueryParameter("password", password)
                .build().getEncodedQuery();

        PagePlusAPI pagePlusAPIService = Retrofit2Client.getInstance().getPagePlusAPIService();
        // The call is returned without being executed.
        return pagePlusAPIService.getTokenAccess(basicAuth, formBody);
    }

    /**
     * The parameters are final because the anonymous callback reads them after this method
     * returns.
     */
    private void signIn(final String userName, final String password) {

        requestUserToken(userName, password).enqueue(new retrofit2.Callback<TokenResponse>() {

            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {

                int statusCode = response.code();
                // Only 200 counts as success. The token has to be saved before the dashboard
                // starts, because later calls read it from App.
                if (statusCode == 200) {
                    Log.d("LoginActivity", "Signed in as " + userName);
                    mApp.saveUserToken(response.body().getAccessToken());
                    mApp.saveUserData(userName, password);
                    startActivity(new Intent(LoginActivity.this, DashboardActivity.class));
                    // finish removes the sign-in screen from the back stack, so pressing back on
                    // the dashboard does not return here.
                    finish();
                } else if (statusCode == 400 || statusCode == 401) {
                    mPassword.setError("Wrong user name or password");
                } else {
                    Log.d("LoginActivity", "Sign in failed, status code: " + statusCode);
                    Snackbar.make(mPassword, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Log.d("LoginActivity", "onFailure: " + t.getMessage());
                Snackbar.make(mPassword, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
