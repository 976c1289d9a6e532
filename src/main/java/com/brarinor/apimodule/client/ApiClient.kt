/*
 * Builds one shared Retrofit instance aimed at either the live or the development server and
 * creates service implementations from it. init must run first because it sets the base URL and
 * then builds the client, which reads that URL. Until init runs, build returns null.
 */
package com.brarinor.apimodule.client

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

object ApiClient {

    /**
     * Read by getClient, so it has to be assigned before that call; reading it before init throws.
     */
    lateinit var BASE_URL: String
    var retrofit: Retrofit? = null

    fun init(isLive: Boolean) {
        BASE_URL = if (isLive)
            "https://api-prod.example/prod/"
        else
            "https://api-dev.example/dev/"

        // Runs after BASE_URL is set because getClient passes that field to baseUrl.
        retrofit = getClient(isLive)
    }

    /**
     * Returns null, not an exception, while retrofit has not been built.
     */
    fun <T> build(apiClass: Class<T>): T? = retrofit?.create(apiClass)

    private fun getClient(isLive: Boolean): Retrofit {

        val okClient = OkHttpClient().newBuilder()
        okClient.readTimeout(30, TimeUnit.SECONDS)
        okClient.connectTimeout(30, TimeUnit.SECONDS)

        // Full request/response logging only outside the live environment
        if (!isLive) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            okClient.addInterceptor(loggingInterceptor)
        }

        // Services built here return RxJava 2 types, and bodies are mapped with Jackson using the
        // shared mapper.
        return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(JsonHelper.OBJECT_MAPPER))
                .client(okClient.build())
                .build()
    }
}
