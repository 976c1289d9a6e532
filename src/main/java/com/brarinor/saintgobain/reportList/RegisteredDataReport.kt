/*
 * Lets the user pick a start and end date and asks a server for a "registered" data report
 * covering that range. Clicks on the two date fields open pickers that write yyyy-MM-dd text back
 * into the fields. The download button runs downloadReport, which checks connectivity, checks both
 * dates and their order, and copies them into the startDate and endDate fields. Only then does
 * callToDownloadRegisteredReportApi post them as form parameters. A success reply hands the
 * returned link and name to MainController.downloadRegisteredReport. Every reply path turns off
 * the progress state that was turned on before the request.
 */
package com.brarinor.saintgobain.reportList

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_upload_data_report.*

import org.json.JSONException
import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Calendar

class RegisteredDataReport : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the current day, month and year each time a picker opens, so the picker starts on
     * today; mMonth is zero-based as Calendar returns it.
     */
    var mDay: Int = 0
    var mMonth: Int = 0
    private var mYear: Int = 0
    private var downloadUri: Uri? = null
    /**
     * Set once in onCreate; it is the endpoint that callToDownloadRegisteredReportApi posts to.
     */
    var registeredDataReportUrl: String = ""
    /**
     * Filled by downloadReport before the request is queued; getParams reads these fields when the
     * request is sent, so they must be set first.
     */
    var startDate: String = ""
    var endDate: String = ""
    /**
     * If UserHelper.getUser() returns null, the nullable toString here yields the literal text
     * "null", not an empty string.
     */
    var emailId: String = ""
    internal var list = ArrayList<Long>()
    private var compositeDisposable: CompositeDisposable? =
        CompositeDisposable()

    /**
     * Binds the shared upload layout, sets up an up-arrow toolbar with an empty title and routes
     * the three clickable views to onClick.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_data_report)
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            toolbarView.apply {
                val toolBar = supportActionBar
                toolBar?.setDisplayHomeAsUpEnabled(true)
                toolBar?.setHomeButtonEnabled(false)
                toolBar?.setDisplayShowHomeEnabled(false)
                titleView.text = ""
            }
        }
        registeredDataReportUrl =
            "https://portal.example/reports"
        startDateView.setOnClickListener(this)
        endDateView.setOnClickListener(this)
        downloadBtn.setOnClickListener(this)
        val user = UserHelper.getUser()
        emailId = user?.username.toString()
    }

    /**
     * Both date fields open a picker and the button starts the download; any other id falls
     * through the when and does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.startDateView -> {
                // Get Current Date
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)

                // The listener zero-pads month and day; monthOfYear is zero-based, so index 2
                // becomes "03", and day 5 becomes "05", giving year-03-05.
                val datePickerDialog =
                    DatePickerDialog(
                        this,
                        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            val date =
                                "$year-" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else monthOfYear + 1) + "-" +
                                        (if (dayOfMonth < 10)
                                            "0$dayOfMonth"
                                        else dayOfMonth)
                            startDateView.setText(date)
                        },
                        mYear,
                        mMonth,
                        mDay
                    )

                datePickerDialog.show()
                val datePicker = datePickerDialog.datePicker
                // Limits the picker to today or earlier; setting it after show() still updates the
                // open dialog.
                datePicker.maxDate = System.currentTimeMillis()

            }
            com.saint.gobain.R.id.endDateView -> {
                // Get Current Date
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)


                val datePickerDialog =
                    DatePickerDialog(
                        this,
                        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            val date =
                                "$year-" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else monthOfYear + 1) + "-" +
                                        (if (dayOfMonth < 10)
                                            "0$dayOfMonth"
                                        else dayOfMonth)
                            endDateView.setText(date)
                        },
                        mYear,
                        mMonth,
                        mDay
                    )

                datePickerDialog.show()
                val datePicker = datePickerDialog.datePicker
                datePicker.maxDate = System.currentTimeMillis()
            }

            com.saint.gobain.R.id.downloadBtn -> {
                downloadReport()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable?.clear()
    }

    /**
     * Stops early with an alert when offline, clears old field errors and rejects a blank start or
     * end date, in that order. It then requires the end date to fall strictly after the start
     * date, so a one-day range with equal dates is refused. Only a valid range hides the keyboard,
     * shows progress and sends the request.
     */
    private fun downloadReport() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val startDateValue = startDateView.run {
            error = null
            text.toString()
        }

        val endDateValue = endDateView.run {
            error = null
            text.toString()
        }

        startDate = startDateValue.trim()

        endDate = endDateValue.trim()

        when {
            TextUtils.isEmpty(startDate) -> {
                startDateView.error = getString(R.string.error_date)
                startDateView.requestFocus()
                return
            }
            TextUtils.isEmpty(endDate) -> {
                endDateView.error = getString(R.string.error_date)
                endDateView.requestFocus()
                return
            }
            else -> {
                // Both texts are parsed with the same pattern the pickers write, so picker output
                // always matches it.
                val parsedStartDate = SimpleDateFormat("yyyy-MM-dd").parse(startDate)
                val parsedEndDate = SimpleDateFormat("yyyy-MM-dd").parse(endDate)
                if (!parsedEndDate.after(parsedStartDate)) {
                    endDateView.error = getString(R.string.valid_date_error)
                    endDateView.requestFocus()
                } else {

                    MainController.hideKeyboard(this)
                    shouldShowProgress(true)
                    callToDownloadRegisteredReportApi()
                }
            }

        }
    }

    /**
     * Builds a form-encoded POST on the shared Volley queue. A reply whose "status" is "success"
     * is passed on to MainController.downloadRegisteredReport along with its "url" and
     * "reportName", and its "message" is shown. Any other status just shows the message. A missing
     * key or malformed JSON raises JSONException and shows a generic error.
     */
    private fun callToDownloadRegisteredReportApi() {

        val requestQueue = MainController.requestQueue
        val request = object : StringRequest(
            Request.Method.POST,
            registeredDataReportUrl,
            Response.Listener { response ->
                // response
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status").equals("success")) {
                        shouldShowProgress(false)
                        downloadUri = Uri.parse(jsonObject.getString("url"))
                        MainController.downloadRegisteredReport(
                            downloadUri,
                            jsonObject.getString("reportName")
                        )
                        DialogUtils.showAlertDialog(this, jsonObject.getString("message"))
                    } else {
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this, jsonObject.getString("message"))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error))
                }

            },
            Response.ErrorListener { error ->
                // error
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                error.printStackTrace()
            }
        ) {
            // Volley calls this when it sends the request, so the values are the ones
            // downloadReport stored last.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["processType"] = "registered"
                params["startDate"] = startDate
                params["endDate"] = endDate
                params["emailId"] = emailId
                return params
            }
        }
        // Waits up to 10000 ms per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(request)

    }


    /**
     * Shows the spinner and dims and disables the button while a request runs; passing false
     * undoes both.
     */
    fun shouldShowProgress(show: Boolean) {
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        downloadBtn.apply {
            this.isClicked(show)
        }
    }

    /**
     * Half alpha signals the disabled state; clickability alone controls whether taps reach
     * onClick.
     */
    private fun View.isClicked(show: Boolean) {
        this.alpha = if (show) 0.5F else 1.0F
        this.isClickable = !show
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            // ACTION_DIAL only opens the dialer with the number filled in and places no call by
            // itself.
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18005550199")
                startActivity(intent)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
