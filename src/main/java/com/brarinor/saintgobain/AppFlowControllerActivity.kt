/*
 * Hosts a landing screen with a navigation drawer and two dashboard cards. From here the user can
 * go to the architect or contractor dashboard, dial the contact number, open help, or log out.
 * onCreate wires the toolbar, the drawer toggle and the click listeners once. onResume refills the
 * drawer header from UserHelper each time the screen returns. Drawer selections and card clicks
 * start the same dashboard activities. Logout clears DataStore, opens LoginActivity and finishes
 * this activity.
 */
package com.brarinor.saintgobain

import android.app.Activity
import android.content.DialogInterface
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
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.storage.DataStore

class AppFlowControllerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.app_bar_main_navigation)

        // The action bar setup and the title reset run only when the layout contains the toolbar.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            // Home and up display are turned off; the toolbar's navigation icon comes from the
            // drawer toggle set up below.
            supportActionBar?.let { bar ->
                bar.setDisplayHomeAsUpEnabled(false)
                bar.setHomeButtonEnabled(false)
                bar.setDisplayShowHomeEnabled(false)
            }

            findViewById<TextView>(R.id.titleView).text = ""
        }

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // The logo image is cleared only when this preference is true; it defaults to false, so
        // the logo shows if the key was never written.
        val isReportVisible = sharedPref.getBoolean("report_layout_visible", false)
        if (isReportVisible) {
            findViewById<AppCompatImageView>(R.id.appLogo).setImageDrawable(null)
        }

        val toggle = ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawer_layout_main), findViewById<Toolbar>(R.id.toolbarView), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // With the default indicator disabled, the toggle no longer opens the drawer itself, so
        // the listener below opens it and setHomeAsUpIndicator supplies the icon.
        toggle.isDrawerIndicatorEnabled = false
        toggle.toolbarNavigationClickListener = View.OnClickListener { view ->
            findViewById<DrawerLayout>(R.id.drawer_layout_main).openDrawer(GravityCompat.START)
        }

        toggle.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)

        findViewById<DrawerLayout>(R.id.drawer_layout_main).addDrawerListener(toggle)
        // syncState comes after addDrawerListener so the indicator matches the drawer's current
        // open or closed state.
        toggle.syncState()
        // A null tint list keeps the menu icons in their own colors instead of the theme tint.
        findViewById<NavigationView>(R.id.navigationViewMain).itemIconTintList = null
        findViewById<NavigationView>(R.id.navigationViewMain).setNavigationItemSelectedListener(this)
        // This activity listens to both cards; onClick routes the click by view id.
        findViewById<CardView>(R.id.architectDashboardView).setOnClickListener(this)
        findViewById<CardView>(R.id.contractorDashboardView).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the header shows the current user. A null user sets both
        // texts to null, which TextView shows as empty.
        val user = UserHelper.getUser()
        val navView = findViewById<NavigationView>(R.id.navigationViewMain).getHeaderView(0)
        val usernameView = navView.findViewById<TextView>(R.id.usernameView)
        usernameView?.text = user?.name
        val mobileView = navView.findViewById<TextView>(R.id.mobileView)
        mobileView?.text = user?.phoneNumber
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        var i: Intent?
        when (item.itemId) {
            com.saint.gobain.R.id.architectDashboardView -> {
                i = Intent(this, ArchitectDashboardMainActivity::class.java)
                startActivity(i)
            }
            com.saint.gobain.R.id.contractorDashboardView -> {
                i = Intent(this, MainActivity::class.java)
                startActivity(i)
            }
            // ACTION_DIAL only fills in the dialer, and the user still places the call.
            R.id.nav_call -> {
                i = Intent(Intent.ACTION_DIAL)
                i.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(i)
            }
            R.id.nav_help -> {
                i = Intent(this, HelpActivity::class.java)
                // The help page address is passed under the URL extra key.
                i.putExtra("URL", "http://help-site.example/")
                startActivity(i)
            }

            R.id.nav_logout -> {
                // Logout only shows the confirmation dialog; stored data is cleared in the
                // dialog's positive handler.
                showAlertDialog(this, getString(R.string.logout_message))
            }
        }

        // The drawer closes for every item, including ids matched by no branch, and returning true
        // marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout_main).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.itemId
        // The action bar call item dials the same contact number as the drawer's call entry.
        if (id == R.id.action_call) {
            val i = Intent(Intent.ACTION_DIAL)
            i.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
            startActivity(i)
            return true
        }
        // Other menu items go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        // A null view matches no branch, so nothing happens.
        when(view?.id) {
            com.saint.gobain.R.id.architectDashboardView -> {
                val i = Intent(this, ArchitectDashboardMainActivity::class.java)
                startActivity(i)
            }
            com.saint.gobain.R.id.contractorDashboardView -> {
                val i = Intent(this, MainActivity::class.java)
                startActivity(i)
            }
        }
    }


    /**
     * Builds and shows a logout confirmation dialog; both buttons dismiss it.
     */
    fun showAlertDialog(activity: Activity, message: String) {
        val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity.getString(R.string.logout))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.yes) { dialog, which ->
            DataStore.clearOnLogout()

            // Stored data is cleared before LoginActivity starts. Finishing this activity means
            // Back from the login screen does not return here.
            val intent = Intent(this@AppFlowControllerActivity, LoginActivity::class.java)
            startActivity(intent)
            finish()
            dialog.dismiss()
        }

        // Declining only closes the dialog and leaves the stored session as it was.
        builder.setNegativeButton(android.R.string.no) { dialog, which -> dialog.dismiss() }
        builder.setIcon(R.mipmap.ic_launcher)
        builder.show()
    }
}
