/*
 * Volley request that sends the edited invoice and its line items as a UTF-8 JSON body, with the
 * activity's strHeader as the X-Api-Key header. request_id and invoice_uuid are read from the
 * activity when the body is built, and the other fields come from the constructor.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray
import org.json.JSONObject

class ShowDynamicValuesRequest(private val activity: RejectedRequestDetailsActivity,
                               private val invoiceId:String,
                               private val invoiceAmount:String,
                               private val date:String,
                               private val retailerName:String,
                               private val customerCode:String,
                               private val jsonArray:JSONArray,
                               method: Int, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : StringRequest( method, url,listener, errorListener){

    override fun getHeaders(): MutableMap<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["X-Api-Key"] = activity.strHeader!!
        return params
    }

    /**
     * The body is rebuilt on each call from the activity's current values, so finalInvoiceId must
     * already be set by RequestedServiceDetailsListener.
     */
    override fun getBody(): ByteArray {
        val params: MutableMap<String, Any?> = HashMap()
        params["request_id"]=activity.requestId
        params["invoice_id"] = invoiceId
        params["invoice_uuid"] = activity.finalInvoiceId
        params["invoice_amount"] =invoiceAmount
        params["invoice_date"] =date
        params["retailer_name"] =retailerName
        params["customer_code"] = customerCode
        // The JSONArray is nested as a JSON array in the body rather than sent as a quoted string.
        params["line_items"] = jsonArray
        return JSONObject(params).toString()
            .toByteArray(Charsets.UTF_8)

    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
