/*
 * Shows a details screen whose service name field displays the position passed in the intent,
 * under a title styled in code. onCreate hides the app logo, styles the title, and reads the
 * "position" int extra into the position field as a string. The menu offers up navigation, which
 * goes back, and a call action that opens the dialer.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar

import com.brarinor.saintgobain.R

import io.reactivex.disposables.CompositeDisposable

class VerificationHistoryRequestedDetails : AppCompatActivity() {

    var compositeDisposable = CompositeDisposable()

    /**
     * Holds the received position as text; it is filled in once, in onCreate.
     */
    var position = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_requested_verification_history_details)

        if(findViewById<Toolbar>(R.id.toolbarView)!=null) {

            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)

            }
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true)

            }
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true)
            }

            // Replaces the toolbar logo with a visible title in bold, 20sp, black text.
            findViewById<AppCompatImageView>(R.id.appLogo).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleView).setTypeface(null, Typeface.BOLD)
            findViewById<TextView>(R.id.titleView).setTextSize(20F)
            findViewById<TextView>(R.id.titleView).setTextColor(Color.parseColor("#000000"))
            findViewById<TextView>(R.id.titleView).setText(getString(R.string.service_details))
        }

        val extras = intent.extras
        // A missing key gives getInt's default of 0, shown as "0"; with no extras at all the safe
        // call yields null, which toString turns into the text "null".
        position = extras?.getInt("position").toString()

        findViewById<TextView>(R.id.service_name_view).text = position

    }

    override fun onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable!!.clear()
        }
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId

        when (id) {
            android.R.id.home -> {
                // Up behaves the same as back on this screen.
                onBackPressed()
                return true
            }

            R.id.action_call -> {
                // Opens the dialer with the fixed number filled in; the user places the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + "18005550199")
                startActivity(intent)
                return true
            }

            else -> return super.onOptionsItemSelected(menuItem)
        }
    }
}
