/*
 * Volley string request that adds the API key of InvoiceAndProductDetailsActivity as the X-Api-Key
 * header. Method, URL, listeners and response parsing are left to StringRequest.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SpinnerDataRequest(private val activity : InvoiceAndProductDetailsActivity, private val url: String, method: Int, requestUrl: String?, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) : StringRequest(method, requestUrl, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = hashMapOf()
        headers["X-Api-Key"] = activity.strHeader

        return headers
    }
}
