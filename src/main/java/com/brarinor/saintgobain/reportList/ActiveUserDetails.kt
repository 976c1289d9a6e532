/*
 * Lets the user pick an end date and then runs a timed report download with a progress indicator.
 * onCreate sets up the toolbar and sends clicks on endDateView and downloadBtn to onClick. onClick
 * either opens a date picker that writes a dd/MM/yyyy string into endDateView, or calls
 * downloadReport. downloadReport checks connectivity and that a date was entered, then blocks
 * touches and shows progress; after a 5000 ms Handler delay it reverses both and shows a success
 * alert. The options menu offers a dial action and up navigation.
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
import androidx.appcompat.widget.AppCompatButton
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_active_user_details.*
import java.util.Calendar

class ActiveUserDetails : AppCompatActivity(), View.OnClickListener {

    /**
     * mYear, mMonth and mDay are refreshed to today's date on each tap of endDateView and seed the
     * picker; mMonth stays zero-based, as Calendar returns it.
     */
    private var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_user_details)

        // The toolbar is only set up when the layout provides toolbarView, and its title text is
        // blanked.
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(false)
            actionBar?.setDisplayShowHomeEnabled(false)
            titleView.text = ""
        }
        endDateView.setOnClickListener(this)
        downloadBtn.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        val id = view?.id
        when (id) {
            com.saint.gobain.R.id.endDateView -> {
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)
                // The picker's month is zero-based, so one is added before zero-padding; for
                // example, day 5 and monthOfYear 2 give 05/03/ followed by the year.
                DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val endDate = "${if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth}/${if ((monthOfYear + 1) < 10) "0" + (monthOfYear + 1) else (monthOfYear + 1)}/$year"
                    endDateView.setText(endDate)
                }, mYear, mMonth, mDay).show()
            }

            com.saint.gobain.R.id.downloadBtn -> {
                downloadReport()
            }
        }
    }


    private fun downloadReport() {
        // The offline check comes first, so no date error is shown while offline.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        // Any earlier error is cleared, so it only comes back if the field is still blank.
        endDateView.error = null
        val endDate = endDateView.text.toString()
        // Text made only of whitespace counts as empty, and focus moves to the field so the error
        // is visible.
        if (TextUtils.isEmpty(endDate.trim())) {
            endDateView.error = getString(R.string.error_date)
            endDateView.requestFocus()
            return
        }
        MainController.hideKeyboard(this)
        // Block touches on the screen while the report is being prepared
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        // Progress and the touch block are both undone in the delayed block below, so the two must
        // stay paired or the window remains untouchable.
        shouldShowProgress(true)
        // The no-argument Handler posts to the looper of the calling thread, which is the UI
        // thread for a click. The block reports success without any condition.
        Handler().postDelayed({
            shouldShowProgress(false)
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            DialogUtils.showAlertDialog(this, "Download successfully", true)
        }, 5000)
    }

    /**
     * While isShown is true, the progress view is visible and isClicked dims the button to half
     * alpha and stops its clicks; false restores both.
     */
    fun shouldShowProgress(isShown: Boolean) {
        progressView.visibility = if (isShown) View.VISIBLE else View.GONE
        isClicked(downloadBtn, isShown)
    }

    private fun isClicked(btn: AppCompatButton, isShown: Boolean) {
        btn.alpha = if (isShown) 0.5f else 1f
        btn.isClickable = !isShown
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18000000000")
                startActivity(intent)
                true
            }
            // The toolbar's up arrow acts the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
