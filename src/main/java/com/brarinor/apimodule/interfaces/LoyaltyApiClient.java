package com.brarinor.apimodule.interfaces;

import com.brarinor.apimodule.responsemodel.CatalogueResponse;
import com.brarinor.apimodule.responsemodel.GenericResponse;
import com.brarinor.apimodule.responsemodel.RewardResponse;
import com.brarinor.apimodule.responsemodel.VerificationHistoryResponse;
import com.brarinor.apimodule.responsemodel.VerifyCodesResponse;
import com.brarinor.apimodule.responsemodel.ViewPointsResponse;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Loyalty Api Client is used to make user specific api call.
 */
public interface LoyaltyApiClient {

    /**
     * Verify the code for getting points.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the VerifyCodesResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("multiVerify")
    Single<VerifyCodesResponse> verifyCodes(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Get all the verification history for codes.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber mobile phone number of User.
     * @return the VerificationHistoryResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("getVerificationHistory")
    Single<VerificationHistoryResponse> getVerificationHistory(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber);


    /**
     * Get the entire points of user.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber mobile phone number of User.
     * @return the ViewPointsResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("getUserPoint")
    Single<ViewPointsResponse> getUserPoint(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber);

    /**
     * Get all the rewards added by user.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber mobile phone number of User.
     * @return the RewardResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("getUserRewards")
    Single<RewardResponse> getUserRewards(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber);

    /**
     * Use this call to get the entire reward Catalogue.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber mobile phone number of User.
     * @return the CatalogueResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("getRewardCatalogue")
    Single<CatalogueResponse> getRewardCatalogue(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber);

    /**
     * Use this call to redeem the points.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("redeemPoints")
    Single<GenericResponse> redeemPoints(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Use this call to get the link of an image.
     *
     * @param contentType content type of the request.
     * @param imageName total image name with timestamp on Android mobile.
     * @param bucketName type of record.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @POST("syncFiles")
    Single<GenericResponse> getImageLink(@Header("Content-Type") String contentType, @Query("imageName") String imageName,
            @Query("bucketName") String bucketName);
}
