/*
 * Builds the home screen in onCreate and refreshes the drawer header in onResume, so the name and
 * mobile shown follow whatever user UserHelper returns each time the screen comes back. Card
 * clicks all go through onClick, which maps the view id to a screen class. Drawer items go through
 * onNavigationItemSelected and the toolbar's call item through onOptionsItemSelected, and both
 * reach dial() for calls. Logout asks first and only then clears DataStore.
 */
package com.brarinor.saintgobain

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.dashboard.activity.ReportsOverviewScreen
import com.brarinor.saintgobain.dashboard.activity.RewardCatalogueActivity
import com.brarinor.saintgobain.dashboard.activity.VerificationHistoryActivity
import com.brarinor.saintgobain.dashboard.activity.VerifyByTypingActivity
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.settings.activity.SettingsActivity
import com.brarinor.saintgobain.storage.DataStore

/**
 * Contractor home: cards for the loyalty screens and settings, and for reports while
 * "report_layout_visible" is set (an "SO" login); the drawer offers help, call and logout.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        supportActionBar?.setDisplayShowHomeEnabled(false)
        findViewById<TextView>(R.id.titleView).text = ""

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout_main)
        val toggle = ActionBarDrawerToggle(this, drawer, findViewById<Toolbar>(R.id.toolbarView), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // With the drawer indicator off, the toggle no longer opens the drawer itself, so the
        // navigation click is routed to openDrawer here and the custom menu icon below is shown
        // instead.
        toggle.isDrawerIndicatorEnabled = false
        toggle.toolbarNavigationClickListener = View.OnClickListener { drawer.openDrawer(GravityCompat.START) }
        toggle.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        findViewById<NavigationView>(R.id.navigationViewMain).setNavigationItemSelectedListener(this)

        // The card is only ever made visible here; when the flag is false or was never saved, its
        // visibility stays as the layout sets it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("report_layout_visible", false)) {
            findViewById<CardView>(R.id.reportsView).visibility = View.VISIBLE
        }
        // The reports card gets its listener even while hidden; it can only be clicked once the
        // flag above has shown it.
        for (id in intArrayOf(R.id.verifyCodesView, R.id.verificationHistoryView, R.id.rewardCatalogueView, R.id.settingsView, R.id.reportsView)) {
            findViewById<CardView>(id).setOnClickListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        val user = UserHelper.getUser()
        val header = findViewById<NavigationView>(R.id.navigationViewMain).getHeaderView(0)
        // A null user leaves both header fields empty.
        header.findViewById<TextView>(R.id.usernameView).text = user?.name
        header.findViewById<TextView>(R.id.mobileView).text = user?.phoneNumber
    }

    override fun onClick(view: View?) {
        // The else branch returns from onClick itself, so a null view or an unknown id starts
        // nothing.
        val screen = when (view?.id) {
            R.id.verifyCodesView -> VerifyByTypingActivity::class.java
            R.id.verificationHistoryView -> VerificationHistoryActivity::class.java
            R.id.rewardCatalogueView -> RewardCatalogueActivity::class.java
            R.id.settingsView -> SettingsActivity::class.java
            R.id.reportsView -> ReportsOverviewScreen::class.java
            else -> return
        }
        startActivity(Intent(this, screen))
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_help -> startActivity(Intent(this, HelpActivity::class.java).putExtra("URL", "http://help-site.example/"))
            R.id.nav_call -> dial()
            R.id.nav_logout -> confirmLogout()
        }
        // The drawer closes after every item, and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout_main).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_call) {
            dial()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun dial() {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")))
    }

    /**
     * Yes clears the stored session and returns to the login screen; No keeps the user logged in.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.logout)
            .setMessage(R.string.logout_message)
            .setPositiveButton(android.R.string.yes) { dialog, _ ->
                DataStore.clearOnLogout()
                // Login starts before finish(), so this screen leaves the back stack and Back from
                // the login screen cannot return to it.
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.no) { dialog, _ -> dialog.dismiss() }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }
}
