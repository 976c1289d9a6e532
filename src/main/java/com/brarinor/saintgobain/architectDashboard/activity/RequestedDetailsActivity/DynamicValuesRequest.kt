/*
 * Volley string request that posts one invoice and its line items as a JSON body for the request
 * open in InvoiceAndProductDetailsActivity. The invoice fields and the line-item array are fixed
 * when the request is built. The request id and the API key are read from the activity only when
 * Volley asks for the body and headers, so they hold the activity's values at send time.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class DynamicValuesRequest (
    private val activity : InvoiceAndProductDetailsActivity,
    private val invoiceId : String,
    private val invoiceAmount : String,
    private val date : String,
    private val retailerName : String,
    private val customerCode : String,
    private val jsonArray : JSONArray,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, requestUrl, listener, errorListener)
{
    override fun getHeaders(): MutableMap<String, String> {
        val headers: MutableMap<String, String> = hashMapOf()
        headers["X-Api-Key"] = activity.strHeader

        return headers
    }

    override fun getBody(): ByteArray
    {
        val paramsMap: HashMap<String, Any> = HashMap()
        paramsMap["request_id"] = activity.requestId
        paramsMap["invoice_id"] = invoiceId
        paramsMap["invoice_amount"] = invoiceAmount
        paramsMap["invoice_date"] = date
        paramsMap["retailer_name"] = retailerName
        paramsMap["customer_code"]  = customerCode
        // The JSONArray is nested as a real array inside the body object, not as quoted text.
        paramsMap["line_items"] = jsonArray
        // convert params to JSON object
        val requestBody = JSONObject(paramsMap).toString()
        return requestBody.toByteArray(charset("utf-8"))
    }

    override fun getBodyContentType(): String {
        return "application/json"
    }
}
