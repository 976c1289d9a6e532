/*
 * Shows the inactive architects for the signed-in user in a searchable list. Once the activity
 * exists, the fragment sets up the RecyclerView and the search box. When a user is stored, it
 * builds the list URL and API key and fetches the list with a Volley GET. A successful reply fills
 * requestList and creates an ArchitectListAdapter over it, and each search keystroke then filters
 * requestList into a new list for the adapter. handleNullScreen and shouldShowProgress look up
 * views through requireView, so they need the view to exist, which is why the tagged request is
 * cancelled in onDestroyView.
 */
package com.brarinor.saintgobain.architectDashboard.activity.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.apimodule.model.ArchitectRequests
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import org.json.JSONException
import org.json.JSONObject

class InactiveDetailsFragment : Fragment(), ArchitectListAdapter.OnItemClickListener {

    /**
     * Null until the first successful fetch, so a search before then only updates the empty
     * screen.
     */
    private var adapter: ArchitectListAdapter? = null
    var requestList = ArrayList<ArchitectRequests>()
    var getArchitectListUrl = ""
    var strHeader = ""
    /**
     * Passed to the adapter, which hands it to the details screen when a row is tapped.
     */
    var type = "Inactive"

    companion object {

        fun newInstance(): Fragment {

            return InactiveDetailsFragment()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.activity_product_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every text change filters again from the full list, using the trimmed search text.
        requireView().findViewById<AppCompatEditText>(R.id.searchView).addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

                // The value "0" makes filter check every row against the text.
                filter(requireView().findViewById<AppCompatEditText>(R.id.searchView).text.toString().trim(), "0")
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(requireContext(), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL))
        val linearLayoutManager = androidx.recyclerview.widget.LinearLayoutManager(requireContext())
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        // With no stored user, the URL stays empty and no request is made.
        val user = UserHelper.getUser()
        if (user != null) {
            getArchitectListUrl = "https://api.example/prod/architect/sga/executive/" + user.getUserId() + "/architectList"
            strHeader = user.getApiKey().toString()
            getInactiveList()
        }
    }

    /**
     * Always builds a new list, so requestList stays complete for later searches. Matching
     * ignores case: "ann" matches "Joanna". Empty text matches every row. A null username throws.
     */
    private fun filter(text: String, value: String) {

        val outputList = ArrayList<ArchitectRequests>()
        for (architect in requestList) {
            // With value "0", which the only caller passes, this test is always true; with any
            // other value, only empty text lets rows through.
            if (value == "0" || text.isEmpty()) {
                if (architect.getUserName()!!.contains(text, true)) {
                    outputList.add(architect)
                }
            }
        }

        adapter?.filterList(outputList)
        handleNullScreen()
    }

    private fun getInactiveList() {
        // When offline, only a dialog shows, and the progress bar is never turned on.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }
        shouldShowProgress(true)
        val requestQueue = MainController.requestQueue
        val stringRequest = object : StringRequest(Request.Method.GET, getArchitectListUrl, Response.Listener<String> { response ->
            try {
                val responseJson = JSONObject(response)
                // Reached only after the body parses as JSON; if parsing fails, the catch block
                // hides progress instead.
                shouldShowProgress(false)
                val responseStatus = responseJson.getString("status")
                // Any status other than "SUCCESS" shows a server-error dialog and leaves the list
                // untouched.
                if (responseStatus == "SUCCESS") {
                    val responseObject = responseJson.getJSONObject("result")
                    // A missing "result" or "inactive" key throws JSONException and ends in the
                    // catch block's dialog.
                    val responseArray = responseObject.getJSONArray("inactive")
                    if (responseArray != null && responseArray.length() != 0) {

                        for (i in 0 until responseArray.length()) {

                            val arrayResponse = responseArray.getJSONObject(i)
                            val architectsRequestModel = ArchitectRequests()
                            // Each field is required: a missing key, or an id that can't be read
                            // as an int, throws and stops the loop, leaving the rows added so far
                            // in requestList with no adapter set.
                            architectsRequestModel.setArchitectID(arrayResponse.getInt("id"))
                            architectsRequestModel.setPhoneNumber(arrayResponse.getString("phone_number"))
                            architectsRequestModel.setUserName(arrayResponse.getString("username"))
                            architectsRequestModel.setStatus(arrayResponse.getString("status"))
                            architectsRequestModel.setLocked(arrayResponse.getString("isLocked"))
                            // Rows are appended to requestList, which also serves as the
                            // unfiltered source for filter().
                            requestList.add(architectsRequestModel)
                        }
                        // The adapter starts with requestList itself as its list; the first search
                        // replaces that with a filtered copy, while requestList keeps every row.
                        adapter = ArchitectListAdapter(requireContext(), requestList, this@InactiveDetailsFragment, type)
                        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = adapter
                        adapter?.notifyDataSetChanged()
                    } else {
                        // With an empty array the adapter is still null, so the empty view is
                        // shown.
                        handleNullScreen()
                    }
                } else {
                    DialogUtils.showAlertDialog(activity, getString(R.string.internal_server_error), true)
                }
            } catch (e: JSONException) {
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(activity, getString(R.string.unable_request_error), true)
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            shouldShowProgress(false)
            // Volley calls this for timeouts, failed connections and error HTTP codes once its
            // retries run out.
            DialogUtils.showAlertDialog(activity, getString(R.string.internal_server_error), true)
            error.printStackTrace()
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                // The stored API key is sent in this header on every attempt.
                params["X-Api-Key"] = strHeader
                return params
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }
        // Each attempt waits 10000 ms before timing out, with Volley's default retry count and
        // backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The tag lets onDestroyView cancel this request by fragment.
        stringRequest.tag = this
        requestQueue.add(stringRequest)
    }

    /** The list's callbacks need this view, so a request still pending goes with it. */
    override fun onDestroyView() {
        MainController.requestQueue.cancelAll(this)
        super.onDestroyView()
    }

    override fun onItemClick(position: Int) {}

    /**
     * Shows the list first, then switches to the empty view when there is no adapter or its
     * current list is empty, so a search with no matches also shows the empty view.
     */
    private fun handleNullScreen() {
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.empty).visibility = View.GONE
        if (adapter?.list == null || adapter?.list?.size == 0) {
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).visibility = View.GONE
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.empty).visibility = View.VISIBLE
            // The icon and text tell "no results" apart from being offline.
            if (MainController.isOnline()) {
                requireView().findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_history_black_24dp)
                requireView().findViewById<TextView>(R.id.emptyText).text = getString(R.string.no_result)
            } else {
                requireView().findViewById<androidx.appcompat.widget.AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_wifi_black_24dp)
                requireView().findViewById<TextView>(R.id.emptyText).text = getString(R.string.error_internet)
            }
        }
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden progress bar takes no space.
     */
    fun shouldShowProgress(Show: Boolean) {

        if (Show) {
            requireView().findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressView).visibility = View.GONE
        }
    }
}
