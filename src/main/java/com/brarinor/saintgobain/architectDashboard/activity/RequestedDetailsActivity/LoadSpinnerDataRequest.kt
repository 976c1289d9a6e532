/*
 * Volley string request whose only change to StringRequest is an X-Api-Key header taken from the
 * activity's strHeader; the method, target URL and listeners pass straight through.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LoadSpinnerDataRequest(private val activity: RejectedRequestDetailsActivity,
                             private val url: String?,
                             method:Int,
                             requestUrl:String,
                             listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest( method, requestUrl,listener, errorListener) {

    /**
     * A new map is built on each call, so this header is the only one sent, and strHeader must
     * already be set or the !! throws.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["X-Api-Key"] = activity.strHeader!!
        return params
    }
}
