/*
 * Uses the same date-range screen for a "rejected" data report, with dd/MM/yyyy dates. The pickers
 * write text back into the two fields. downloadReport checks connectivity and that both fields are
 * filled. It then blocks touches, shows progress for five seconds and reports success without
 * sending any request. The start and end dates are not compared and are not kept after the check.
 */
package com.brarinor.saintgobain.reportList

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

import androidx.appcompat.app.AppCompatActivity

import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.utils.DialogUtils

import kotlinx.android.synthetic.main.activity_upload_data_report.*

import java.util.Calendar

class RejectedDataReport : AppCompatActivity(), View.OnClickListener {

    /**
     * Set to today's date each time a picker opens so the picker starts there; mMonth is
     * zero-based.
     */
    var mDay: Int = 0
    var mMonth: Int = 0
    private var mYear: Int = 0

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
        startDateView.setOnClickListener(this)
        endDateView.setOnClickListener(this)
        downloadBtn.setOnClickListener(this)
    }

    /**
     * There is no maxDate here, so future dates can be picked.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.startDateView -> {
                // Get Current Date
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)


                // Produces day/month/year with zero padding; day 5 and month index 2 give "05/03/"
                // followed by the four-digit year.
                val datePickerDialog =
                    DatePickerDialog(
                        this,
                        DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                            val date =
                                (if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth).toString() + "/" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else monthOfYear + 1) + "/" + year
                            startDateView.setText(date)
                        },
                        mYear,
                        mMonth,
                        mDay
                    )
                datePickerDialog.show()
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
                                (if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth).toString() + "/" + (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else monthOfYear + 1) + "/" + year
                            endDateView.setText(date)
                        },
                        mYear,
                        mMonth,
                        mDay
                    )

                datePickerDialog.show()
            }

            com.saint.gobain.R.id.downloadBtn -> {
                downloadReport()
            }
        }
    }

    /**
     * Checks run in order: offline alert, blank start date, then blank end date. Each one stops at
     * the first problem.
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

        val startDate = startDateValue.trim()

        val endDate = endDateValue.trim()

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
                MainController.hideKeyboard(this)
                // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until the delayed block
                // clears it.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                shouldShowProgress(true)
                // The Handler is tied to the main thread's looper, so after 5000 ms the block runs
                // on the UI thread. It hides progress, restores touch input and shows the alert.
                Handler().postDelayed({
                    shouldShowProgress(false)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    DialogUtils.showAlertDialog(this, "Download successfully", true)
                }, 5000)

            }

        }
    }

    /**
     * Toggles the spinner and the button's dimmed, unclickable state together.
     */
    fun shouldShowProgress(show: Boolean) {
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        downloadBtn.apply {
            this.isClicked(show)
        }
    }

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
            // Opens the dialer with the number prefilled; the user still has to start the call.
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
