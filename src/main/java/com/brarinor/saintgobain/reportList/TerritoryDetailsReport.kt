/*
 * Shows a form with one start-date field and a download button, and handles the toolbar menu.
 * Tapping the date field opens a date picker set to today and writes the chosen day back as
 * zero-padded day/month/year text. Tapping the button runs downloadReport, which checks
 * connectivity, then requires a non-empty date, then blocks touches, shows the progress bar and
 * dims the button for 5000 ms before undoing all three and showing a success dialog. The start and
 * the end of that wait must both call shouldShowProgress, because it keeps the progress bar and
 * the button state in step.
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
import android.widget.DatePicker
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.utils.DialogUtils
import java.util.Calendar

class TerritoryDetailsReport : AppCompatActivity(), View.OnClickListener {

    /**
     * Refilled from the current calendar each time the date field is tapped and passed to the
     * picker as its first selection; nothing else reads them.
     */
    private var mYear = 0
    var mMonth = 0
    var mDay = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_territory_details)

        val toolbarView = findViewById<Toolbar>(R.id.toolbarView)
        // Only a layout with a toolbar gets it as the action bar with a back arrow, whose taps
        // arrive in onOptionsItemSelected as android.R.id.home.
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            findViewById<TextView>(R.id.titleView).text = ""
        }
        findViewById<TextInputEditText>(R.id.startDateView).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.downloadBtn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.startDateView -> {
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
                val datePickerDialog = DatePickerDialog(this, object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                        // DatePicker months are zero-based, hence the +1; day and month get a
                        // leading zero below 10, so dayOfMonth 5 and monthOfYear 2 give "05/03/"
                        // followed by the year.
                        val date = ((if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth).toString()+ "/"+ (if (monthOfYear + 1 < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1)).toString() + "/" + year)
                        findViewById<TextInputEditText>(R.id.startDateView).setText(date)
                    }
                }, mYear, mMonth, mDay)
                datePickerDialog.show()
            }

            com.saint.gobain.R.id.downloadBtn -> {
                downloadReport()
            }
        }
    }

    private fun downloadReport() {
        var mCancel = false
        var mFocusView: View? = null
        // Connectivity is checked before validation, so when offline the field's old error is
        // neither cleared nor reset.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val startDateView = findViewById<TextInputEditText>(R.id.startDateView)
        // Reset errors.
        startDateView.error = null
        val startDate = startDateView.text.toString().trim()
        // The start date is required.
        if (TextUtils.isEmpty(startDate)) {
            startDateView.error = getString(R.string.error_date)
            mFocusView = startDateView
            mCancel = true
        }
        // mFocusView is set together with mCancel, so the !! below cannot hit null.
        if (mCancel) {
            // There was an error; don't download and focus the
            // form field with the error.
            mFocusView!!.requestFocus()
        } else {
            MainController.hideKeyboard(this)
            // The whole window ignores touches from here until the delayed block clears the flag.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            shouldShowProgress(true)
            val handler = Handler()
            handler.postDelayed({
                shouldShowProgress(false)
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                DialogUtils.showAlertDialog(this@TerritoryDetailsReport, "Download successfully", true)
            }, 5000)
        }
    }

    /**
     * True shows the bar and makes the button half-transparent and unclickable; false reverses
     * both.
     */
    fun shouldShowProgress(isShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (isShow) View.VISIBLE else View.GONE
        isClicked(findViewById(R.id.downloadBtn), isShow)
    }

    private fun isClicked(view: AppCompatButton, flag: Boolean) {
        view.alpha = (if (flag) 0.5f else 1.0f)
        view.isClickable = !flag
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            R.id.action_call -> {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(callIntent)
                return true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

}
