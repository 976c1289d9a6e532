/*
 * The private primary constructor takes only the key string. The two public constructors pull
 * strHeader from the activity that builds the request, so the key is fixed at construction rather
 * than read at send time. Volley takes the body and content type from getBody and
 * getBodyContentType when it sends the request. parseNetworkResponse keeps StringRequest's own
 * decoding of the reply.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest

import java.io.UnsupportedEncodingException

/**
 * Posts the postImage string as a plain UTF-8 text body, with the API key (strHeader) of the
 * activity that sends it: RejectedRequestDetailsActivity or InvoiceAndProductDetailsActivity.
 */
class SyncImageRequest private constructor(private val strHeader: String,
                       private val postImage: String?,
                       method:Int,
                       url:String?,
                       listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest( method, url,listener, errorListener){

    constructor(activity: RejectedRequestDetailsActivity, postImage: String?, method: Int, url: String?,
                listener: Response.Listener<String>, errorListener: Response.ErrorListener)
            : this(activity.strHeader, postImage, method, url, listener, errorListener)

    constructor(activity: InvoiceAndProductDetailsActivity, postImage: String, method: Int, requestUrl: String,
                listener: Response.Listener<String>, errorListener: Response.ErrorListener)
            : this(activity.strHeader, postImage, method, requestUrl, listener, errorListener)

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        // HTTP header names are case-insensitive, so this lower-case key is the same header the
        // other requests send as X-Api-Key.
        params["x-api-key"] = strHeader
        return params
    }

    override fun getBody():ByteArray? {
        // A null postImage yields a null body, so no body bytes are produced.
        return try {
            postImage?.toByteArray(charset("utf-8"))
        } catch (uee: UnsupportedEncodingException) {
            VolleyLog.wtf(
                "Unsupported Encoding while trying to get the bytes of %s using %s",
                postImage,
                "utf-8"
            )
            null
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return super.parseNetworkResponse(response)

    }

    /**
     * This content type matches the UTF-8 encoding used in getBody.
     */
    override fun getBodyContentType(): String {
        return "text/plain; charset=utf-8"
    }


}
