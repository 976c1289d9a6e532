/*
 * Offers a report download that needs no input. onCreate sets up the toolbar and sends downloadBtn
 * clicks through onClick to downloadReport. downloadReport stops with an alert when offline.
 * Otherwise shouldShowProgress shows the progress view and disables the button, and after a 5000
 * ms Handler delay it hides them again and shows a success alert. Unlike ActiveUserDetails, it
 * does not block touches elsewhere in the window during the wait.
 */
package com.brarinor.saintgobain.reportList

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_contractor_point_report.*

class ContractorPointReport : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contractor_point_report)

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
        downloadBtn.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        val id = view?.id
        // Only downloadBtn has this listener, so any other id does nothing.
        when (id) {
            com.saint.gobain.R.id.downloadBtn -> downloadReport()
        }
    }

    private fun downloadReport() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        // Disabling the button stops a second tap from queuing another delayed block while one is
        // still waiting.
        shouldShowProgress(true)
        Handler().postDelayed({
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, "Download successfully", true)
        }, 5000)
    }

    // True shows progress and makes the button half-transparent and non-clickable; false restores
    // it.
    fun shouldShowProgress(isShown: Boolean) {
        progressView.visibility = if (isShown) View.VISIBLE else View.GONE
        isClicked(downloadBtn, isShown)
    }

    private fun isClicked(btn: AppCompatButton, isShown: Boolean) {
        btn.alpha = if (isShown) 0.5f else 1f
        btn.isClickable = !isShown
    }

    // The shared main menu supplies the action_call item handled below.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18000000000")
                startActivity(intent)
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow acts the same as the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
