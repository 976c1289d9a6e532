/*
 * Wraps the loyalty service from ApiClient so each request runs on the IO scheduler and delivers
 * its result on the Android main thread. The service is created on first use, so ApiClient.init
 * must have run by then. If it has not, the lazy value is null and stays cached as null, and every
 * method here returns null instead of a Single. Methods taking a JSONObject turn it into a JSON
 * request body before calling the service.
 */
package com.brarinor.apimodule.manager

import com.brarinor.apimodule.client.ApiClient
import com.brarinor.apimodule.interfaces.LoyaltyApiClient
import com.brarinor.apimodule.responsemodel.CatalogueResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.apimodule.responsemodel.RewardResponse
import com.brarinor.apimodule.responsemodel.VerificationHistoryResponse
import com.brarinor.apimodule.responsemodel.VerifyCodesResponse
import com.brarinor.apimodule.responsemodel.ViewPointsResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

object LoyaltyManager {

    /**
     * The lazy delegate evaluates this only once, so a later ApiClient.init does not replace a
     * cached null.
     */
    private val client: LoyaltyApiClient? by lazy {
        ApiClient.build(LoyaltyApiClient::class.java)
    }

    /**
     * The JVM name is changed so this function does not clash with the accessor generated for the
     * delegated client property.
     */
    @JvmName("clientOrNull")
    private fun getClient(): LoyaltyApiClient? {
        return client
    }

    /**
     * subscribeOn moves the network call onto the IO pool, and observeOn hands the result to the
     * main thread, where subscribers may update the UI.
     */
    fun getUserPoint(key: String, mobile: String): Single<ViewPointsResponse>? {
        return getClient()
                ?.getUserPoint(key, mobile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    fun getRewardCatalogue(key: String, mobile: String): Single<CatalogueResponse>? {
        return getClient()
                ?.getRewardCatalogue(key, mobile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The body is the object's toString() output sent as application/json, so an empty JSONObject
     * goes out as {}.
     */
    fun redeemPoints(key: String, jsonObject: JSONObject): Single<GenericResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.redeemPoints(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    fun getUserRewards(key: String, mobile: String): Single<RewardResponse>? {
        return getClient()
                ?.getUserRewards(key, mobile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    fun getVerificationHistory(key: String, mobile: String): Single<VerificationHistoryResponse>? {
        return getClient()
                ?.getVerificationHistory(key, mobile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The body is built even when the service is null; in that case no request is made and null is
     * returned.
     */
    fun verifyCodes(key: String, jsonObject: JSONObject): Single<VerifyCodesResponse>? {
        val body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString())
        return getClient()
                ?.verifyCodes(key, body)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
    }
}
