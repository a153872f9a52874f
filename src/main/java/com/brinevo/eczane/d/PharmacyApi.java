/*
 * Declares the HTTP endpoints as a Retrofit interface. The city list, region lookup and feedback
 * calls use paths relative to the base address set in RetrofitProvider. The logging, push
 * notification and info calls take a full address per call through @Url. Each method returns an
 * unexecuted Call that the caller must execute or enqueue.
 */
package com.brinevo.eczane.d;

import com.brinevo.eczane.entities.ApiResult;
import com.brinevo.eczane.entities.ApplicationLogRequestItem;
import com.brinevo.eczane.entities.CityListResultItem;
import com.brinevo.eczane.entities.FeedbackRequestItem;
import com.brinevo.eczane.entities.InfoItem;
import com.brinevo.eczane.entities.LocationLogRequestItem;
import com.brinevo.eczane.entities.PushNotificationRequestItem;
import com.brinevo.eczane.entities.RegionListResultItem;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface PharmacyApi {

    //region Pharmacy
    @GET("city")
    Call<CityListResultItem> getCityList();

    /**
     * The cityId string fills the path segment, so "34" requests pharmacy/34 under the base
     * address.
     */
    @GET("pharmacy/{cityId}")
    Call<RegionListResultItem> getRegionList(@Path("cityId") String cityId);

    @POST("feedback")
    Call<ApiResult> sendFeedback(@Body FeedbackRequestItem feedbackRequestItem);

    @POST
    Call<Boolean> logApplication(@Url String url, @Body ApplicationLogRequestItem applicationLogRequestItem);

    @POST
    Call<Boolean> logLocation(@Url String url, @Body LocationLogRequestItem locationLogRequestItem);

    @POST
    Call<Boolean> sendPushNotification(@Url String url, @Body PushNotificationRequestItem pushNotificationRequestItem);

    @GET
    Call<InfoItem> getInfo(@Url String url);
    //endregion
}
