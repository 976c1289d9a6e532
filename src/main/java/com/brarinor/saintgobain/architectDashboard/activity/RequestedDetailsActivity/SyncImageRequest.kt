package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.StringRequest
import java.io.UnsupportedEncodingException

class SyncImageRequest ( private val activity : InvoiceAndProductDetailsActivity, private val postImage : String, method: Int, requestUrl : String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    StringRequest(method, requestUrl, listener, errorListener)
{
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = hashMapOf()
        // HTTP header names are case-insensitive, so this matches the X-Api-Key header sent by the
        // other requests.
        headers["x-api-key"] = activity.strHeader
        return headers
    }

    override fun getBody(): ByteArray? {
        var base64Data: ByteArray? = null
        try {
            // The image string is sent as raw UTF-8 text, matching the text/plain content type
            // below.
            base64Data = postImage.toByteArray(charset("utf-8"))
        } catch (e: UnsupportedEncodingException) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", postImage, "utf-8")
        }

        return base64Data
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        return super.parseNetworkResponse(response)
    }

    override fun getBodyContentType(): String {
        return "text/plain; charset=utf-8";
    }
}
