/*
 * Screen that collects a start and end date, validates them and posts them with the signed-in
 * user's username to a report endpoint, then hands the returned file link to MainController for
 * download. Taps on the two date fields open pickers that write yyyy-MM-dd text back into the
 * fields. The download button runs downloadReport, which copies that text into the startDate and
 * endDate fields before callToDownloadEarnedReportApi queues the request. getParams reads those
 * fields only when Volley builds the body, so they must be set first. shouldShowProgress locks the
 * button while a request is in flight, and each response path unlocks it.
 */
package com.brarinor.saintgobain.reportList

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_upload_data_report.*

import org.json.JSONException
import org.json.JSONObject

class EarnedDetailsReport:AppCompatActivity(), View.OnClickListener {
    /**
     * Link parsed from the server's "url" field on a successful reply; null until then.
     */
    private var downloadUri: Uri? = null
    /**
     * Today's date, reloaded on each picker tap and used as the picker's initial selection; mMonth
     * is zero-based, as Calendar.MONTH is.
     */
    private var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    var earnedDataReportUrl=""
    /**
     * Trimmed field text copied here by downloadReport so getParams can read it later, when the
     * request body is built.
     */
    var startDate=""
    var endDate=""
    var emailId=""
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_data_report)
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            titleView.text = ""
        }
        earnedDataReportUrl = "https://portal.example/reports"
        startDateView.setOnClickListener(this)
        endDateView.setOnClickListener(this)
        downloadBtn.setOnClickListener(this)
        val loginResponse = UserHelper.getUser()
        // The string template turns a null user or username into the text "null" rather than
        // failing.
        emailId = "${loginResponse?.username}"
    }
    override fun onClick(view: View?) {
        when (view?.id) {
            com.saint.gobain.R.id.startDateView -> {
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
                val datePickerDialog = DatePickerDialog(this,
                        object : DatePickerDialog.OnDateSetListener {
                            @SuppressLint("SetTextI18n")
                            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int,
                                                   dayOfMonth: Int) {
                                // monthOfYear is zero-based, so it is shifted by one, and month
                                // and day below 10 get a leading zero: month index 2 and day 7
                                // become "03" and "07", matching the yyyy-MM-dd pattern parsed in
                                // downloadReport.
                                val date = "" + year+"-" + (if(monthOfYear+1 < 10) "0"+"${monthOfYear + 1}" else (monthOfYear + 1)) + "-" + (if (dayOfMonth < 10)"0"+ dayOfMonth  else dayOfMonth)
                                startDateView.setText(date)
                            }
                        }, mYear, mMonth, mDay)

                datePickerDialog.show()
                var datePicker: DatePicker = datePickerDialog.datePicker
                // Caps the dialog's own DatePicker at the current moment, so no future date can be
                // chosen.
                datePicker.maxDate = System.currentTimeMillis()



            }
            com.saint.gobain.R.id.endDateView -> {
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
                val datePickerDialog = DatePickerDialog(this,
                        object : DatePickerDialog.OnDateSetListener {
                            @SuppressLint("SetTextI18n")
                            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int,
                                                   dayOfMonth: Int) {
                                // Same yyyy-MM-dd formatting as the start picker, so both fields
                                // parse with one pattern.
                                val date = "" + year+"-" + (if(monthOfYear+1 < 10) "0"+"${monthOfYear + 1}" else (monthOfYear + 1))+ "-"+ (if (dayOfMonth < 10)"0"+ dayOfMonth  else dayOfMonth)
                                endDateView.setText(date)
                            }
                        }, mYear, mMonth, mDay)

                datePickerDialog.show()
                var datePicker: DatePicker = datePickerDialog.datePicker
                // Same cap on future dates as the start picker.
                datePicker.maxDate = System.currentTimeMillis()
            }
            com.saint.gobain.R.id.downloadBtn -> downloadReport()
        }
    }

    private fun downloadReport(){
        // The connectivity check runs before any field is read, so no error marks change when
        // offline.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        val startdate = "${startDateView.text}"
        // Old error marks are cleared first, so after this pass only the field that fails shows
        // one.
        startDateView.error = null
        // The it <= ' ' predicate strips spaces and control characters at both ends.
        startDate = startdate.trim { it <= ' ' }
        val endsdate = "${endDateView.text}"
        endDateView.error = null
        endDate = endsdate.trim { it <= ' ' }

        // Start is checked before end, so at most one field is flagged per tap.
        if (TextUtils.isEmpty(startDate)) {
            startDateView.error = getString(R.string.error_date)
            startDateView.requestFocus()
            return
        }
        if (TextUtils.isEmpty(endDate)) {
            endDateView.error = getString(R.string.error_date)
            endDateView.requestFocus()
            return
        }
        // The pattern matches what the pickers write; text in any other shape makes parse throw
        // ParseException, which is not caught here.
        val parsedStartDate: Date = SimpleDateFormat("yyyy-MM-dd").parse(startDate)
        val parsedEndDate: Date = SimpleDateFormat("yyyy-MM-dd").parse(endDate)
        // after() is strict, so picking the same day in both fields falls to the else branch and
        // is flagged as invalid; only an end strictly later than the start sends the request.
        if(parsedEndDate.after(parsedStartDate)) {
            MainController.hideKeyboard(this)
            shouldShowProgress(true)
            callToDownloadEarnedReportApi()
        }else{
            endDateView.error = getString(R.string.valid_date_error)
            endDateView.requestFocus()
            return
        }

    }
    private fun callToDownloadEarnedReportApi() {
        val queue = MainController.requestQueue
        // Volley delivers both listeners on the main thread, so they update views directly.
        val request = object : StringRequest(Request.Method.POST, earnedDataReportUrl, Response.Listener { response ->
            try {
                val jsonObject = JSONObject(response)
                // getString throws JSONException when a key is missing, so a reply lacking status,
                // url, reportName or message ends in the catch block with the generic error
                // dialog.
                if (jsonObject.getString("status") == "success") {
                    shouldShowProgress(false)
                    downloadUri = Uri.parse(jsonObject.getString("url"))
                    // The parsed link and the server's report name go to MainController, which
                    // performs the download; the server's message is then shown.
                    MainController.downloadRegisteredReport(downloadUri, jsonObject.getString("reportName"))
                    DialogUtils.showAlertDialog(this, jsonObject.getString("message"));
                }else{
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this, jsonObject.getString("message"));
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this,  getString(R.string.unable_request_error));
            }
        }, Response.ErrorListener { error ->
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this,  getString(R.string.internal_server_error));
            error.printStackTrace()
        })

        {
            // Sent as form fields of the POST body; the values come from the fields downloadReport
            // set just before this request was queued.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["processType"] = "userEarnedPointsDtls"
                params["startDate"] = startDate
                params["endDate"] = endDate
                params["emailId"] = emailId
                return params
            }
        }
        // First timeout of 10000 ms with one retry; with a backoff multiplier of 1.0, Volley adds
        // the current timeout again, so the retry waits 20000 ms.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        queue.add(request)
    }
    /**
     * Through isClicked, the download button is dimmed and made unclickable while the spinner
     * shows, so repeated taps cannot queue a second request.
     */
    fun shouldShowProgress(isShow: Boolean) {
        progressView.visibility = if (isShow) View.VISIBLE else View.GONE
        isClicked(downloadBtn,isShow)
    }
    private fun isClicked(btn: AppCompatButton,flag: Boolean){
        // Half alpha marks the disabled state; full alpha restores it.
        btn.alpha=if(flag) 0.5f else 1.0f
        btn.isClickable= !flag
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // The Up arrow acts like Back, and this branch then reaches the final return true.
            android.R.id.home ->
                onBackPressed()

            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in; the user must place
                // the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:5550000000")
                startActivity(intent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        // Clears any subscriptions held in compositeDisposable before the activity is torn down.
        compositeDisposable?.clear()
        super.onDestroy()
    }
}
