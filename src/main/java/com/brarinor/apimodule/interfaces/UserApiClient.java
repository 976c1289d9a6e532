package com.brarinor.apimodule.interfaces;

import com.brarinor.apimodule.responsemodel.GenerateOtpResponse;
import com.brarinor.apimodule.responsemodel.GenericResponse;
import com.brarinor.apimodule.responsemodel.LoginResponse;

import io.reactivex.Single;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * User Api Client is used to make user specific api call.
 */
public interface UserApiClient {

    /**
     * Send the OTP to the mobile number via WhatsApp.
     *
     * @param apiKey from configuration file.
     * @param productType of specific user.
     * @param mobileNumber is sent to phone.
     * @param resend 0- first time and 1- second time.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("https://otp-api.example/dev/architect/sga/otpViaWhatsapp")
    Single<GenericResponse> whatsUpOTP(@Header("x-api-key") String apiKey, @Query("resend") int resend, @Query("productType") String productType, @Query(value = "phone_number", encoded = false) String mobileNumber);

    /**
     * Generate the OTP on mobile number.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber is sent to phone.
     * @param resend        0- first time and 1- second time.
     * @return the GenerateOtpResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("sendOTP")
    Single<GenerateOtpResponse> generateOTP(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber, @Query("resend") int resend);

    /**
     * Verify the OTP.
     *
     * @param apiKey from configuration file.
     * @param mobileNumber is sent to phone.
     * @param otpCode is OTP to verify.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @GET("verifyOTP")
    Single<GenericResponse> verifyOTP(@Header("x-api-key") String apiKey, @Query("phone_number") String mobileNumber, @Query("otp") String otpCode);

    /**
     * User Login into the Server.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the LoginResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("userLogin")
    Single<LoginResponse> userLogin(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Update the user password.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("updateUserPassword")
    Single<GenericResponse> updateUserPassword(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Change the mobile number of the user.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("changeMobileNumber")
    Single<GenericResponse> changeMobileNumber(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Verify the OTP sent for changing the mobile number.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("verifyChangeMobileOtp")
    Single<GenericResponse> verifyChangeMobileOtp(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Change the password of the user.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the GenericResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("changePassword")
    Single<GenericResponse> changePassword(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);

    /**
     * Update the profile of the user.
     *
     * @param apiKey from configuration file.
     * @param jsonPayload request string, which needs to be passed in request body.
     * @return the LoginResponse object, so that it can be used as per need.
     */
    @Headers("Content-Type: application/json")
    @POST("updateProfile")
    Single<LoginResponse> updateProfile(@Header("x-api-key") String apiKey, @Body RequestBody jsonPayload);
}
