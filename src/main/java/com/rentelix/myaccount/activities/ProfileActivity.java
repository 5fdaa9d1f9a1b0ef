/*
 * Shows the signed-in customer's profile in editable fields and sends edits back through the
 * Retrofit API service. onCreate fills the form with an asynchronous customer fetch. The update
 * button opens a password dialog; its submit reads the fields into a Customer_ and sends it with
 * updateProfile. The typed password is kept in mPassword, which both getCustomerObject and
 * refreshUserToken read. On a 401, refreshUserToken signs in again and resends the same object.
 * All results arrive on Retrofit callbacks and are shown as dialogs or as snackbars anchored on
 * the form view.
 */
package com.rentelix.myaccount.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.helpers.DrawerUtil;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.TokenResponse;
import com.rentelix.myaccount.models.customer.Address;
import com.rentelix.myaccount.models.customer.Customer;
import com.rentelix.myaccount.models.customer.Customer_;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Client from Retrofit2Client.getInstance(); it supplies the API service used by the profile
     * fetch, the update and the token refresh.
     */
    Retrofit2Client retrofit2Client = Retrofit2Client.getInstance();

    //UI
    private View mProgressView, mProfileForm;
    private EditText mFirstName, mLastName, mContactPhoneNum, mAddress, mAddress2, mCity, mState, mPostalCode, mDOB, mEmailAddress;

    public Drawer result;
    private DrawerUtil mDrawerUtil;

    private Context mContext;
    private App mApp;
    /**
     * Last non-empty password submitted in the dialog, null until the first submit; read both when
     * building the update body and when asking for a fresh user token.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);


        // Kept so the anonymous listeners and callbacks below can build dialogs and intents with
        // this activity as their context.
        mContext = this;


        // Designate View Objects
        mProgressView = findViewById(R.id.dashboard_progress);
        mProfileForm = findViewById(R.id.profileForm);
        mFirstName = (EditText) findViewById(R.id.firstName);
        mLastName = (EditText) findViewById(R.id.lastName);
        mContactPhoneNum = (EditText) findViewById(R.id.contactPhoneNumber);
        mAddress = (EditText) findViewById(R.id.address);
        mAddress2 = (EditText) findViewById(R.id.address2);
        mCity = (EditText) findViewById(R.id.city);
        mState = (EditText) findViewById(R.id.state);
        mPostalCode = (EditText) findViewById(R.id.postalCode);
        mEmailAddress = (EditText) findViewById(R.id.emailAddress);


        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("PROFILE");
        toolbar.setTitleTextColor(ResourcesCompat.getColor(getResources(), R.color.PPWhite, null));
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM replaces the display options with only the custom view, so the
        // visible title is the text set on the actionbar_login title view, not the toolbar or
        // action bar title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        getSupportActionBar().setTitle(R.string.ActionBarTitle_Dashboard);
        ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title)).setText("Profile");

        // Build Drawer
        mDrawerUtil = new DrawerUtil();
        mDrawerUtil.getDrawer(this, toolbar);


        // The application object must be an App or this cast throws; it holds the cached tokens
        // and user name that the API calls below read.
        mApp = (App)getApplicationContext();

        // Must run after mApp is set because it reads the cached token; the call is asynchronous,
        // so the fields stay empty until the response arrives.
        getUserDataFromAPI();
    }


    //-----OnClick Methods----//

    public void updateButtonClick(View v) {

        // Show Password Dialog
        showPasswordDialog();
    }


    //---- API Call Methods ----//

    private void getUserDataFromAPI() {


        // --- Setup Access to your API
        String authentication = mApp.getCachedUserToken();
        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        // The cached user token is passed as the authorization argument unchanged, with no "Bearer
        // " prefix, whereas updateProfile builds its header with that prefix.
        Call<Customer> jsonObjectCall = pagePlusAPIService.getCustomer(authentication);

        // --- EXECUTE Network Request, and Handle Response
        jsonObjectCall.enqueue(new retrofit2.Callback<Customer>() {

            @Override
            public void onResponse(Call<Customer> call, Response<Customer> response) {

                int statusCode = response.code();
                // Only 200 fills the form, and 401 is handled below; any other code leaves the
                // fields unchanged with no message. Names and address lines come from the nested
                // Address, while phone number and email come from the customer itself.
                if (statusCode == 200) {
                    Customer_ customer = response.body().getCustomer();
                    response.body().getCustomer().getUsername();
                    mFirstName.setText(customer.getAddress().getFirstName());
                    mLastName.setText(customer.getAddress().getLastName());
                    mContactPhoneNum.setText(customer.getContactNumber());
                    mAddress.setText(customer.getAddress().getAddress1());
                    mAddress2.setText(customer.getAddress().getAddress2());
                    mCity.setText(customer.getAddress().getCity());
                    mState.setText(customer.getAddress().getState());
                    mPostalCode.setText(customer.getAddress().getPostalCode());
                    mEmailAddress.setText(customer.getEmail());

                } else if (statusCode == 401) {
                    // On 401 the App is asked for an app token; the customer fetch is not repeated
                    // here.
                    mApp.getAppToken();
                }
            }

            @Override
            public void onFailure(Call<Customer> call, Throwable t) {
                Log.d(this.getClass().getSimpleName(), "onFailure: " + t.getMessage());
                // An indefinite snackbar stays until dismissed or replaced, since the form has
                // nothing to show without the network.
                Snackbar.make(mProfileForm, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();

                return;
            }
        });
    }

    /**
     * Builds the update body from the current field text plus mPassword. getText().toString()
     * gives "" for a blank field, so an empty city box is sent as city "" rather than null.
     * wantsCommunication is always passed as null.
     */
    private Customer_ getCustomerObject() {

        String first = mFirstName.getText().toString();
        String last = mLastName.getText().toString();
        String email = mEmailAddress.getText().toString();
        String password = mPassword;
        String address1 = mAddress.getText().toString();
        String address2 = mAddress2.getText().toString();
        String city = mCity.getText().toString();
        String state = mState.getText().toString();
        String postalCode = mPostalCode.getText().toString();
        String contactNumber = mContactPhoneNum.getText().toString();
        Boolean wantsCommunication = null;
        Address customerAddressObject = new Address(address1, city, state, postalCode);
        customerAddressObject.setAddress2(address2);
        customerAddressObject.setFirstName(first);
        customerAddressObject.setLastName(last);
        return new Customer_(password, customerAddressObject, contactNumber, email,
                wantsCommunication);
    }

    /**
     * customer is final so the callback can send the same object again on a 401.
     */
    private void updateProfile(final Customer_ customer) {


        // Mode 0 is MODE_PRIVATE. If no user token is stored, the default makes the header "Bearer
        // None", and the server's answer to that takes the 401 path below.
        SharedPreferences settings = getSharedPreferences(getString(R.string.Shared_Prefs_Name), 0);
        String authHeader = "Bearer " + settings.getString(getString(R.string.Shared_Prefs_User_Token_Name), "None");


        // --- Setup Access to your API
        PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
        Call<ResponseBody> jsonObjectCall = pagePlusAPIService.updateCustomer(authHeader, customer);

        // --- EXECUTE Network Request, and Handle Response
        jsonObjectCall.enqueue(new retrofit2.Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                int statusCode = response.code();
                // 204 is the only code treated as success. 400 shows a dialog, 401 retries once a
                // new user token is stored, and any other code gets a snackbar and a log line.
                if (statusCode == 204) {
                    // Customer Successfully Updated
                    successfulAlert();
                } else if (statusCode == 400) {
                    // Bad Request
                    displayWarningAlert( mContext, "Something went wrong", getString(R.string.network_error_message ), "Done");
                }
                else if (statusCode == 401) {
                    // Token Expired. Get a new one from API and try again
                    mApp.getAppToken();
                    // The update carries the user token, so a new user token is asked for with
                    // the password just typed, and the same customer object is sent again only
                    // once that token is stored.
                    refreshUserToken(customer);

                } else {
                    // Error has occurred, let user know
                    Snackbar.make(mProfileForm, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                    Log.d(getClass().getSimpleName(), "FAILED TO UPDATE PROFILE, STATUS CODE: " + statusCode);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.d(this.getClass().getSimpleName(), "onFailure: " + t.getMessage());
                Snackbar.make(mProfileForm, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();

                return;
            }
        });
    }

    /**
     * Signs the user in again with the cached user name and the password typed in the dialog, as
     * LoginActivity does, stores the new user token and then sends the update again.
     */
    private void refreshUserToken(final Customer_ customer) {

        // requestUserToken is a static call on LoginActivity that returns an unsent Call. It uses
        // the cached user name and mPassword, so it depends on the dialog having stored a password
        // before the update was sent.
        LoginActivity.requestUserToken(mApp.getCachedUserName(), mPassword).enqueue(new retrofit2.Callback<TokenResponse>() {

            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {

                int statusCode = response.code();
                if (statusCode == 200) {
                    // The new token is saved before updateProfile runs, and updateProfile builds
                    // its header at call time. Each further 401 starts another sign-in and resend.
                    mApp.saveUserToken(response.body().getAccessToken());
                    updateProfile(customer);
                } else {
                    // Any sign-in status other than 200 ends the retry here; the update is not
                    // sent again.
                    Snackbar.make(mProfileForm, R.string.error_network_problem, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                Snackbar.make(mProfileForm, R.string.error_network_problem, Snackbar.LENGTH_INDEFINITE).show();
            }
        });
    }

    //---- REMAINING METHODS ----//

    private void showPasswordDialog() {

        // Inflate Custom Dialog View
        LayoutInflater li = LayoutInflater.from(mContext);
        // Inflated with no parent because the builder attaches it as the dialog content through
        // setView.
        View promptsView = li.inflate(R.layout.content_enter_password, null);

        // Initialize Alert Dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // Back presses and outside taps do not close the dialog; only Cancel or a non-empty submit
        // does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(promptsView);

        // Initialize View Objects
        final EditText userInput = (EditText) promptsView.findViewById(R.id.password);
        Button cancelButton = (Button) promptsView.findViewById(R.id.cancelButton);
        Button submitButton = (Button) promptsView.findViewById(R.id.submitButton);

        // Initialize Alert Dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // OnClickListener for CANCEL Button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancel closes the dialog without sending anything, and leaves any password
                // stored by an earlier submit in mPassword.
                alertDialog.cancel();
            }
        });

        // OnClickListener for SUBMIT Button
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Get the users input and assign to instance variable
                mPassword = userInput.getText().toString();

                // If the password is not empty
                if (!mPassword.isEmpty()) {

                    // Cancel dialog
                    alertDialog.cancel();

                    // Build updated customer object
                    Customer_ customerObject = getCustomerObject();

                    // Send Update Request
                    updateProfile(customerObject);
                } else {
                    // Set Error on password
                    userInput.setError("Password Required");
                }
            }
        });

        // show the Alert Dialog
        alertDialog.show();
    }

    /**
     * Shows the given message under a fixed title; Done only closes the dialog, and statusCode
     * does not change what is shown.
     */
    private void unsuccessfulAlert(int statusCode, String message) {

        new AlertDialog.Builder(mContext)
                .setTitle("Something Went Wrong")
                .setMessage(message)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Puts the message in a custom TextView set as the dialog content instead of using setMessage,
     * so that web addresses in the text can be tapped.
     */
    private void displayWarningAlert( Context context, String title,  String messageText, String buttonText) {


        TextView message= new TextView(context);
        SpannableString linkedText = new SpannableString(messageText);
        // Linkify turns web URLs in the text into URL spans; the LinkMovementMethod on the next
        // line is what makes tapping a span open it.
        Linkify.addLinks(linkedText, Linkify.WEB_URLS);
        message.setText(linkedText);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Left padding of 50 and top of 15, in pixels, line the custom message up under the dialog
        // title.
        message.setPadding(50,15,0,0);
        new SpannableString(messageText);

        TextView textView =(TextView) new AlertDialog.Builder(context).setTitle(title).setView(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show()
                .findViewById(android.R.id.message);


        textView.setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * Called only after a 204 from the update; it reports success and then leaves this screen.
     */
    public void successfulAlert() {

        AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
        alertDialog.setTitle("SUCCESS!");
        alertDialog.setMessage("Your profile has been updated!");

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(mContext, DashboardActivity.class);
                        // NEW_TASK with CLEAR_TASK removes the existing task, so Back from the
                        // dashboard does not return to this profile screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });

        alertDialog.show();
    }

}
