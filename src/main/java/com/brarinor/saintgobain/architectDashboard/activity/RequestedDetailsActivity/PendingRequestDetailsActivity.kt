/*
 * Shows the details of one service request, whose id arrives as an intent extra, by fetching it
 * from the server and filling the screen's text views with the result. onCreate builds the request
 * URL and the API-key header from the stored user, shows the progress view and starts
 * getRequestedServiceDetails. That method sends one Volley GET whose callbacks fill the fields and
 * add one row per invoice line item, or show an alert dialog. Every outcome of the request hides
 * the progress view again. onDestroy cancels the request by its tag, and the options menu offers a
 * dialer shortcut and up navigation.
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
import androidx.appcompat.widget.Toolbar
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

import kotlinx.android.synthetic.main.activity_completed_request_details.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Reuses the completed-request layout; the view names below are the synthetic properties generated
 * from that layout.
 */
class PendingRequestDetailsActivity : AppCompatActivity() {
    /**
     * Container that receives one horizontal row per invoice line item; it is looked up in
     * onCreate before the request starts.
     */
    var layout: LinearLayout? = null

    var compositeDisposable = CompositeDisposable()

    var position: String = ""
    /**
     * Id taken from the "request_Id" extra; when it is empty the URL below is never built.
     */
    var requestId: String = ""

    /**
     * Built in onCreate only when a user is stored and requestId is not empty; otherwise it keeps
     * its empty initial value.
     */
    var getPendingRequestDetailsUrl: String = ""
    /**
     * The stored user's API key, sent as the X-Api-Key header by getHeaders.
     */
    var strHeader: String = ""


    /**
     * The request starts only when UserHelper returns a user; with no user the progress view is
     * never shown and nothing is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_request_details)

         val toolbar = findViewById<Toolbar>(R.id.toolbarView)
        // The toolbar is set up only if the layout contains it: the app logo is hidden and a bold
        // black 20sp title is shown.
        if (toolbar!=null){

            setSupportActionBar(toolbarView)
            val actionBar = supportActionBar

            if (actionBar!=null)
                actionBar.setDisplayHomeAsUpEnabled(true)

            if (actionBar!=null)
                actionBar.setHomeButtonEnabled(true)

            if (actionBar!=null)
                actionBar.setDisplayShowHomeEnabled(true)

            appLogo.visibility=View.GONE
            titleView.visibility=View.VISIBLE

            titleView.setTypeface(null, Typeface.BOLD);
            titleView.textSize = 20.0f
            titleView.setTextColor(Color.parseColor("#000000"))



            titleView.text=getString(R.string.service_details)

        }

    // The extra is asserted non-null, so this screen must be started with "request_Id" set.
    requestId = intent.getStringExtra("request_Id")!!

    layout = findViewById(R.id.layout_horizontal)


    val user = UserHelper.getUser()
    if (user!=null){
        if (requestId!=""){

            getPendingRequestDetailsUrl="https://api.example/prod/architect/sga/executive/" + user.userId + "/requests/"+ requestId
        }
        strHeader =  user.apiKey.toString()

        // The progress view is shown before the call; each path in getRequestedServiceDetails
        // hides it again.
        shouldShowProgress(true)
        getRequestedServiceDetails()
    }

    }

    //get request details
    /**
     * get Requested Service Details
     */
    private fun getRequestedServiceDetails() {
        // When offline, no request is queued; the progress view is hidden and an internet error
        // dialog is shown.
        if (MainController.isOnline()) {
            val queue = MainController.requestQueue

            // Anonymous subclass so that getHeaders can be overridden to add the API key.
            val stringRequest = object : StringRequest(Request.Method.GET, getPendingRequestDetailsUrl,
                Response.Listener { response ->

                    try {
                        val responseObject = JSONObject(response)
                        val status = responseObject.getString("status")

                        // Any status other than "SUCCESS" shows the server's own "message" text in
                        // a dialog.
                        if (status == "SUCCESS") {
                            shouldShowProgress(false)

                            val jsonObject = responseObject.getJSONObject("result")

                            // An empty "result" object is treated as a server error; a missing
                            // "result" key makes getJSONObject throw, which lands in the catch
                            // below.
                            if (jsonObject != null && jsonObject.length() != 0){

                                service_name.text = jsonObject.getString("service_name")
                                contact_name.text = jsonObject.getString("contact_name")
                                contact_number.text = jsonObject.getString("contact_number")
                                architect_name.text = jsonObject.getString("architect_name")
                                address_value.text = jsonObject.getString("address")
                                pin_code_value.text = jsonObject.getString("pincode")

                                // org.json's getString returns the text "null" for a JSON null, so
                                // that value is shown as a blank field.
                                if(jsonObject.getString("remark")=="null"){
                                    remark_value.text=""
                                }else
                                    remark_value.text = jsonObject.getString("remark")

                                if (jsonObject.getString("remarks")=="null"){
                                    remarks_value.text=""
                                }else
                                    remarks_value.text = jsonObject.getString("remarks")


                                // Only the first invoice is displayed; a missing "invoice_details"
                                // key throws and falls to the catch.
                                val invoiceList = jsonObject.getJSONArray("invoice_details")

                                // An empty invoice array hides the whole invoiceDetails section
                                // instead of showing blank invoice fields.
                                if (invoiceList != null && invoiceList.length() != 0){
                                    invoiceId.text = invoiceList.getJSONObject(0).getString("invoice_id").toString()
                                    invoiceAmount.text = invoiceList.getJSONObject(0).getString("invoice_amount").toString()
                                    invoiceDate.text = invoiceList.getJSONObject(0).getString("invoice_date").toString()
                                    retailerName.text = invoiceList.getJSONObject(0).getString("retailer_name").toString()
                                    customerCode.text = invoiceList.getJSONObject(0).getString("customer_code").toString()

                                    var arrayJSON = invoiceList.getJSONObject(0).getJSONArray("line_items")


                                    var length: Int = arrayJSON.length()
                                    println("length $length")
                                    // Rows are appended to whatever the layout already holds; for
                                    // example, three line items add three rows below any existing
                                    // children.
                                    for (i in 0 until length) {

                                        val linearLayout = LinearLayout(this)
                                        linearLayout.orientation = LinearLayout.HORIZONTAL
                                        // A weightSum of 1 with two 0.5 weights on zero-width
                                        // children splits the row into two equal halves.
                                        linearLayout.weightSum = 1f
                                        val param = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        )
                                        linearLayout.layoutParams = param


                                        // param is the object already assigned to the row, so
                                        // changing it here still takes effect; the 40 px bottom
                                        // margin spaces the rows apart.
                                        param.setMargins(0, 0, 0, 40)

                                        val productNameView = TextView(this)
                                        val productNameParams =
                                            LinearLayout.LayoutParams(
                                                0,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                0.5f
                                            )
                                        productNameView.layoutParams = productNameParams
                                        productNameView.background =
                                            ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text)

                                        // Leaves a 20 px gap between the name cell and the value
                                        // cell.
                                        productNameParams.setMargins(0, 0, 20, 0)

                                        val productValueView = TextView(this)

                                        val productValueParams =
                                            LinearLayout.LayoutParams(
                                                0,
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                0.5f
                                            )
                                        productValueView.layoutParams = productValueParams
                                        productValueView.background =
                                            ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text)

                                        // In a horizontal LinearLayout this gravity centres the
                                        // value cell vertically within the row.
                                        productValueParams.gravity = Gravity.CENTER

                                        // Concatenating with "" gives plain String text for the
                                        // TextView.
                                        productNameView.text =
                                            ""+ arrayJSON.getJSONObject(i).getString("product_name").toString()
                                        productNameView.textSize = 18.0f
                                        productValueView.text =
                                            ""+ arrayJSON.getJSONObject(i).getString("product_value").toString()
                                        productValueView.textSize = 18.0f

                                        linearLayout.addView(productNameView)
                                        linearLayout.addView(productValueView)

                                        layout!!.addView(linearLayout)
                                    }
                                }else{

                                    var invoiceDetails = findViewById<LinearLayout>(R.id.invoiceDetails)
                                    invoiceDetails.visibility = View.GONE
                                }

                                }else
                                    {
                                    shouldShowProgress(false)

                                    DialogUtils.showAlertDialog(this,
                                        getString(R.string.internal_server_error),true)
                            }
                        } else {
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(this, responseObject.getString("message"), true)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this,
                            getString(R.string.unable_request_error), true)

                    }

                }, Response.ErrorListener { error ->
                    error.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this,
                        getString(R.string.internal_server_error),true)
                }){
                // The returned map holds only the API-key header.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["X-Api-Key"] = strHeader
                    return headers
                }
            }

            // Gives each attempt a 10 second timeout and uses Volley's default retry count and
            // backoff multiplier.
            stringRequest.retryPolicy = DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES ,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT )

            // The activity is the tag, so cancelAll(this) in onDestroy drops this request; Volley
            // delivers no callbacks for a cancelled request, so nothing touches the destroyed
            // views.
            stringRequest.tag = this
            queue.add(stringRequest)

        } else {

            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        }

    }

    /**
     * Shows or hides the progress view
     */
    fun shouldShowProgress(isShow: Boolean) {
        // progressView comes from the inflated layout, so this must only be called after
        // setContentView.
        progressView.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Cleared before super.onDestroy so any subscriptions added to it end with the activity, as
        // does the details request.
        compositeDisposable.clear()
        MainController.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {

            // ACTION_DIAL only opens the dialer with the number filled in; it places no call and
            // needs no call permission.
            R.id.action_call -> {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(callIntent)
                true
            }

            // The up arrow enabled in onCreate behaves the same as the back button.
            android.R.id.home -> {

                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
