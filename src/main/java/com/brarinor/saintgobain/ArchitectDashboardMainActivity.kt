/*
 * Shows a dashboard of request counts per status, fetched over HTTP, and routes taps to the
 * matching list screens. onCreate wires the toolbar, the navigation drawer and the tile click
 * handlers, and builds the count URL and API key from the stored user. On each resume, onResume
 * shows the progress view, queues a Volley GET through getRequestCount and refreshes the drawer
 * header. The response listener parses the JSON, writes each count into its text view and hides
 * the progress view; every failure path hides it and shows an alert instead. Drawer items and
 * dashboard tiles open RequestListActivity with a TYPE extra, the architect list, help, the
 * dialer, or a logout confirmation that clears stored data and returns to login.
 */
package com.brarinor.saintgobain

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.navigation.NavigationView
import com.brarinor.saintgobain.architectDashboard.activity.RequestListActivity
import com.brarinor.saintgobain.architectDashboard.activity.fragments.NewArchitectListActivity
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_architect_dashboard_screen.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own drawer item listener and as the shared click listener for the seven dashboard
 * tiles, so onNavigationItemSelected and onClick reach the same destinations from two entry
 * points.
 */
class ArchitectDashboardMainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    View.OnClickListener {


    @JvmField
    var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    /**
     * Stays empty unless onCreate finds a logged-in user, in which case it is built from that
     * user's id; getRequestCount reads it on every resume.
     */
    var getRequestCountUrl: String = ""
    /**
     * Sent as the x-api-key header of the count request; like the URL, it is set only when
     * UserHelper returns a user.
     */
    var strHeader: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_architect_dashboard_screen)

        // The toolbar setup runs only when the layout contains toolbarView, and the title text is
        // cleared there.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(toolbarView)
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(false)
            actionBar?.setHomeButtonEnabled(false)
            actionBar?.setDisplayShowHomeEnabled(false)
            titleView.text = ""
        }

        val actionBarToggle = ActionBarDrawerToggle(this,
            drawer_layout_architecture,
            toolbarView,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)
        // With the drawer indicator off, the toggle does not open the drawer by itself, so the
        // navigation click listener below does that, and the custom menu icon replaces the default
        // indicator.
        actionBarToggle.isDrawerIndicatorEnabled = false

        actionBarToggle.toolbarNavigationClickListener = View.OnClickListener {
            drawer_layout_architecture.openDrawer(Gravity.START)
        }
        actionBarToggle.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp)
        drawer_layout_architecture.addDrawerListener(actionBarToggle)
        actionBarToggle.syncState()

        // Null removes the default tint so the drawer icons keep their own drawable colours.
        navigationViewArchitect.itemIconTintList = null

        newRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        submittedRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        completedRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        lostRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        architectsDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        pendingRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)
        rejectedRequestDashboardView.setOnClickListener(this@ArchitectDashboardMainActivity)

        navigationViewArchitect.setNavigationItemSelectedListener(this@ArchitectDashboardMainActivity)

        // If no user is stored, the URL and header keep their empty defaults.
        val loginResponse = UserHelper.getUser()
        loginResponse?.let {
            getRequestCountUrl =
                "https://api.example/prod/architect/sga/executive/${it.userId}/dashboard"
            strHeader = it.apiKey.toString()
        }
    }

    override fun onResume() {
        // Progress is shown before the request is queued, and each branch of the response and
        // error listeners hides it again, while the offline branch hides it at once. Because this
        // runs on every resume, returning from a list screen refreshes the counts.
        shouldShowProgress(true)
        getRequestCount()
        val loginResponse = UserHelper.getUser()
        // Header view 0 is the drawer header; with no stored user the name and phone are set to
        // null, which a TextView shows as empty.
        val headerLayout = navigationViewArchitect.getHeaderView(0)
        val userNameTextView = headerLayout.findViewById<TextView>(R.id.usernameView)
        userNameTextView?.text = loginResponse?.name
        val mobileTextView = headerLayout.findViewById<TextView>(R.id.mobileView)
        mobileTextView?.text = loginResponse?.phoneNumber
        super.onResume()
    }

    fun shouldShowProgress(show: Boolean) {
        progressView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * clear disposes everything in the container but, unlike dispose, leaves it usable.
     */
    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    /**
     * Fetch the request counts shown on the dashboard
     * */
    private fun getRequestCount() {
        // With no connection, no request is queued: the progress view is hidden and an internet
        // error alert is shown.
        if (!MainController.isOnline()) {
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this@ArchitectDashboardMainActivity, getString(R.string.error_internet))
            return
        }

        val queue = MainController.requestQueue

        // Request a string response from the provided URL.
        val stringRequest = object : StringRequest(
            Method.GET, getRequestCountUrl,
            Response.Listener<String> { response ->
                try {
                    // Expected shape, for example
                    // {"status":"SUCCESS","result":[{"new":"3","submitted":"1",...}]}; only the
                    // first object of result is read, so new_request_text would show 3.
                    val json = JSONObject(response)
                    shouldShowProgress(false)
                    // Any status other than SUCCESS shows the server's message field; if that
                    // field is absent, getString throws and the catch below shows the generic
                    // error instead.
                    if (json.getString("status") == "SUCCESS") {
                        val resultArray = json.getJSONArray("result")
                        if (resultArray != null && resultArray.length() != 0) {
                            // org.json getString throws JSONException when a key is missing, so a
                            // count absent from the object sends control to the catch block, and
                            // the counts already written stay on screen.
                            if (resultArray.getJSONObject(0).getString("new") != null) new_request_text.text =
                                resultArray.getJSONObject(0).getString("new") else new_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("submitted") != null) submitted_request_text.text =
                                resultArray.getJSONObject(0).getString("submitted") else submitted_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("pending") != null) pending_request_text.text =
                                resultArray.getJSONObject(0).getString("pending") else pending_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("rejected") != null) rejected_request_text.text =
                                resultArray.getJSONObject(0).getString("rejected") else rejected_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("completed") != null) completed_request_text.text =
                                resultArray.getJSONObject(0).getString("completed") else completed_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("lost") != null) lost_request_text.text =
                                resultArray.getJSONObject(0).getString("lost") else lost_request_text.text = "0"
                            if (resultArray.getJSONObject(0).getString("architect") != null) architect_request_text.text =
                                resultArray.getJSONObject(0).getString("architect") else architect_request_text.text =
                                "0"
                        } else DialogUtils.showAlertDialog(
                            this@ArchitectDashboardMainActivity,
                            getString(R.string.internal_server_error)
                        )
                    } else DialogUtils.showAlertDialog(this@ArchitectDashboardMainActivity, json.getString("message"))
                } catch (e: JSONException) {
                    // Parsing failures, including a body that is not JSON, hide progress and show
                    // a generic request error.
                    shouldShowProgress(false)
                    e.printStackTrace()
                    DialogUtils.showAlertDialog(this@ArchitectDashboardMainActivity, getString(R.string.unable_request_error))
                }

            },
            Response.ErrorListener { error ->
                shouldShowProgress(false)
                // Volley delivers network errors, timeouts and HTTP error statuses here.
                error.printStackTrace()
                DialogUtils.showAlertDialog(this@ArchitectDashboardMainActivity, getString(R.string.internal_server_error))
            }) {

            // Volley calls this when sending, so the header carries strHeader as set in onCreate.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers.put("x-api-key", strHeader)
                return headers
            }
        }
        // Each attempt waits up to 10000 ms; the retry count and backoff multiplier are Volley's
        // defaults.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Add the request to the RequestQueue.
        queue.add(stringRequest)
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen.
     */
    override fun onBackPressed() {
        if (drawer_layout_architecture.isDrawerOpen(GravityCompat.START))
            drawer_layout_architecture.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Six items open RequestListActivity and differ only in the TYPE extra (New, Submitted,
     * Pending, Rejected, Completed, Lost); the architect item opens NewArchitectListActivity
     * without extras.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.new_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "New")
                startActivity(intent)
            }

            R.id.submitted_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "Submitted")
                startActivity(intent)
            }
            R.id.pending_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "Pending")
                startActivity(intent)
            }
            R.id.rejected_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "Rejected")
                startActivity(intent)
            }
            R.id.completed_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "Completed")
                startActivity(intent)
            }
            R.id.lost_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
                intent.putExtra("TYPE", "Lost")
                startActivity(intent)
            }
            R.id.architect_request -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, NewArchitectListActivity::class.java)
                startActivity(intent)
            }
            // HelpActivity receives a fixed address through its URL extra.
            R.id.nav_help -> {
                val intent = Intent(this@ArchitectDashboardMainActivity, HelpActivity::class.java)
                intent.putExtra("URL", "http://help-site.example/")
                startActivity(intent)
            }
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            R.id.nav_call -> {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:18005550199")
                startActivity(callIntent)
            }
            // Logout is not immediate: it goes through the confirmation dialog defined below.
            R.id.nav_logout -> {
                showAlertDialog(this@ArchitectDashboardMainActivity, getString(R.string.logout_message))
            }
        }
        // The drawer closes after any item, including ids that match no branch, and returning true
        // marks the item as selected.
        drawer_layout_architecture.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Reached from the toolbar menu, this runs the same dial action as the drawer's call item;
     * other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_call) {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse("tel:18005550199")
            startActivity(callIntent)
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * A null view gives a null id that matches no branch, so nothing happens. These branches
     * mirror onNavigationItemSelected, so changing a destination or TYPE value means changing it
     * in both places.
     */
    override fun onClick(v: View?) {
        val id = v?.id
        if (id == com.saint.gobain.R.id.newRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "New")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.submittedRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "Submitted")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.pendingRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "Pending")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.rejectedRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "Rejected")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.lostRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "Lost")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.completedRequestDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, RequestListActivity::class.java)
            intent.putExtra("TYPE", "Completed")
            startActivity(intent)
        } else if (id == com.saint.gobain.R.id.architectsDashboardView) {
            val intent = Intent(this@ArchitectDashboardMainActivity, NewArchitectListActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Show logout confirmation dialog with yes and no actions
     * @param activity  - Activity context
     * @param message  - Display message
     */
    fun showAlertDialog(activity: Activity, message: String) {
        // The activity parameter supplies only the builder context and the dialog title; the yes
        // action starts login from this activity regardless of which one is passed.
        val alertDialog = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        // Setting Dialog Title
        alertDialog.setTitle(activity.getString(R.string.logout))
        // Setting Dialog Message
        alertDialog.setMessage(message)
        // On pressing yes, clear the session and go back to login
        alertDialog.setPositiveButton(android.R.string.yes) { dialog, which ->
            DataStore.clearOnLogout()
            val intent = Intent(this@ArchitectDashboardMainActivity, LoginActivity::class.java)
            startActivity(intent)
            // Finishing after starting LoginActivity means Back from the login screen does not
            // return to the dashboard.
            finish()
            dialog.dismiss()
        }
        // On pressing no, just close the dialog
        alertDialog.setNegativeButton(android.R.string.no) { dialog, which -> dialog.dismiss() }
        alertDialog.setIcon(R.mipmap.ic_launcher)
        // Showing Alert Message
        alertDialog.show()
    }

}
