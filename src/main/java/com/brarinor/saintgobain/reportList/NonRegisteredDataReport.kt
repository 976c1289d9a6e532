/*
 * Screen on the same layout as the earned-points report that collects a start and end date in
 * dd/MM/yyyy form and runs a timed download sequence. Taps on the date fields open pickers that
 * write their text back into the fields, and the download button runs downloadReport. That method
 * checks connectivity and that both fields are filled, then blocks touches and shows progress. A
 * main-thread Handler undoes both after five seconds and shows a success dialog. No request is
 * sent and the dates are not passed anywhere.
 */
package com.brarinor.saintgobain.reportList

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.DatePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.utils.DialogUtils

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_upload_data_report.*

class NonRegisteredDataReport:AppCompatActivity(), View.OnClickListener {
    // Today's date, reloaded on each picker tap and used as the picker's initial selection; mMonth
    // is zero-based, as Calendar.MONTH is.
    private var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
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
        startDateView.setOnClickListener(this)
        endDateView.setOnClickListener(this)
        downloadBtn.setOnClickListener(this)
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
                                // Builds dd/MM/yyyy with zero padding, shifting the zero-based
                                // month by one: day 7 and month index 2 give "07/03/" followed by
                                // the year.
                                val date = "" + (if (dayOfMonth < 10)"0"
                                + dayOfMonth  else dayOfMonth) + "/" + (if (monthOfYear+1 < 10) "0"+"${monthOfYear + 1}" else monthOfYear + 1) + "/" + year
                                startDateView.setText(date)
                            }
                        }, mYear, mMonth, mDay)

                // No maxDate is set here, so unlike the earned-points screen, future dates can be
                // picked.
                datePickerDialog.show()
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
                                // Same dd/MM/yyyy formatting as the start picker.
                                val date =  "" + (if (dayOfMonth < 10)"0" + dayOfMonth  else dayOfMonth) + "/" +(if (monthOfYear+1 < 10) "0"+"${monthOfYear + 1}" else monthOfYear + 1) + "/" + year
                                endDateView.setText(date)
                            }
                        }, mYear, mMonth, mDay)
                datePickerDialog.show()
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

        val startDate = "${startDateView.text}"
        // Old error marks are cleared first, so after this pass only the field that fails shows
        // one.
        startDateView.error = null
        // The it <= ' ' predicate strips spaces and control characters at both ends.
        val startDateFinal = startDate.trim { it <= ' ' }
        val endDate = "${endDateView.text}"
        endDateView.error = null
        val endDateFinal = endDate.trim { it <= ' ' }


        // Start is checked before end, so at most one field is flagged per tap.
        if (TextUtils.isEmpty(startDateFinal)) {
            startDateView.error = getString(R.string.error_date)
            startDateView.requestFocus()
            return
        }
        if (TextUtils.isEmpty(endDateFinal)) {
            endDateView.error = getString(R.string.error_date)
            endDateView.requestFocus()
            return
        }
        // Only emptiness is checked; the dates are neither parsed nor compared, so any order is
        // accepted.
        MainController.hideKeyboard(this)
        // Block touches on the screen while the download runs
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // The spinner and the dimmed, unclickable button stay until the delayed block below runs.
        shouldShowProgress(true)
        // Handler() binds to the calling thread's looper, here the main thread, so the block may
        // touch views; after 5000 ms it hides progress, lifts the touch block and always shows the
        // same success message.
        Handler().postDelayed({
            shouldShowProgress(false)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            DialogUtils.showAlertDialog(this, "Download successfully", true);
        }, 5000)
    }



    fun shouldShowProgress(isShow: Boolean) {
        // Through isClicked, the download button is dimmed and made unclickable while the spinner
        // shows.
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
}
