/*
 * Lets a signed-in user pick a start and end date, request a redeemed-points report from a server,
 * and pass the returned link to a download helper. Taps on the two date fields open date pickers
 * that write yyyy-MM-dd text back into those fields. The download button reads, trims and checks
 * that text, and posts the form only when the device is online and the end date is after the start
 * date. startDate, endDate and emailId are fields because getParams reads them when Volley builds
 * the request body, after downloadReport has set them. shouldShowProgress dims and disables the
 * button while the request runs, and each handled response and error path turns it back off.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import io.reactivex.disposables.CompositeDisposable
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONException
import org.json.JSONObject

class RedemptionReport : AppCompatActivity(), View.OnClickListener {

    /**
     * The report request is posted to this address, which onCreate assigns.
     */
    var redemptionDataReportUrl:String=""
    var startDate:String=""
    var endDate:String=""
    var emailId:String=""
    /**
     * Holds the link parsed from the last successful response.
     */
    private var downloadUri: Uri? = null
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()


    /**
     * mYear, mMonth and mDay are reset to today each time a picker opens and become its initial
     * selection; mMonth is zero-based as Calendar returns it.
     */
    var mDay: Int = 0
    var mMonth: Int = 0
    private var mYear: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_data_report)

        // The toolbar is set up only if the layout contains one, and its title text is cleared.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))

            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(false)
            actionBar?.setDisplayShowHomeEnabled(false)
            val title = findViewById<TextView>(R.id.titleView)
            title.text = ""

        }
        redemptionDataReportUrl = "https://portal.example/reports"

        findViewById<TextInputEditText>(R.id.startDateView).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.endDateView).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.downloadBtn).setOnClickListener(this)

        // If there is no user, user?.username is null and toString() turns it into the text
        // "null", which is then sent as emailId.
        val user = UserHelper.getUser()
        emailId = user?.username.toString()
    }


    override fun onClick(v: View?) {
        val id = v?.id
        if (id != null) {
            if (id == R.id.startDateView) {
                // Get Current Date
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)


                // monthOfYear arrives zero-based, so the picker's third month comes in as 2 and is
                // written as "03". Day 7 becomes "07" and day 15 stays "15", which matches the
                // yyyy-MM-dd pattern downloadReport parses.
                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                        val date =
                            year.toString() + "-" + (if (monthOfYear+1 < 10) "0" + (monthOfYear+1) else monthOfYear+1) + "-" + (if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth)
                        findViewById<TextInputEditText>(R.id.startDateView).setText(date)

                    }, mYear, mMonth, mDay)
                datePickerDialog.show()
                val datePicker = datePickerDialog.getDatePicker()
                // The max date is set after show(), so days later than now cannot be chosen.
                datePicker.setMaxDate(System.currentTimeMillis())

            } else if (id == R.id.endDateView) {
                // Get Current Date
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)


                // This works the same way as the start picker. The end picker has no lower bound
                // tied to the start date; that ordering is checked later in downloadReport.
                val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                        val date =
                            year.toString() + "-" + (if (monthOfYear+1 < 10) "0" + (monthOfYear+1) else monthOfYear+1) + "-" + (if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth)
                        findViewById<TextInputEditText>(R.id.endDateView).setText(date)

                    }, mYear, mMonth, mDay)
                datePickerDialog.show()
                val datePicker = datePickerDialog.getDatePicker()
                datePicker.setMaxDate(System.currentTimeMillis());
            } else if (id == R.id.downloadBtn) {
                downloadReport()
            }
        }
    }

    private fun downloadReport() {
        // When offline, only the alert is shown and no fields are read or checked.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))

        } else {
            // Clearing the error first removes a message left by an earlier failed attempt.
            findViewById<TextInputEditText>(R.id.startDateView).error = null
            startDate = findViewById<TextInputEditText>(R.id.startDateView).text.toString()
            // The predicate removes spaces and any control characters at or below the space code
            // from both ends.
            startDate = startDate.trim { it <= ' ' }

            findViewById<TextInputEditText>(R.id.endDateView).error = null
            endDate = findViewById<TextInputEditText>(R.id.endDateView).text.toString()
            endDate = endDate.trim { it <= ' ' }


            // The checks run in order: start, then end, then ordering, so at most one field shows
            // an error at a time.
            if (TextUtils.isEmpty(startDate)) {
                findViewById<TextInputEditText>(R.id.startDateView).error = getString(R.string.error_date)
                findViewById<TextInputEditText>(R.id.startDateView).requestFocus()

            } else if (TextUtils.isEmpty(endDate)) {
                findViewById<TextInputEditText>(R.id.endDateView).error = getString(R.string.error_date)
                findViewById<TextInputEditText>(R.id.endDateView).requestFocus()

            } else {
                val startDateFormat =
                    SimpleDateFormat("yyyy-MM-dd").parse(startDate)
                val endDateFormat =
                    SimpleDateFormat("yyyy-MM-dd").parse(endDate)

                // after() is strict, so picking the same day in both fields fails and shows
                // valid_date_error on the end field.
                if (endDateFormat.after(startDateFormat)) {
                    MainController.hideKeyboard(this)
                    // Progress is shown before the request is queued; the response and error
                    // listeners are what hide it again.
                    shouldShowProgress(true)
                    callToDownloadRedemptionReportApi()

                } else {
                    findViewById<TextInputEditText>(R.id.endDateView).error = getString(R.string.valid_date_error)
                    findViewById<TextInputEditText>(R.id.endDateView).requestFocus()
                }
            }

        }
    }


    private fun callToDownloadRedemptionReportApi() {
        val requestQueue = MainController.requestQueue
        val request = object : StringRequest(Request.Method.POST,
            redemptionDataReportUrl,
            { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // Only the exact status "success" starts a download; any other status just
                    // shows the server's message.
                    if (jsonObject.getString("status") == "success") {
                        shouldShowProgress(false)
                        downloadUri = Uri.parse(jsonObject.getString("url"))
                        // The helper receives the parsed link and the report name from the same
                        // response; the message is shown after the hand-off.
                        MainController.downloadRegisteredReport(downloadUri, jsonObject.getString("reportName"))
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
            { error ->
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                error.printStackTrace()
            }) {

            // Volley calls this while building the form body, so it sends whatever the four fields
            // hold at that moment, which are the values downloadReport just checked.
            override fun getParams(): Map<String, String> {
                return HashMap<String, String>().apply {
                    put("processType", "userRedeemedPoints")
                    put("startDate", startDate)
                    put("endDate", endDate)
                    put("emailId", emailId)
                }
            }
        }
        // Each attempt waits up to 10000 ms, with the library's default retry count and backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        requestQueue.add(request)
    }


    fun shouldShowProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (show) View.VISIBLE else View.GONE
        val button = findViewById<AppCompatButton>(R.id.downloadBtn)
        isClicked(button, show)
    }

    /**
     * While show is true the button is drawn at half opacity and stops taking taps, so a second
     * request cannot be started before the first finishes.
     */
    private fun isClicked(button: AppCompatButton, show: Boolean) {
        button.alpha = if (show) .5f else 1f
        button.isClickable = !show
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home works like Back. action_call opens the dialer with the contact number filled in but
     * does not place the call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // The disposable container is cleared before the activity is torn down.
        compositeDisposable?.clear()
        super.onDestroy()
    }
}
