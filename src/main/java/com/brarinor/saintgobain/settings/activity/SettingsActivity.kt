/*
 * Settings screen that sets up the toolbar with a settings title and routes three buttons to the
 * edit profile, change phone and change password screens. The activity itself is the click
 * listener for all three buttons, and onClick picks the target screen by view id. The change phone
 * button is hidden when the default shared preferences hold true for "report_layout_visible". The
 * toolbar menu offers up navigation and a dial action, handled the same way as in HelpActivity.
 */
package com.brarinor.saintgobain.settings.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.brarinor.saintgobain.R

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.settings)
        }

        // The flag defaults to false, so the change phone button stays visible until the
        // preference is set to true; hiding it does not stop its listener from being attached
        // below.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("report_layout_visible", false)
        ) {
            findViewById<Button>(R.id.changePhoneButton).visibility = View.GONE
        }
        findViewById<AppCompatButton>(R.id.editProfileButton).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.changePhoneButton).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.changePasswordButton).setOnClickListener(this)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18005550199")
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        // A null view or any id not matched below does nothing.
        when(view?.id){
            // These ids come from com.saint.gobain.R, but the buttons are looked up through
            // com.brarinor.saintgobain.R; a branch runs only when both give the same id value.
            com.saint.gobain.R.id.editProfileButton->{
                startActivity(Intent(this@SettingsActivity, EditProfileActivity::class.java))
            }
            com.saint.gobain.R.id.changePhoneButton->{
                startActivity(Intent(this@SettingsActivity, ChangePhoneActivity::class.java))

            }
            com.saint.gobain.R.id.changePasswordButton->{
                startActivity(Intent(this@SettingsActivity, ChangePasswordActivity::class.java))

            }
        }
    }
}
