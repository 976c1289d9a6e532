/*
 * Shows one type of architect request, taken from the TYPE extra, as a list that is loaded once
 * over Volley and then filtered locally as the user types. onCreate sets up the toolbar, the
 * search watcher and the RecyclerView. When a stored user exists, it fills the URL and API key
 * fields and then calls loadRequests, which reads both fields, so they must be set first. Parsed
 * rows build up in requestList. filter hands the adapter a narrowed copy of that list, and
 * handleNullScreen shows an empty-state view whenever the adapter has nothing to show.
 * callDetailsActivity uses the same type string to pick one of six detail screens.
 */
package com.brarinor.saintgobain.architectDashboard.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.apimodule.model.Requests
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.CompletedRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.LostRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.NewRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.PendingRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.RejectedRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.SubmittedRequestDetailsActivity
import com.brarinor.saintgobain.architectDashboard.activity.adapter.RequestAdapter
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_request_list.*

import org.json.JSONException
import org.json.JSONObject

class RequestListActivity : AppCompatActivity(), View.OnClickListener, RequestAdapter.OnItemClickListener {

    override fun onItemClick(position: Int) {

    }

    /**
     * Stays null until a load returns at least one row. filter and handleNullScreen use safe
     * calls, so they still run before that.
     */
    private var adapter: RequestAdapter? = null
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * getRequestUrl and strHeader keep their empty defaults unless onCreate finds a user, and in
     * that case no request is sent.
     */
    var getRequestUrl = ""
    var type = ""
    var strHeader: String = ""
    /**
     * Holds every parsed row. filter only reads it, so clearing the search box brings back the
     * full list.
     */
    private var requestList = ArrayList<Requests>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_list)

        // Skips all toolbar and title styling when the inflated layout has no toolbarView.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            findViewById<View>(R.id.appLogo).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleView).setTypeface(null, Typeface.BOLD)
            findViewById<TextView>(R.id.titleView).textSize = 20f
            findViewById<TextView>(R.id.titleView).setTextColor(Color.parseColor("#000000"))
        }


        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every keystroke and filters the full requestList again from the start, so
            // deleting characters widens the results. Passing "0" always satisfies the check
            // inside filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val text = searchView.text.toString().trim()
                filter(text, "0")
            }
        })
        // The TYPE extra is required, and a missing extra throws here. Its value also drives the
        // URL, the empty-state icon and which detail screen opens, so it should be one of the six
        // strings matched below.
        type = intent.getStringExtra("TYPE")!!
        // For example, "Pending" gives the title "Pending Request".
        titleView.text = "$type Request"

        recyclerView.setHasFixedSize(true)

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager
        val user = UserHelper.getUser()
        if (user != null) {
            val userId = user.getUserId()
            // Puts the user id into the path and type into the query string.
            getRequestUrl = "https://api.example/prod/architect/sga/executive/$userId/requests?type=$type"
            strHeader = user.apiKey.toString()
            loadRequests()

        }

    }

    override fun onClick(view: View?) {

        when (view?.id) {

        }
    }

    /**
     * Keeps rows whose contact_name or address contains searchText, ignoring case. For example,
     * "main" matches the address "12 MAIN ROAD". The result is a new list, so requestList is left
     * unchanged.
     */
    private fun filter(searchText: String, check: String) {
        val filteredList = ArrayList<Requests>()
        for (data in requestList) {
            if (check == "0" || searchText.isEmpty()) {
                // An empty searchText matches every row, because contains("") is always true.
                val contactName = data.contact_name?.contains(searchText, true)!!
                if (contactName || data.address?.contains(searchText, true)!!) {
                    filteredList.add(data)
                }
            }

        }
        // Before any load the adapter is null and this does nothing, but handleNullScreen still
        // runs and shows the empty state.
        adapter?.filterList(filteredList)
        handleNullScreen()
    }

    private fun loadRequests() {
        // The offline check comes before the progress view is shown, so the spinner is never left
        // visible when no request is sent.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))

            return
        }
        shouldShowProgress(true)
        val queue = MainController.requestQueue
        val request = object : StringRequest(
            Request.Method.GET, getRequestUrl,
            Response.Listener { response ->

                try {
                    // A body that is not valid JSON throws JSONException here, which goes to the
                    // catch block below.
                    val mainObject = JSONObject(response)
                    shouldShowProgress(false)
                    // When status is anything other than SUCCESS, only the progress view is
                    // hidden. The list and the empty state are left as they were.
                    if (mainObject.getString("status") == "SUCCESS") {
                        val jsonArray = mainObject.getJSONArray("result")
                        // An empty result never creates the adapter, so handleNullScreen finds no
                        // list and shows the empty view.
                        if (jsonArray != null && jsonArray.length() != 0) {
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                // getString throws JSONException when a field is absent. The catch
                                // below then shows unable_request_error, and any rows added before
                                // the failing one stay in requestList.
                                val row = Requests()
                                row.service_name = jsonObject.getString("service_name")
                                row.contact_name = jsonObject.getString("contact_name")
                                row.request_id = jsonObject.getString("request_id")
                                row.address = jsonObject.getString("address")
                                row.architect_name =
                                    jsonObject.getString("architect_name")
                                requestList.add(row)
                            }
                            // The adapter is built over the full requestList. Later searches
                            // pass a separate filtered list through filterList, so requestList
                            // keeps every loaded row for the next search.
                            adapter = RequestAdapter(
                                this@RequestListActivity,
                                requestList,
                                this@RequestListActivity,
                                type
                            )
                            recyclerView.adapter = adapter

                            adapter?.notifyDataSetChanged()

                        } else
                            handleNullScreen()


                    }

                } catch (e: JSONException) {
                    // Covers a missing status or result key as well as a bad row, and hides the
                    // progress view before the dialog appears.
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@RequestListActivity,
                        getString(R.string.unable_request_error),
                        true
                    )
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                shouldShowProgress(false)

                // Volley calls this on a connection failure, an HTTP error status, or a timeout
                // once the retry has been used up.
                DialogUtils.showAlertDialog(
                    this@RequestListActivity,
                    getString(R.string.internal_server_error),
                    true
                )
                error.printStackTrace()
            }
        ) {
            // Every attempt, the retry included, sends the user's API key in the X-Api-Key header.
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["X-Api-Key"] = strHeader
                return params
            }
        }

        // Uses a 10000 ms timeout and 1 retry. With a multiplier of 1.0, Volley raises the timeout
        // by 10000 × 1.0 to 20000 ms for the retry, so the error can take about 30 s to arrive.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        // The request runs asynchronously, and onCreate returns before any rows arrive.
        queue.add(request)
    }

    /**
     * Toggles between VISIBLE and GONE, so the hidden progress view takes up no layout space.
     */
    fun shouldShowProgress(shouldShow: Boolean) {
        progressView.visibility =
            if (shouldShow)
                View.VISIBLE
            else View.GONE
    }

    /**
     * Starts by showing the list, then switches to the empty view only when the adapter's current
     * list is null or has size 0.
     */
    private fun handleNullScreen() {
        recyclerView.visibility = View.VISIBLE
        empty.visibility = View.GONE
        if (adapter?.list == null || adapter?.list?.size == 0) {
            recyclerView.visibility = View.GONE
            empty.visibility = View.VISIBLE
            // Connectivity is checked again at display time, so an empty list while offline shows
            // the Wi-Fi icon and the internet error instead of "no result".
            if (MainController.isOnline()) {
                emptyText.text = getString(R.string.no_result);
                // A type outside these six keeps whatever icon emptyIcon already has, while the
                // text still changes.
                when (type) {
                    "Submitted" -> {
                        emptyIcon.setImageResource(R.drawable.submitted_request_new)
                    }
                    "Rejected" -> {
                        emptyIcon.setImageResource(R.drawable.rejected_request_new)
                    }

                    "New" -> {
                        emptyIcon.setImageResource(R.drawable.new_request)
                    }

                    "Lost" -> {
                        emptyIcon.setImageResource(R.drawable.lost_request_new)
                    }

                    "Completed" -> {
                        emptyIcon.setImageResource(R.drawable.completed_request)
                    }

                    "Pending" -> {
                        emptyIcon.setImageResource(R.drawable.pending_request_new)
                    }
                }

            } else {
                emptyIcon.setImageResource(R.drawable.ic_wifi_black_24dp)
                emptyText.text = getString(R.string.error_internet)
            }
        }
    }

    override fun onDestroy() {
        // Clears any subscriptions held in compositeDisposable before the activity is destroyed.
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {


        // Returning true marks the item as handled. Other items go to the superclass.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_call -> {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(intent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }



    /**
     * Chooses the detail activity from the type string. Each branch passes the row position and
     * request id. A type outside the six cases starts nothing.
     */
    fun callDetailsActivity(position: Int, requestId: String, type: String) {

        when (type) {
            "Submitted" -> {
                val intent = Intent(this, SubmittedRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                // Only the Submitted and New branches also pass a "type" extra. Note that the
                // request id key is spelled "request_Id".
                intent.putExtra("type", "Submitted");
                startActivity(intent)
            }
            "Rejected" -> {
                val intent = Intent(this, RejectedRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                startActivity(intent)
            }

            "New" -> {
                val intent = Intent(this, NewRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                intent.putExtra("type", "New")
                startActivity(intent)
            }

            "Lost" -> {
                val intent = Intent(this, LostRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                startActivity(intent)
            }

            "Completed" -> {
                val intent = Intent(this, CompletedRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                startActivity(intent)
            }

            "Pending" -> {
                val intent = Intent(this, PendingRequestDetailsActivity::class.java)
                intent.putExtra("position", position)
                intent.putExtra("request_Id", requestId)
                startActivity(intent)
            }
        }
    }


}
