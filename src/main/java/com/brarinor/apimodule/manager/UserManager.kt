/*
 * Exposes the user account service from ApiClient as RxJava Singles that run on the IO scheduler
 * and report back on the Android main thread. OTP requests pass plain values to the service.
 * Password, login, mobile change and profile requests serialize a JSONObject into an
 * application/json body first. The service is built lazily on first access, so ApiClient.init has
 * to come before any call here; otherwise every method returns null and keeps doing so.
 */
package com.brarinor.apimodule.manager

import com.brarinor.apimodule.client.ApiClient
import com.brarinor.apimodule.interfaces.UserApiClient
import com.brarinor.apimodule.responsemodel.GenerateOtpResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.apimodule.responsemodel.LoginResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

object UserManager {

    /**
     * Evaluated once; a null from ApiClient.build stays cached for the life of the process.
     */
    private val client: UserApiClient? by lazy {
        ApiClient.build(UserApiClient::class.java)
    }

    /**
     * Gets its own JVM name to avoid a signature clash with the getter of the delegated client
     * property.
     */
    @JvmName("clientOrNull")
    private fun getClient(): UserApiClient? {
        return client
    }

    /**
     * mobile and resend are forwarded unchanged; callers must handle a null return, not only
     * Single errors.
     */
    fun generateOTP(key: String, mobile: String, resend: Int): Single<GenerateOtpResponse>? {
        return getClient()
                ?.generateOTP(key, mobile, resend)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The arguments go to the service in this order (key, resend, productType, mobile), which
     * differs from generateOTP.
     */
    fun whatsUpOTP(key: String, resend: Int, productType: String, mobile: String): Single<GenericResponse>? {
        return getClient()
                ?.whatsUpOTP(key, resend, productType, mobile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends the otp as a plain argument with no request body, unlike the JSONObject methods below.
     */
    fun verifyOTP(key: String, mobile: String, otp: String): Single<GenericResponse>? {
        return getClient()
                ?.verifyOTP(key, mobile, otp)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The whole JSONObject is serialized, so every key it holds is sent.
     */
    fun updateUserPassword(key: String, jsonObject: JSONObject): Single<GenericResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.updateUserPassword(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Returns LoginResponse, the same type as updateProfile, so one parsing path serves both.
     */
    fun userLogin(key: String, jsonObject: JSONObject): Single<LoginResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.userLogin(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    fun changePassword(key: String, jsonObject: JSONObject): Single<GenericResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.changePassword(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * An empty JSONObject is still sent as the body {}.
     */
    fun changeMobileNumber(key: String, jsonObject: JSONObject): Single<GenericResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.changeMobileNumber(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same JSON body building as changeMobileNumber but calls a separate service method.
     */
    fun verifyChangeMobileOtp(key: String, jsonObject: JSONObject): Single<GenericResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.verifyChangeMobileOtp(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Subscribers receive the result on the main thread, as with every other method in this
     * object.
     */
    fun updateProfile(key: String, jsonObject: JSONObject): Single<LoginResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.updateProfile(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }
}
