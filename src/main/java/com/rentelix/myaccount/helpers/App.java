/*
 * Acts as the application object: at start-up it records itself and its context in static fields,
 * makes sure a current TLS security provider is installed, and starts two asynchronous back-end
 * calls, one for a client-credentials OAuth token and one for rate plans. Tokens, the user name
 * and the rate plan list are kept in one private SharedPreferences file, and the token getters
 * read them back with a "Bearer " prefix for use as headers. The rate plan list lives both in
 * memory and as JSON in that file, so readers can fall back to the stored copy until a fetch
 * succeeds. The remaining methods format dates, numbers, phone numbers and addresses, and upload
 * device details.
 */
package com.rentelix.myaccount.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentelix.myaccount.R;
import com.rentelix.myaccount.data.Retrofit2Client;
import com.rentelix.myaccount.interfaces.PagePlusAPI;
import com.rentelix.myaccount.models.DeviceInfo;
import com.rentelix.myaccount.models.TokenResponse;
import com.rentelix.myaccount.models.plans.Plans;
import com.rentelix.myaccount.models.plans.RatePlan;
import com.testfairy.TestFairy;
import com.urbanairship.UAirship;

import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class App extends MultiDexApplication {

	/**
	 * Set in onCreate; getContext returns null if read before the application has been created.
	 */
	private static Context mContext;
	private static App sInstance = null;
	Retrofit2Client retrofit2Client;
	private static String[] sStateAbbrev;
	private static String[] sStates;
	private static SharedPreferences mSettings;

	/**
	 * Written only by the rate plan callback, which Retrofit delivers on the main thread on
	 * Android; stays null until the first successful fetch.
	 */
	public List<RatePlan> mRatePlanList;

	/**
	 * Shared static payload, created in onCreate and refilled by populateDeviceInfo before every
	 * upload, so sendUADeviceInfo must not run before onCreate.
	 */
	public static DeviceInfo mDeviceInfo;




	@Override
	public void onCreate() {

		super.onCreate();

		// Get The Context
		mContext = this;
		// The statics are set before anything else so that code reached from the calls below can
		// already use getContext and getInstance.
		sInstance = this;

		// Get SSL Context
		initializeSSLContext(mContext);

		// Get RetroFit Client
		retrofit2Client = Retrofit2Client.getInstance();

		TestFairy.begin(this, "YOUR_TESTFAIRY_APP_TOKEN");

		mDeviceInfo = new DeviceInfo();
		// Both requests are only enqueued here and run in parallel; the rate plan request uses the
		// saved user token, not the app token being fetched on the line above.
		getAppToken();
		getRatePlanDetails();

	}

	/**
	 * Returns true whenever an active network record exists; its connected state is not checked.
	 */
	public boolean isNetworkConnected() {

		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {

			return false;
		}

		return true;
	}

	public void notImplementedYet(View v) {

		Toast.makeText(
				v.getContext(),
				"This feature is not implemented yet!",
				Toast.LENGTH_LONG
		).show();
	}

	public static Context getContext() {

		return mContext;
	}

	public static App getInstance() {

		return sInstance;
	}

	public void getAppToken() {

		//Create Handle To API calls via retrofit2 Adapter
		PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();

		//Add Application credentials to header using basic authentication
		String basicAuth = Credentials.basic("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
		String grantType = "grant_type=client_credentials";

		//launch call to PagePlus back-end API
		Call<TokenResponse> tokenResponseCall = pagePlusAPIService.getTokenAccess(basicAuth, grantType);

		// Only 200 and 400 are acted on; any other status code and any network failure leave the
		// previously saved token in place.
		tokenResponseCall.enqueue(new Callback<TokenResponse>() {
			@Override
			public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
				int statusCode = response.code();
				TokenResponse tokenResponse = response.body();

				if (statusCode == 200) {
					Log.d("App", "Successfully retrieved OAuth token");
					saveAppToken(tokenResponse.getAccessToken());
				} else if (statusCode == 400) {
					Log.d("App", "GetAppToken Failed: " + response.message());
				}

			}

			@Override
			public void onFailure(Call<TokenResponse> call, Throwable t) {

				// Log error here since request failed
				Log.e("App", "Failed to get OAuth token: " + t.getMessage());

			}
		});
	}

	private void saveAppToken(String pToken) {

		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the token is on disk before the
		// callback returns.
		SharedPreferences settings = getSharedPreferences(getString(R.string.Shared_Prefs_Name), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.Shared_Prefs_App_Token_Name), pToken);
		editor.commit();
	}

	public String getCachedAppToken() {

		SharedPreferences settings = getSharedPrefSettings();
		// If no token was ever saved, the concatenation yields "Bearer null".
		return "Bearer " + settings.getString(getString(R.string.Shared_Prefs_App_Token_Name), null);
	}

	public void saveUserToken(String pToken) {

		SharedPreferences settings = getSharedPreferences(getString(R.string.Shared_Prefs_Name), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getString(R.string.Shared_Prefs_User_Token_Name), pToken);
		editor.commit();
	}

	public void saveUserData(String pUserName, String pPassword) {

		SharedPreferences settings = getSharedPreferences(getString(R.string.Shared_Prefs_Name), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("UserName", pUserName);
		// The password is not kept: nothing needs it after sign-in, and a stored copy would be
		// plain text. A copy left by an earlier version is removed.
		editor.remove("Password");
		editor.commit();
	}

	/**
	 * Returns whatever is stored under "Password", or null; saveUserData removes that key, so
	 * after a sign-in this returns null.
	 */
	public String getCachedPassword() {

		SharedPreferences settings = getSharedPrefSettings();
		return settings.getString("Password", null);
	}

	public String getCachedUserName() {

		SharedPreferences settings = getSharedPrefSettings();
		return settings.getString("UserName", null);
	}

	public String getCachedUserToken() {

		SharedPreferences settings = getSharedPrefSettings();
		// After logOut stores an empty string, this yields "Bearer " with nothing after it; with
		// no saved value it yields "Bearer null".
		return "Bearer " + settings.getString(getString(R.string.Shared_Prefs_User_Token_Name), null);
	}

	public void getRatePlanDetails() {

		//Create Handle To API calls via retrofit2 Adapter
		PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();

		// Uses whatever user token is stored at call time, so on a first launch from onCreate the
		// header may be "Bearer null".
		String tokenAccess = getCachedUserToken();

		//launch call to PagePlus back-end API
		Call<Plans> ratePlanRequest = pagePlusAPIService.getPlanDetails(tokenAccess);
		Log.d("App", "Attempting to get RatePlans");

		ratePlanRequest.enqueue(new Callback<Plans>() {
			@Override
			public void onResponse(Call<Plans> call, Response<Plans> response) {

				int statusCode = response.code();
				Plans plans = response.body();

				if (statusCode == 200) {

					Log.d("App", "Successfully retrieved RatePlan details");
					//get the list of rateplans returned from the backend
					mRatePlanList = plans.getEmbedded().getRatePlans();

					//save the rateplan list to sharedPrefs
					Gson gson = new Gson();
					// The list is persisted as JSON so getCachedRatePlans can rebuild it after a
					// restart, before a new fetch has finished.
					String json = gson.toJson(mRatePlanList);
					SharedPreferences settings = getSharedPrefSettings();
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(getString(R.string.Shared_Prefs_Rate_Plan_List_Name), json);
					editor.commit();

				} else if (statusCode == 400) {

					Log.d("App", "Could Not Retrieve RatePlans from API.  StatusCode = " + statusCode);
				}

			}

			@Override
			public void onFailure(Call<Plans> call, Throwable t) {

				Log.d("App", "Failed to get Plan details: " + t.getMessage());

			}
		});

	}

	/**
	 * Builds a probe RatePlan with only the name set and finds it through contains and indexOf, so
	 * matching depends entirely on RatePlan's equals. Returns null when nothing matches.
	 */
	public RatePlan getMatchingRatePlanDetails(String pRatePlanName) {

		// Set up Rate Plan details from API
		RatePlan ratePlanToFind = new RatePlan();
		RatePlan matchingRatePlan = null;

		//check if we have any rateplan records, if not get more
		if (mRatePlanList == null || mRatePlanList.isEmpty()) {
			// The fetch is asynchronous and is not awaited, so this call still searches the empty
			// or null list and returns null; a later call can succeed once the callback has filled
			// the list.
			getRatePlanDetails();
		} else {
			Log.d("MyAccount", "RatePlans have # record: " + mRatePlanList.size());
		}

		//set the rateplan name for the object we are going to search for
		ratePlanToFind.setName(pRatePlanName);

		//check if the rateplanlist contains the object we need to find
		Boolean matchingRatePlanFound = mRatePlanList != null && mRatePlanList.contains(ratePlanToFind);

		//if the object was found, then get it
		if (matchingRatePlanFound) {

			matchingRatePlan = mRatePlanList.get(mRatePlanList.indexOf(ratePlanToFind));
		}

		return matchingRatePlan;
	}

	/**
	 * Prefers the in-memory list; otherwise reads the stored JSON, where a missing key defaults to
	 * "[]" and gives an empty list.
	 */
	public List<RatePlan> getCachedRatePlans() {

		List<RatePlan> ratePlanList;

		TypeToken<List<RatePlan>> token = new TypeToken<List<RatePlan>>() {
		};

		//check if the rateplan list has values
		if (mRatePlanList == null || mRatePlanList.size() == 0) {
			//check if shared prefs has previously stored some rateplan records
			SharedPreferences settings = getSharedPrefSettings();

			Gson gson = new Gson();
			String json = settings.getString(getString(R.string.Shared_Prefs_Rate_Plan_List_Name), "[]");
			ratePlanList = gson.fromJson(json, token.getType());
		} else {
			// This is the shared field itself, so the sort below reorders mRatePlanList in place
			// for every other reader.
			ratePlanList = mRatePlanList;
		}

		//Sort the List
		Collections.sort(ratePlanList, new RatePlanComparator());
		// return the rate plan list
		return ratePlanList;
	}

	public SharedPreferences getSharedPrefSettings() {

		return getSharedPreferences(getString(R.string.Shared_Prefs_Name), 0);
	}

	/**
	 * Rebuilds both parallel arrays on each call and returns only the names; the abbreviations
	 * stay in the static field, matched by index, so sStateAbbrev[1] "AL" pairs with sStates[1]
	 * "Alabama".
	 */
	public String[] getStatesArray() {

		// 52 slots hold one blank entry at index 0 followed by 51 entries, the 50 states plus DC.
		sStateAbbrev = new String[52];
		sStates = new String[52];
		int index = 0;

		sStateAbbrev[index] = "";
		sStates[index] = "";
		index++;

		sStateAbbrev[index] = "AL";
		sStates[index] = "Alabama";
		index++;

		sStateAbbrev[index] = "AK";
		sStates[index] = "Alaska";
		index++;

		sStateAbbrev[index] = "AZ";
		sStates[index] = "Arizona";
		index++;

		sStateAbbrev[index] = "AR";
		sStates[index] = "Arkansas";
		index++;

		sStateAbbrev[index] = "CA";
		sStates[index] = "California";
		index++;

		sStateAbbrev[index] = "CO";
		sStates[index] = "Colorado";
		index++;

		sStateAbbrev[index] = "CT";
		sStates[index] = "Connecticut";
		index++;

		sStateAbbrev[index] = "DE";
		sStates[index] = "Delaware";
		index++;

		sStateAbbrev[index] = "FL";
		sStates[index] = "Florida";
		index++;

		sStateAbbrev[index] = "GA";
		sStates[index] = "Georgia";
		index++;

		sStateAbbrev[index] = "HI";
		sStates[index] = "Hawaii";
		index++;

		sStateAbbrev[index] = "ID";
		sStates[index] = "Idaho";
		index++;

		sStateAbbrev[index] = "IA";
		sStates[index] = "Iowa";
		index++;

		sStateAbbrev[index] = "IL";
		sStates[index] = "Illinois";
		index++;

		sStateAbbrev[index] = "IN";
		sStates[index] = "Indiana";
		index++;

		sStateAbbrev[index] = "KS";
		sStates[index] = "Kansas";
		index++;

		sStateAbbrev[index] = "KY";
		sStates[index] = "Kentucky";
		index++;

		sStateAbbrev[index] = "LA";
		sStates[index] = "Louisiana";
		index++;

		sStateAbbrev[index] = "ME";
		sStates[index] = "Maine";
		index++;

		sStateAbbrev[index] = "MD";
		sStates[index] = "Maryland";
		index++;

		sStateAbbrev[index] = "MA";
		sStates[index] = "Massachusetts";
		index++;

		sStateAbbrev[index] = "MI";
		sStates[index] = "Michigan";
		index++;

		sStateAbbrev[index] = "MN";
		sStates[index] = "Minnesota";
		index++;

		sStateAbbrev[index] = "MS";
		sStates[index] = "Mississippi";
		index++;

		sStateAbbrev[index] = "MO";
		sStates[index] = "Missouri";
		index++;

		sStateAbbrev[index] = "MT";
		sStates[index] = "Montana";
		index++;

		sStateAbbrev[index] = "NE";
		sStates[index] = "Nebraska";
		index++;

		sStateAbbrev[index] = "NV";
		sStates[index] = "Nevada";
		index++;

		sStateAbbrev[index] = "NH";
		sStates[index] = "New Hampshire";
		index++;

		sStateAbbrev[index] = "NJ";
		sStates[index] = "New Jersey";
		index++;

		sStateAbbrev[index] = "NM";
		sStates[index] = "New Mexico";
		index++;

		sStateAbbrev[index] = "NY";
		sStates[index] = "New York";
		index++;

		sStateAbbrev[index] = "NC";
		sStates[index] = "North Carolina";
		index++;

		sStateAbbrev[index] = "ND";
		sStates[index] = "North Dakota";
		index++;

		sStateAbbrev[index] = "OH";
		sStates[index] = "Ohio";
		index++;

		sStateAbbrev[index] = "OK";
		sStates[index] = "Oklahoma";
		index++;

		sStateAbbrev[index] = "OR";
		sStates[index] = "Oregon";
		index++;

		sStateAbbrev[index] = "PA";
		sStates[index] = "Pennsylvania";
		index++;

		sStateAbbrev[index] = "RI";
		sStates[index] = "Rhode Island";
		index++;

		sStateAbbrev[index] = "SC";
		sStates[index] = "South Carolina";
		index++;

		sStateAbbrev[index] = "SD";
		sStates[index] = "South Dakota";
		index++;

		sStateAbbrev[index] = "TN";
		sStates[index] = "Tennessee";
		index++;

		sStateAbbrev[index] = "TX";
		sStates[index] = "Texas";
		index++;

		sStateAbbrev[index] = "UT";
		sStates[index] = "Utah";
		index++;

		sStateAbbrev[index] = "VT";
		sStates[index] = "Vermont";
		index++;

		sStateAbbrev[index] = "VA";
		sStates[index] = "Virginia";
		index++;

		sStateAbbrev[index] = "WA";
		sStates[index] = "Washington";
		index++;

		sStateAbbrev[index] = "DC";
		sStates[index] = "Washington DC";
		index++;

		sStateAbbrev[index] = "WV";
		sStates[index] = "West Virgina";
		index++;

		sStateAbbrev[index] = "WI";
		sStates[index] = "Wisconsin";
		index++;

		sStateAbbrev[index] = "WY";
		// Index is 51 here, the last slot, so no further increment is needed.
		sStates[index] = "Wyoming";
		return sStates;
	}

	/**
	 * Treats the value as epoch milliseconds; null means the current time. Output is always in the
	 * Detroit time zone, so 0 formats as "12/31/1969" because midnight UTC is still the previous
	 * evening there.
	 */
	public String getSimpleDateFromTimeStamp(Long pTimeStamp) {

		Date date;

		if (pTimeStamp != null) {

			Timestamp timestamp = new Timestamp(pTimeStamp);
			date = new Date(timestamp.getTime());

		} else {

			Calendar cal = Calendar.getInstance();
			date = cal.getTime();
		}

		DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

		dateFormat.setTimeZone(TimeZone.getTimeZone("America/Detroit"));
		return dateFormat.format(date);
	}

	public static String formatDecimal(String pDecimalValue) {

		DecimalFormat df = new DecimalFormat("#,###,##0.00");
		// For example "1234.5" becomes "1,234.50" with the default locale's separators; null or
		// non-numeric input makes Double.valueOf throw.
		return df.format(Double.valueOf(pDecimalValue));
	}

	public LatLng getLocationFromAddress(Context context, String strAddress) {

		Geocoder coder = new Geocoder(context);
		List<Address> addresses;
		LatLng latLng = null;

		try {
			// May throw an IOException
			addresses = coder.getFromLocationName(strAddress, 5);
			if (addresses == null) {

				return null;
			}
			// An empty list makes get(0) throw; the catch below turns that, and any I/O failure,
			// into a null return.
			Address location = addresses.get(0);
			location.getLatitude();
			location.getLongitude();

			latLng = new LatLng(location.getLatitude(), location.getLongitude());

		} catch (Exception ex) {
			Log.d("MyAccount", "App.GetLocationFromAddress exception " + ex.getMessage());
			ex.printStackTrace();
		}

		return latLng;
	}

	public String getFormattedPhoneNumber(String pPhoneNumber) {

		// Null or empty input is returned unchanged instead of being passed to the formatter.
		if (!TextUtils.isEmpty(pPhoneNumber)) {

			pPhoneNumber = PhoneNumberUtils.formatNumber(pPhoneNumber);
		}

		return pPhoneNumber;
	}

	public String getCurrencyFormattedNumber(double pValue) {

		// Uses the device's default locale, so 5.0 prints as "$5.00" under a US locale but with a
		// different symbol and separators elsewhere.
		return NumberFormat.getCurrencyInstance().format(pValue);
	}

	public void logOut() {

		// Stores an empty string rather than removing the key, so later reads see an empty token,
		// not null.
		saveUserToken("");
	}

	public static void initializeSSLContext(Context context) {

		try {
			// The returned context is not stored; a missing algorithm is only printed, and
			// start-up carries on.
			SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			// Asks Google Play services to update the security provider; both failure types are
			// printed and swallowed, leaving the platform's existing provider in use.
			ProviderInstaller.installIfNeeded(context.getApplicationContext());
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
	}

	public void sendUADeviceInfo() {

		// Refreshes the shared payload first so the upload always carries the current device
		// model, OS release and push channel id.
		populateDeviceInfo();
		String authHeader = getCachedUserToken();

		//Create Handle To API calls via retrofit2 Adapter
		PagePlusAPI pagePlusAPIService = retrofit2Client.getPagePlusAPIService();
		//launch call to PagePlus back-end API
		Call<ResponseBody> jsonObjectCall = pagePlusAPIService.submitUADeviceInfo(authHeader, mDeviceInfo);

		jsonObjectCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

				int statusCode = response.code();
				// Only 200 and 400 are logged; other status codes pass silently.
				if (statusCode == 200) {
					Log.d("App", "Successfully posted Device Data");
				} else if (statusCode == 400) {
					Log.d("App", "Failed to post device data: " + response.message());
				}

			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {

				// Log error here since request failed
				Log.e("App", "Failed to post device data: " + t.getMessage());

			}
		});

	}

	private void populateDeviceInfo() {

		mDeviceInfo.setBrand("PagePlus");
		mDeviceInfo.setAppName("com.rentelix.myaccount");
		mDeviceInfo.setAppVersion("0.6.1");
		mDeviceInfo.setDeviceModel(Build.MODEL);
		mDeviceInfo.setOsVersion(Build.VERSION.RELEASE);
		mDeviceInfo.setSourceSystem("APP");
		mDeviceInfo.setLanguage("ENG");
		mDeviceInfo.setClientAppType("FULL");
		// Requires the push library to have been set up already, since UAirship.shared() supplies
		// the channel id.
		mDeviceInfo.setChannelId(UAirship.shared().getPushManager().getChannelId());
		mDeviceInfo.setDeviceId("unavailable");
	}
}
