package com.brarinor.saintgobain

import android.app.Application
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.brarinor.apimodule.client.ApiClient
import com.brarinor.saintgobain.storage.DataStore

/**
 * Sets the instance DataStore reads, builds the API client before any manager call, and keeps the
 * app's configured API key as the lifetime "TOKEN" that login and OTP calls send.
 */
class SaintGobainApplication : Application() {

    companion object {
        var application: SaintGobainApplication? = null
    }

    /** The app's one Volley queue: its dispatcher threads start once, on first use, and serve every screen. */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate() {
        super.onCreate()
        application = this
        ApiClient.init(resources.getBoolean(R.bool.is_live))
        DataStore.saveLifeTimeString(DataStore.TOKEN, getString(R.string.api_key))
    }
}
