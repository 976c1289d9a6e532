/*
 * Shows the details of one completed service request. onCreate builds the request URL from the
 * logged-in user's id and the request id passed in the launching intent, then
 * getRequestedServiceDetails sends a Volley GET carrying the user's API key. The response listener
 * fills the contact, address, remark and first-invoice fields, and adds one row per invoice line
 * item to layout_horizontal. Offline state, a non-SUCCESS status, malformed JSON and network
 * errors each hide the progress view and show an alert dialog. The toolbar offers Up navigation
 * and a call action that opens the dialer.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_completed_request_details.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Screen state lives in these fields: onCreate fills requestId, the URL and strHeader before the
 * request is queued, and the response callbacks read the views directly.
 */
class CompletedRequestDetailsActivity : AppCompatActivity() {
    private val compositeDisposable = CompositeDisposable()
    var position = ""
    private var requestId = ""
    /**
     * Stays empty unless onCreate has a non-empty requestId to build the URL with.
     */
    var getCompletedRequestDetailsUrl = ""
    /**
     * API key read by getHeaders at send time, so it must be set before getRequestedServiceDetails
     * runs.
     */
    var strHeader: String = ""
    /**
     * Container that the line-item rows are appended to. It is looked up in onCreate before any
     * response can arrive.
     */
    var layout: LinearLayout?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_request_details)

        // The custom titleView replaces the logo as the toolbar title, styled bold, 20sp and
        // black.
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            val actionBar = supportActionBar

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            appLogo.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.setTypeface(null, Typeface.BOLD)
            titleView.textSize = 20f
            titleView.setTextColor(Color.parseColor("#000000"))
            titleView.text = getString(R.string.service_details)
        }
        // The launching intent must carry the "request_Id" extra; if it is absent, the non-null
        // assertion throws and the screen never opens.
        requestId = intent.getStringExtra("request_Id")!!
        layout = findViewById(R.id.layout_horizontal)

        // With no logged-in user, nothing is fetched and the progress view is never shown.
        val login = UserHelper.getUser()
        if (login != null) {
            if (requestId != "") {
                // For example, userId 7 and requestId 42 give a URL ending in
                // ".../executive/7/requests/42".
                getCompletedRequestDetailsUrl = "https://api.example/prod/architect/sga/executive/" + login.userId +
                        "/requests/" + requestId
            }
            strHeader = login.apiKey.toString()
            // Progress is shown before the call. Every exit path of the request hides it again.
            shouldShowProgress(true)
            getRequestedServiceDetails()
        }

    }

    private fun getRequestedServiceDetails() {
        // The offline check runs before anything is queued, so no request is made without a
        // connection.
        if (MainController.isOnline().not()) {
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        val volleyQueue = MainController.requestQueue
        // Both listeners run on the main thread, which lets them touch the views directly.
        val stringRequest = object : StringRequest(Request.Method.GET, getCompletedRequestDetailsUrl,
                Response.Listener { response ->
                    try {
                        val jsonResponse = JSONObject(response)
                        val status = jsonResponse.getString("status")

                        // The match is exact and case-sensitive, so any other status goes to the
                        // message dialog below.
                        if (status.equals("SUCCESS")) {
                            // Progress is hidden first, so a later JSONException still leaves it
                            // hidden through the catch block.
                            shouldShowProgress(false)

                            val requestDetails = jsonResponse.getJSONObject("result")

                            // An empty "result" object is treated as a server error rather than as
                            // an empty screen.
                            if (requestDetails != null && requestDetails.length() != 0) {

                                service_name.text = requestDetails.getString("service_name")

                                //Contact Details
                                contact_name.text = requestDetails.getString("contact_name")
                                contact_number.text = requestDetails.getString("contact_number")

                                architect_name.text = requestDetails.getString("architect_name")

                                address_value.text = requestDetails.getString("address")
                                pin_code_value.text = requestDetails.getString("pincode")
                                // org.json's getString turns a JSON null into the text "null".
                                // This check shows such a remark as blank instead of the word
                                // "null".
                                if(requestDetails.getString("remark").equals("null")){
                                    remark_value.text = ""
                                }else{
                                    remark_value.text = requestDetails.getString("remark")
                                }

                                if(requestDetails.getString("remarks").equals("null")){
                                    remarks_value.text = ""
                                }else{
                                    remarks_value.text = requestDetails.getString("remarks")
                                }

                                // getJSONArray throws if "invoice_details" is missing. The catch
                                // block then shows a dialog, but the fields set above keep their
                                // values.
                                val invoice_detailsArray = requestDetails.getJSONArray("invoice_details")

                                if (invoice_detailsArray != null && invoice_detailsArray.length() != 0) {

                                    // Only the first invoice is displayed, even if the array holds
                                    // several.
                                    invoiceId.text = invoice_detailsArray.getJSONObject(0).getString("invoice_id").toString()
                                    invoiceAmount.text = invoice_detailsArray.getJSONObject(0).getString("invoice_amount").toString()
                                    invoiceDate.text = invoice_detailsArray.getJSONObject(0).getString("invoice_date").toString()
                                    retailerName.text = invoice_detailsArray.getJSONObject(0).getString("retailer_name").toString()
                                    customerCode.text = invoice_detailsArray.getJSONObject(0).getString("customer_code").toString()

                                    val lineItemsArray = invoice_detailsArray.getJSONObject(0).getJSONArray("line_items")

                                    val length = lineItemsArray.length()
                                    println("length $length")

                                    // Each line item becomes one horizontal row. For example, a
                                    // three-item array adds three rows, each holding a name cell
                                    // and a value cell. Rows are only appended, never cleared, so
                                    // they are not reset if this handler runs again.
                                    for (i in 0 until length) {

                                        val linearLayoutMain = LinearLayout(this)
                                        linearLayoutMain.orientation = LinearLayout.HORIZONTAL
                                        // With a weightSum of 1, a width of 0 and a weight of 0.5,
                                        // each TextView takes exactly half of the row's width.
                                        linearLayoutMain.weightSum = 1f

                                        val rowParams = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        )
                                        linearLayoutMain.layoutParams = rowParams

                                        // The margin is changed on the same params object already
                                        // set on the row, so it still takes effect. It adds a 40px
                                        // gap below each row.
                                        rowParams.setMargins(0, 0, 0, 40)

                                        // First TextView
                                        val productNameView = TextView(this)
                                        val productNameParams = LinearLayout.LayoutParams(
                                            0,
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            0.5f
                                        )
                                        productNameView.layoutParams = productNameParams
                                        productNameView.background = ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text)
                                        // A 20px right margin keeps the name cell from touching
                                        // the value cell.
                                        productNameParams.setMargins(0, 0, 20, 0)

                                        // Second TextView
                                        val productValueView = TextView(this)
                                        val productValueParams = LinearLayout.LayoutParams(
                                            0,
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            0.5f
                                        )
                                        productValueView.layoutParams = productValueParams
                                        productValueView.background = ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text)
                                        // In a horizontal LinearLayout, this layout gravity
                                        // centres the value cell vertically within its row.
                                        productValueParams.gravity = Gravity.CENTER


                                        val name = lineItemsArray.getJSONObject(i).getString("product_name").toString()
                                        productNameView.text = name
                                        productNameView.textSize = 18F

                                        val value = lineItemsArray.getJSONObject(i).getString("product_value").toString()
                                        productValueView.text = value
                                        productValueView.textSize = 18F

                                        linearLayoutMain.addView(productNameView)
                                        linearLayoutMain.addView(productValueView)
                                        // Adds the row to layout_horizontal, which onCreate
                                        // assigned before the request was sent.
                                        layout!!.addView(linearLayoutMain)

                                    }

                                } else {
                                    // With no invoice, the whole invoice section is hidden rather
                                    // than shown empty.
                                    invoiceDetails.visibility = View.GONE
                                }

                            } else {
                                shouldShowProgress(false)
                                DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error), true)
                            }
                        } else {
                            shouldShowProgress(false)
                            // The server's own "message" field is shown. If that field is missing,
                            // getString throws and the catch block shows the generic error
                            // instead.
                            DialogUtils.showAlertDialog(this, jsonResponse.getString("message"), true)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error), true)
                    }
                }, Response.ErrorListener { error ->
            error.printStackTrace()
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error), true)
        }) {
            // Volley calls this when it builds the request, so each send carries the current
            // strHeader as X-Api-Key.
            override fun getHeaders(): kotlin.collections.Map<String, String> {
                val header = HashMap<String, String>()
                header["X-Api-Key"] = strHeader
                return header
            }
        }
        // Each attempt times out after 10 seconds, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        volleyQueue.add(stringRequest)
    }

    fun shouldShowProgress(shouldShow: Boolean) {
        // Uses GONE rather than INVISIBLE, so the hidden progress view takes no space in the
        // layout.
        progressView.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Clears any subscriptions held by the activity before it is torn down.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Returning true makes the inflated menu visible in the action bar.
        return true
    }

    /**
     * Handled items return true. Any other item is passed to the superclass, and its result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        var returnVal = true

        when (id) {
            android.R.id.home -> {
                // The toolbar's Up arrow behaves like the system back button.
                onBackPressed()
            }
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(intent)
            }
            else -> {
                returnVal = super.onOptionsItemSelected(item)
            }
        }
        return returnVal
    }
}
