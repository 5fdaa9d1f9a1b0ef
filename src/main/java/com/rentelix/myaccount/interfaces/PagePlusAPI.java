package com.rentelix.myaccount.interfaces;

import com.rentelix.myaccount.models.DeviceInfo;
import com.rentelix.myaccount.models.TokenResponse;
import com.rentelix.myaccount.models.customer.Customer;
import com.rentelix.myaccount.models.customer.Customer_;
import com.rentelix.myaccount.models.dashboard.Dashboard;
import com.rentelix.myaccount.models.dealers.Dealers;
import com.rentelix.myaccount.models.orders.AutoRefillOrder;
import com.rentelix.myaccount.models.orders.Order;
import com.rentelix.myaccount.models.plans.Plans;
import com.rentelix.myaccount.models.product.Product;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/*
    Retrofit API
    Interface used to fetch information from the api
 */

public interface PagePlusAPI {
    //getDealersByLatLong API
    @GET("/hootly/v2/locateDealer")
    Call<Dealers> getDealersByLatLong(@Header("Authorization") String authorization,
                                      @Query("latitude") Double latitude,
                                      @Query("longitude") Double longitude);

    //getAllLines API
    @GET("/hootly/v2/user/phones")
    @Headers({"Content-Type:application/json"})
    Call<Dashboard> getAllLines(@Header("Authorization") String authorization,
                                @Query("withLine") Boolean withLine);

    //getTokenAccess API
    @Headers({
            "Accept:application/json",
            "Content-Type:application/x-www-form-urlencoded"
    })
    @POST("/hootly/oauth/token")
    Call<TokenResponse> getTokenAccess(@Header("Authorization") String authorization,
                                       @Body String stringBody);

    //verifyPhone API
    @GET("/hootly/v2/user/phones/{mdn}/line/verify")
    Call<ResponseBody> verifyPhone(@Header("Authorization") String authorization,
                                @Path("mdn") String mdn);

    //submitUADeviceInfo API
            @Headers({
            "Accept:application/json",
            "Content-Type:application/json"
    })
    @POST("/hootly/v2/zeppelins")
    Call<ResponseBody> submitUADeviceInfo(@Header("Authorization") String authorization,
                                       @Body DeviceInfo body);

    //getProductDetails API by Locality
    @GET("/hootly/v2/product/{productID}/locality/{postalCode}")
    Call<Product> getProductByLocality(@Header("Authorization") String authorization,
                                      @Path("productID") String productID,
                                      @Path("postalCode") String postalCode);
    //getPlans API
    @GET("/hootly/v2/plans")
    Call<Plans> getPlanDetails(@Header("Authorization") String authorization);

    //getOrders API
    @GET("/hootly/v2/user/phones/{mdn}/orders")
    Call<List<Order>> getOrders(@Header("Authorization") String authorization,
                                 @Path("mdn") String mdn);

    //submitOrder API
    @Headers({
            "Accept:application/json",
            "Content-Type:application/json"
    })
    @POST("/hootly/v2/user/phones/{mdn}/orders")
    Call<ResponseBody> submitOrder(@Header("Authorization") String authorization,
                                 @Path("mdn") String mdn,
                                 @Body Order body);

    //submitAutoRefill API
    @Headers({
            "Accept:application/json",
            "Content-Type:application/json"
    })
    @POST("/hootly/v2/user/phones/{mdn}/recurringpayment")
    Call<ResponseBody> submitAutoRefill(@Header("Authorization") String authorization,
                                   @Path("mdn") String mdn,
                                   @Body AutoRefillOrder body);

    //getCustomerDetails
    @GET("/hootly/v2/user")
    Call<Customer> getCustomer(@Header("Authorization") String authorization);

    //createCustomer API
    @Headers({
            "Accept:application/json",
            "Content-Type:application/json"
    })
    @POST("/hootly/v2/user")
    Call<ResponseBody> createCustomer(@Header("Authorization") String authorization,
                                      @Body Customer_ body);

    //updateCustomer API
    @Headers({
            "Accept:application/json",
            "Content-Type:application/json"
    })
    @PUT("/hootly/v2/user")
    Call<ResponseBody> updateCustomer(@Header("Authorization") String authorization,
                                      @Body Customer_ body);

    //sendPasswordResetEmail API
    @Headers({
            "Content-Type: application/json",
            "grant_type: client"
    })
    @PATCH("/hootly/v2/user/sendPasswordResetEmail")
    Call<ResponseBody> sendPasswordResetEmail(@Header("Authorization") String authorization,
                                      @Body String body);
}
