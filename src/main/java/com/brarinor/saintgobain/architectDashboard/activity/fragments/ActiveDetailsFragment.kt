/*
 * Shows the logged-in user's active architects in a searchable list and can send a dashboard lock
 * request for one of them. onActivityCreated wires up the search box and the RecyclerView, and
 * builds both endpoint URLs and the API key from UserHelper's user. getActiveList then loads the
 * list through the shared Volley queue into requestList and a new ArchitectListAdapter. Typing
 * narrows the adapter to a filtered copy by username, and handleNullScreen swaps in the empty view
 * when nothing is shown. callDashboardLockAPI posts a lock request; every request is tagged with
 * the fragment and cancelled in onDestroyView.
 */
package com.brarinor.saintgobain.architectDashboard.activity.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.apimodule.model.ArchitectRequests
import com.brarinor.apimodule.model.Login
import com.brarinor.saintgobain.ArchitectDashboardMainActivity
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import kotlinx.android.synthetic.main.activity_product_details.*
import org.json.JSONException
import org.json.JSONObject

class ActiveDetailsFragment : Fragment(), ArchitectListAdapter.OnItemClickListener {
    companion object {
        fun newInstance(): Fragment {
            return ActiveDetailsFragment()
        }
    }

    /**
     * Stays null until a response with at least one architect arrives, so filter and
     * handleNullScreen use safe calls and treat a missing adapter as an empty list.
     */
    var adapter: ArchitectListAdapter? = null
    var requestList: ArrayList<ArchitectRequests> = ArrayList()
    var getArchitectListUrl: String = ""
    var strHeader: String = ""
    /**
     * Passed unchanged to each ArchitectListAdapter this fragment creates.
     */
    var type: String = "active"
    /**
     * Written just before the lock request is queued, and read by that request's getBody when
     * Volley builds the request body.
     */
    var architectIdString:String=""
    var dashboardLockUrl:String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_product_details, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Every keystroke refilters the whole requestList with mode "0", the match-anywhere
            // branch of filter.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter(searchView.text.toString().trim(), "0")
            }

        })
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        val mLayoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = mLayoutManager

        // Call Active List API Call
        var user: Login? = UserHelper.getUser()
        // Without a stored user, no URL or key is set and no request is sent, so the list stays
        // empty.
        if (user != null) {
            getArchitectListUrl = "https://api.example/prod/architect/sga/executive/"+user.userId+"/architectList"
            strHeader = user.apiKey.toString()
            dashboardLockUrl = "https://api.example/prod/architect/sga/executive/"+user.userId+"/dashboardLock"
            getActiveList()
        }
    }

    /**
     * Builds a new list from requestList and never edits requestList. Mode "0" keeps architects
     * whose username contains s, ignoring case, so an empty s keeps all of them; for example,
     * usernames "Ravi" and "Asha" with s "as" keep only "Asha". Any other mode adds items only
     * when s is empty, which then matches every one. A null username throws, because it is
     * asserted non-null.
     */
    private fun filter(s: String, mode: String) {
        val filteredNames: ArrayList<ArchitectRequests> = ArrayList()
            for (architect in requestList) {
                if (mode != "0") {
                    if (s.length == 0) {
                        if (architect.getUserName()!!.contains(s, true)) {
                            filteredNames.add(architect)
                        }
                    }
                } else {
                    /* see what we are searching for and in which mode */
                    if (architect.getUserName()!!.contains(s, true)) {
                        filteredNames.add(architect)
                    }
                }
            }
        // Before the first load the adapter is null, so the filtered list is dropped and
        // handleNullScreen shows the empty view.
        adapter?.filterList(filteredNames)
        handleNullScreen()
    }

    private fun getActiveList() {
        // Offline, only an alert is shown and the progress bar is never turned on, so no matching
        // hide is needed.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }else{
            shouldShowProgress(true)
        }
        val queue = MainController.requestQueue
        val stringRequest = object : StringRequest(Method.GET, getArchitectListUrl,
            Response.Listener<String> { response ->
                try {
                    val resultObject = JSONObject(response)
                    shouldShowProgress(false)
                    // Any status other than SUCCESS ends in an error dialog and leaves the current
                    // list untouched.
                    if (resultObject.getString("status") == "SUCCESS") {

                        // A missing result or active key throws JSONException and goes to the
                        // catch below. An empty array only shows the empty view.
                        val jsonArray = resultObject.getJSONObject("result").getJSONArray("active")
                        if (jsonArray == null || jsonArray.length() == 0) {
                            handleNullScreen()
                        } else {
                            val jsonArrayLength = jsonArray.length()
                            for (i in 0 until jsonArrayLength) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                val architect = ArchitectRequests()
                                // A missing or mistyped field throws and aborts the loop.
                                // Architects parsed before it remain in requestList, but no
                                // adapter is created for them.
                                architect.architectID = jsonObject.getInt("id")
                                architect.phoneNumber = jsonObject.getString("phone_number")
                                architect.userName = jsonObject.getString("username")
                                architect.status = jsonObject.getString("status")
                                architect.locked = jsonObject.getString("isLocked")
                                // Items are appended; requestList is never cleared here. It
                                // stays the unfiltered source, because filter always builds a new
                                // list.
                                requestList.add(architect)
                            }
                            // A fresh adapter is made on each successful load and is given
                            // requestList itself, so until the first search it shows the
                            // unfiltered source.
                            adapter = ArchitectListAdapter(requireContext(), requestList,
                                this@ActiveDetailsFragment, type)
                            recyclerView.adapter = adapter
                            adapter?.notifyDataSetChanged()
                        }

                    } else {
                        DialogUtils.showAlertDialog(activity, getString(R.string.internal_server_error), true)
                    }

                } catch (e: JSONException) {
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(activity, getString(R.string.unable_request_error), true)
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(activity, getString(R.string.internal_server_error), true)
                error.printStackTrace()
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["X-Api-Key"] = strHeader
                return params
            }

        }
        // Sets a 10 s initial timeout and one retry. With a backoff multiplier of 1, Volley
        // doubles the timeout, so the retry waits up to 20 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        // The fragment itself is the tag, which lets onDestroyView cancel this request by that
        // same object.
        stringRequest.tag = this
        queue.add(stringRequest)
    }

    /**
     * Shows the list by default and returns early when the adapter holds items. Otherwise it shows
     * the empty view and picks the icon and text from connectivity at call time: the history icon
     * with no_result when online, the wifi icon with error_internet when offline.
     */
    private fun handleNullScreen() {
        recyclerView.setVisibility(View.VISIBLE)
        empty.setVisibility(View.GONE)
        if(adapter?.list==null||adapter?.list!!.size == 0) {
            recyclerView.setVisibility(View.GONE)
            empty.setVisibility(View.VISIBLE)
        } else {
            return
        }
        if (MainController.isOnline()) {
            emptyIcon.setImageResource(R.drawable.ic_history_black_24dp)
            emptyText.text = getString(R.string.no_result)
        } else {
            emptyIcon.setImageResource(R.drawable.ic_wifi_black_24dp)
            emptyText.text = getString(R.string.error_internet)
        }
    }

    /**
     * Row clicks reported through this interface have no effect in this fragment.
     */
    override fun onItemClick(position: Int) {

    }

    override fun onDestroyView() {
        // Cancels every request tagged with this fragment, both the list load and any lock
        // request, before the view goes away.
        MainController.requestQueue.cancelAll(this)
        super.onDestroyView()
    }

    /**
     * Called from network callbacks. requireView throws if the fragment's view no longer exists, so
     * onDestroyView cancels the requests still pending.
     */
    fun shouldShowProgress(show: Boolean)
    {
        if (show)
            requireView().findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE
        else
            requireView().findViewById<ProgressBar>(R.id.progressView).visibility = View.GONE
    }

    /**
     * Sends a POST to the lock endpoint with the API key header and a JSON body naming the
     * architect. A SUCCESS status shows this fragment's own showAlertDialog, whose OK button
     * leaves for the dashboard. Any other status shows the server's message in a plain dialog.
     * Offline, it only alerts.
     */
    fun callDashboardLockAPI(architectId:Int)
    {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }else{
            shouldShowProgress(true)
        }
        architectIdString = architectId.toString()
        val queue = MainController.requestQueue
        val stringRequest = object : StringRequest(Method.POST, dashboardLockUrl,
            Response.Listener<String> { response ->
                try {
                    val resultObject = JSONObject(response)
                    shouldShowProgress(false)
                    if (resultObject.getString("status") == "SUCCESS") {
                        showAlertDialog(activity, resultObject.getString("message"))
                    } else {
                        DialogUtils.showAlertDialog(activity, resultObject.getString("message"))
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(activity, getString(R.string.unable_request_error))
                }
            },
            Response.ErrorListener { error ->
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(activity, getString(R.string.internal_server_error))
                error.printStackTrace()
            }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["X-Api-Key"] = strHeader
                return params
            }

            // The id travels as a string with a fixed status; for example, architectId 42 gives
            // architect_id "42" and status "PENDING" in the JSON object.
            override fun getBody(): ByteArray? {
                val params = HashMap<String, String?>()
                params["architect_id"] = architectIdString
                params["status"] = "PENDING"
                return JSONObject(params).toString().toByteArray(Charsets.UTF_8)
            }

            @Throws(AuthFailureError::class)
            override fun getBodyContentType(): String {
                return "application/json"
            }

        }
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        stringRequest.tag = this
        queue.add(stringRequest)
    }
    /**
     * Does nothing when activity or message is null. Pressing OK dismisses the dialog and starts
     * ArchitectDashboardMainActivity with FLAG_ACTIVITY_CLEAR_TOP, so if an instance already runs
     * in this task, the activities above it are finished.
     */
    fun showAlertDialog(activity: Activity?, message: String?) {
        if(activity!=null && message != null) {
            val builder = AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle)
            builder.setTitle(activity.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                dialog.dismiss()
                val i = Intent(activity, ArchitectDashboardMainActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this@ActiveDetailsFragment.startActivity(i)
            }
            builder.setIcon(R.mipmap.ic_launcher)
            builder.show()
        }
    }
}
