/*
 * Shows one architect service request, loaded by id, and lets the user act on it by submitting a
 * remark or by moving on to invoice details. onCreate reads a request id and a type from the
 * launching intent and builds the details and remarks endpoints from the stored user. It then
 * starts two Volley GETs: one fills the detail text views, and the other fills a remark spinner
 * whose ids and names are kept in two parallel lists. Every request sends the user's API key in an
 * X-Api-Key header and uses the same retry policy. Touches stay blocked and the progress bar stays
 * up until the remarks call ends, whether it succeeds, fails or is stopped by the offline check.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.brarinor.saintgobain.ArchitectDashboardMainActivity
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener, and onClick routes each button id to the submission flow or to a
 * dialog.
 */
class NewRequestDetailsActivity : AppCompatActivity(), View.OnClickListener {

    private val compositeDisposable = CompositeDisposable()
    /**
     * Taken from the intent extra "request_Id". It is appended to the details URL and passed on to
     * the invoice screen.
     */
    var requestId = ""
    /**
     * "Submitted" and "New" each pick a layout and a remark query in onCreate. Any other value
     * leaves getRemarkType empty.
     */
    var type = ""
    /**
     * Stays empty when requestId is empty. Both the details GET and the submission PUT use it.
     */
    private var getNewRequestDetailsUrl = ""
    var getRemarksUrl = ""
    /**
     * The user's API key, which every request in this class sends as X-Api-Key.
     */
    var strHeader = ""
    var strRemarkName = ""
    /**
     * Id of the remark currently chosen in the spinner. It is empty until onItemSelected runs, and
     * submit sends it as remark_id.
     */
    var remarkCode = ""
    var actionName = ""
    /**
     * Value of the type query parameter on the remarks URL: "wip,lost" for submitted requests and
     * "submitted" for new ones.
     */
    var getRemarkType = ""
    /**
     * Filled in step with remarkNamesList, so the spinner position of a name is also the index of
     * its id. Both lists are created in loadUI, which must run before the remarks response is
     * handled.
     */
    var remarkIdList: ArrayList<String>? = null
    var remarkNamesList: ArrayList<String>? = null
    var spinner: Spinner? = null

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_request_details)

        val toolbar = findViewById<Toolbar?>(R.id.toolbarView)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            findViewById<ImageView>(R.id.appLogo).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleView).setTypeface(null, Typeface.BOLD)
            findViewById<TextView>(R.id.titleView).textSize = 20F
            findViewById<TextView>(R.id.titleView).setTextColor(Color.parseColor("#000000"))
            findViewById<TextView>(R.id.titleView).text = getString(R.string.service_details)
        }

        // Both extras are required, because a missing one makes !! throw a NullPointerException
        // during onCreate.
        requestId = intent.getStringExtra("request_Id")!!
        type = intent.getStringExtra("type")!!

        // A submitted request hides the remark inputs and the submit button and shows only the
        // close button, which leads to the invoice prompt.
        if (type == "Submitted") {
            getRemarkType = "wip,lost"
            findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility = View.GONE
            findViewById<TextInputEditText>(R.id.remarksEditTextView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.initialLinearLayout).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.closeBtn).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.submitBtn).visibility = View.GONE
        } else if (type == "New") {
            getRemarkType = "submitted"
        }

        // With no stored user, none of the URLs, listeners or requests are set up, and the screen
        // shows only its static layout.
        val apiUserDetails = UserHelper.getUser()
        if (apiUserDetails != null) {
            if (requestId != "")
                getNewRequestDetailsUrl =
                    "https://api-gateway.example/prod/architect/sga/executive/" + apiUserDetails.userId + "/requests/" + requestId
            getRemarksUrl =
                "https://api-gateway.example/prod/architect/sga/remarks?type=" + getRemarkType
            strHeader = apiUserDetails.apiKey.toString()
            // Volley posts responses to the main thread, so this response can't arrive before
            // onCreate returns. The shouldShowProgress(true) call further down therefore can't
            // undo a result that has already been shown.
            getRequestedServiceDetails()

            findViewById<AppCompatButton>(R.id.submitBtn).setOnClickListener(this@NewRequestDetailsActivity)
            findViewById<AppCompatButton>(R.id.closeBtn).setOnClickListener(this@NewRequestDetailsActivity)
            findViewById<Button>(R.id.lostBtn).setOnClickListener(this@NewRequestDetailsActivity)
            findViewById<Button>(R.id.wipBtn).setOnClickListener(this@NewRequestDetailsActivity)
            findViewById<AppCompatButton>(R.id.submitBtnRemarks).setOnClickListener(this@NewRequestDetailsActivity)

            // Block touches until the remarks have been loaded
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            shouldShowProgress(true)
            loadSpinnerData(getRemarksUrl)
            // Runs after the remarks request is queued, but still before its handler runs, because
            // responses are posted to the main thread. It creates remarkIdList, remarkNamesList
            // and spinner, which the handler dereferences with !!.
            loadUI()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.submitBtn -> {
                actionName = "submitted"
                actionSubmittedDetails("submitted")
            }
            // Close opens the int overload of showAlertDialog, which asks whether to go on to
            // invoice details.
            com.saint.gobain.R.id.closeBtn-> {

                showAlertDialog(
                    this@NewRequestDetailsActivity,
                    R.string.invoice_generated
                )
            }
            com.saint.gobain.R.id.lostBtn -> {
                Toast.makeText(this@NewRequestDetailsActivity, "lostBtn clicked", Toast.LENGTH_LONG).show()
            }
            com.saint.gobain.R.id.wipBtn -> {
                Toast.makeText(this@NewRequestDetailsActivity, "wipBtn clicked ", Toast.LENGTH_LONG).show()
            }
            com.saint.gobain.R.id.submitBtnRemarks -> {
            }
        }
    }

    /**
     * Shows the action layout and the remark inputs and hides the close button. It is reached from
     * the "no" choice of the invoice prompt, so a submitted request can still take a remark.
     */
    private fun changeLayouts() {

        findViewById<LinearLayout>(R.id.actionLayout).visibility = View.VISIBLE
        findViewById<AppCompatButton>(R.id.closeBtn).visibility = View.GONE
        findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility = View.VISIBLE
        findViewById<TextInputEditText>(R.id.remarksEditTextView).visibility = View.VISIBLE
    }

    /**
     * Checks the remark text, then sends it with strActionName and remarkCode as a PUT to the
     * details URL. When offline, or when the remark is blank, it returns without sending anything,
     * and a blank remark shows an inline error on the field.
     */
    private fun actionSubmittedDetails(strActionName: String) {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(
                this@NewRequestDetailsActivity,
                getString(R.string.error_internet)
            )
            return
        }

        val strRemarks = findViewById<TextInputEditText>(R.id.remarksEditTextView).text.toString().trim()
        // Clears the earlier error first, so corrected input doesn't keep showing the old message.
        findViewById<TextInputEditText>(R.id.remarksEditTextView).error = null

        if (TextUtils.isEmpty(strRemarks)) {
            findViewById<TextInputEditText>(R.id.remarksEditTextView).error = getString(R.string.error_invalid_remark)
            findViewById<TextInputEditText>(R.id.remarksEditTextView).requestFocus()
            return
        } else {
            shouldShowProgress(true)
            val requestQueue = MainController.requestQueue
            val stringRequest = object : StringRequest(Request.Method.PUT, getNewRequestDetailsUrl,
                Response.Listener { response ->
                    try
                    {
                        val jsonResponse = JSONObject(response)
                        shouldShowProgress(false)
                        // Only a SUCCESS status uses the String overload of showAlertDialog, whose
                        // OK leaves this screen. Any other status shows the server message through
                        // DialogUtils and keeps the user here to try again.
                        if (jsonResponse.getString("status")
                            == "SUCCESS") {

                            showAlertDialog(this@NewRequestDetailsActivity, jsonResponse.getString("message"))
                        } else {
                            DialogUtils.showAlertDialog(
                                this@NewRequestDetailsActivity,
                                jsonResponse.getString("message")
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(
                            this@NewRequestDetailsActivity,
                            getString(R.string.unable_request_error)
                        )
                    }
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@NewRequestDetailsActivity,
                        getString(R.string.internal_server_error)
                    )
                }) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["X-Api-Key"] = strHeader
                    return headers
                }

                // For a PUT, Volley form-encodes these params as the request body, e.g.
                // "action=submitted&remark_id=11&remark=Quotation+sent".
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params["action"] = strActionName
                    params["remark_id"] = remarkCode
                    params["remark"] = strRemarks
                    return params
                }
            }
            // Sets a 10 s first timeout and one retry. With multiplier 1.0, Volley adds the full
            // timeout again for the retry, so the second attempt waits 10000 + 10000 = 20000 ms.
            stringRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
            requestQueue.add(stringRequest)
        }
    }

    /**
     * Shows the message with a single OK button that opens the dashboard and finishes this screen.
     * It does nothing if either argument is null.
     */
    fun showAlertDialog(activity: Activity?, message: String?) {
        if (activity != null && message != null) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            builder.setTitle(activity.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                dialog.dismiss()
                val intentMain = Intent(
                    this@NewRequestDetailsActivity,
                    ArchitectDashboardMainActivity::class.java
                )
                // With CLEAR_TOP, if the dashboard is already in the task, the activities above it
                // are removed instead of a second copy being stacked on top.
                intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intentMain)
                finish()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            builder.show()
        }
    }

    /**
     * Two-way prompt for the close button. The button labelled no sits in the positive slot and
     * shows the remark inputs through changeLayouts. The button labelled yes sits in the negative
     * slot and opens invoice details.
     */
    fun showAlertDialog(activity: Activity?, message: Int) {
        if (activity != null) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            builder.setTitle(activity.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(getString(R.string.no))
            { dialog, which ->
                dialog.dismiss()
                changeLayouts()
            }
            builder.setNegativeButton(getString(R.string.yes)) { dialog, which ->
                dialog.dismiss()
                invoiceSubmitDetails()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            val alert = builder.show()
            // Only touches outside the dialog are stopped from dismissing it; the user still has
            // to pick a button or go back.
            alert.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Passes requestId under the key "request_id" without finishing, so this screen stays in the
     * back stack underneath.
     */
    private fun invoiceSubmitDetails() {
        val intent = Intent(this@NewRequestDetailsActivity, InvoiceAndProductDetailsActivity::class.java)
        intent.putExtra("request_id", requestId)
        startActivity(intent)
    }

    /**
     * Creates the two remark lists and attaches the spinner's selection handler. Each selection
     * stores the shown name and looks up the matching id by position.
     */
    private fun loadUI() {
        remarkIdList = ArrayList()
        remarkNamesList = ArrayList()

        spinner = findViewById(R.id.spinner)
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                strRemarkName = spinner!!.selectedItem.toString()
                // Positions index remarkIdList directly. For example, with ids ["11", "12"]
                // loaded, choosing position 1 sets remarkCode to "12".
                remarkCode = getRemarkCode(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position past the loaded ids, and
     * NullPointerException through !! if loadUI has not run.
     */
    private fun getRemarkCode(remarkPositionId: Int): String {
        return remarkIdList!![remarkPositionId]
    }

    /**
     * GETs the remark list and binds it to the spinner. Each way out, including the offline check,
     * clears the touch block and, except on a non-SUCCESS status, hides the progress bar.
     */
    private fun loadSpinnerData(strSpinnerUrl: String) {
        if (!MainController.isOnline()) {
            // No response will clear the touch block and progress set in onCreate.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this@NewRequestDetailsActivity, getString(R.string.error_internet))
            return
        }
        val requestQueue = MainController.requestQueue
        val stringRequest = object : StringRequest(Request.Method.GET, strSpinnerUrl,
            Response.Listener { response ->
                try {
                    val jsonResponse = JSONObject(response)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    if (jsonResponse.getString("status") == "SUCCESS") {
                        // Entries are read from the result's "submitted" array, and each one adds
                        // its id and name at the same index of the two lists. A missing key throws
                        // JSONException, which the catch block below handles.
                        val list = jsonResponse.getJSONObject("result").getJSONArray("submitted")
                        for (i in 0 until list.length()) {
                            val lineItem = list.getJSONObject(i)
                            val strRemarkId = lineItem.getString("remark_id")
                            val strRemark = lineItem.getString("remark")
                            remarkIdList!!.add(strRemarkId)
                            remarkNamesList!!.add(strRemark)
                        }
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        DialogUtils.showAlertDialog(this@NewRequestDetailsActivity, jsonResponse.getString("message"))
                    }
                    // The adapter is set on both status branches, so a failed status leaves the
                    // spinner bound to whatever the lists hold, empty on first load. A non-empty
                    // list makes the spinner select position 0, which runs onItemSelected and
                    // fills remarkCode without any user action.
                    spinner!!.adapter = ArrayAdapter<String>(
                        this@NewRequestDetailsActivity,
                        android.R.layout.simple_spinner_dropdown_item,
                        remarkNamesList!!
                    )
                } catch (e: JSONException) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@NewRequestDetailsActivity,
                        getString(R.string.unable_request_error)
                    )
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(
                    this@NewRequestDetailsActivity,
                    getString(R.string.internal_server_error)
                )
                error.printStackTrace()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["X-Api-Key"] = strHeader
                return headers
            }
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        requestQueue.add(stringRequest)
    }

    /**
     * GETs the request and writes six fields into the detail text views. Each failure dialog here
     * passes true as the third argument to DialogUtils, which the submission and remarks errors
     * don't do.
     */
    private fun getRequestedServiceDetails() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(
                this@NewRequestDetailsActivity,
                getString(R.string.error_internet)
            )
            return
        } else {
            val requestQueue = MainController.requestQueue
            val stringRequest = object: StringRequest(Method.GET, getNewRequestDetailsUrl, Response.Listener { response ->

                try {
                    val jsonResponse = JSONObject(response)
                    if (jsonResponse.getString("status") == "SUCCESS") {
                        shouldShowProgress(false)
                        val jsonObject = jsonResponse.getJSONObject("result")
                        // getJSONObject throws JSONException instead of returning null, so a
                        // missing result goes to the catch block. Only an empty result object
                        // reaches the dialog here.
                        if (jsonObject == null || jsonObject.length() == 0) {
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(
                                this@NewRequestDetailsActivity,
                                getString(R.string.internal_server_error),
                                true
                            )
                        } else {
                            // A missing field throws partway through, so the fields set before it
                            // keep their new values and the rest keep their layout defaults.
                            findViewById<TextView>(R.id.service_name).text =
                                jsonObject.getString("service_name")
                            findViewById<TextView>(R.id.contact_name).text =
                                jsonObject.getString("contact_name")
                            findViewById<TextView>(R.id.contact_number).text =
                                jsonObject.getString("contact_number")
                            findViewById<TextView>(R.id.architect_name).text =
                                jsonObject.getString("architect_name")
                            findViewById<TextView>(R.id.address_value).text =
                                jsonObject.getString("address")
                            findViewById<TextView>(R.id.pin_code_value).text =
                                jsonObject.getString("pincode")
                        }
                    } else {
                        DialogUtils.showAlertDialog(
                            this@NewRequestDetailsActivity,
                            jsonResponse.getString("message"),
                            true
                        )
                    }
                }
                catch (e: JSONException) {
                    e.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@NewRequestDetailsActivity,
                        getString(R.string.unable_request_error),
                        true
                    )
                }
            },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@NewRequestDetailsActivity,
                        getString(R.string.internal_server_error),
                        true
                    )
                })
            {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers = HashMap<String, String>()
                    headers["X-Api-Key"] = strHeader
                    return headers
                }
            }
            stringRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
            requestQueue.add(stringRequest)
        }
    }


    /**
     * Switches between VISIBLE and GONE, so a hidden bar takes up no layout space.
     */
    fun shouldShowProgress(isShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The call item opens the dialer with a fixed number; ACTION_DIAL only fills in the number and
     * needs no call permission. The home arrow acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_call -> {
                val callNumberIntent = Intent(Intent.ACTION_DIAL)
                callNumberIntent.data = Uri.parse("tel:18000000000")
                this.startActivity(callNumberIntent)
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
