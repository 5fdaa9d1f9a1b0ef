/*
 * Lazily creates one shared client and hands out an API service. The service is rebuilt whenever
 * the resolved base URL differs from the one it was built with. Both methods are synchronized, so
 * concurrent callers get one instance and a matching service and URL pair. A caller that asks for
 * the service on each request picks up a changed URL.
 */
package com.rentelix.myaccount.data;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.helpers.App;
import com.rentelix.myaccount.interfaces.PagePlusAPI;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the Retrofit client for the back end. The base URL is the app's api_base_url string, or
 * the system property api.base.url when one is set; it is read on every getPagePlusAPIService call
 * and the service is built again when it has changed.
 */
public class Retrofit2Client {

    /**
     * System property key; setting it overrides the string resource on later getPagePlusAPIService
     * calls.
     */
    public static final String BASE_URL_PROPERTY = "api.base.url";

    private static Retrofit2Client sInstance;

    /**
     * The URL the current service was built with; it is compared on each call to decide whether to
     * rebuild.
     */
    private String mBaseUrl;
    private PagePlusAPI mPagePlusAPIService;

    public static synchronized Retrofit2Client getInstance() {
        if (sInstance == null) {
            sInstance = new Retrofit2Client();
        }
        return sInstance;
    }

    public synchronized PagePlusAPI getPagePlusAPIService() {
        // App.getContext must be ready before the first call. The resource is read even when the
        // property is set, because it is passed as the default argument.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY,
                App.getContext().getString(R.string.api_base_url));

        if (mPagePlusAPIService == null || !baseUrl.equals(mBaseUrl)) {
            Log.d("Retrofit2Client", "Building API client for " + baseUrl);

            // Callbacks run on the main thread, where the activities touch their views.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            // The scalars converter comes first so that a String body (the form-encoded token
            // request, the password reset e-mail) is sent as it is, not as a JSON string.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Each callback is queued on the main looper, so it runs after the
                            // current main-thread work finishes.
                            mainHandler.post(command);
                        }
                    })
                    .build();

            mPagePlusAPIService = retrofit.create(PagePlusAPI.class);
            mBaseUrl = baseUrl;
        }
        return mPagePlusAPIService;
    }
}
