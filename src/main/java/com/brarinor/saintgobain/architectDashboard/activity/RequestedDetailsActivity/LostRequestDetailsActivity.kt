/*
 * Shows the details of one lost service request. onCreate sets up the toolbar and takes the
 * request id from the intent. When a user is signed in, it builds the details URL from the user id
 * and request id, keeps the user's API key and starts a GET on the shared Volley queue. The reply
 * fills the text views, and any failure hides the progress view and shows an alert. The request is
 * tagged with the activity, which lets onDestroy cancel it.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.toolbox.StringRequest
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import io.reactivex.disposables.CompositeDisposable
import java.util.HashMap
import kotlinx.android.synthetic.main.activity_lost_request_details.*
import org.json.JSONException
import org.json.JSONObject

class LostRequestDetailsActivity : AppCompatActivity() {

    private var compositeDisposable = CompositeDisposable()
    var position: String = ""

    var getLostRequestDetailsUrl = ""
    var requestId: String = ""
    var strHeader = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lost_request_details)
        // Toolbar views come from the layout's synthetic bindings, and this setup runs only when
        // the layout provides a toolbar.
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            appLogo.visibility = View.GONE
            titleView.visibility = View.VISIBLE
            titleView.setTypeface(null, Typeface.BOLD)
            titleView.textSize = 20f
            titleView.setTextColor(Color.parseColor("#000000"))
            titleView.text = getString(R.string.service_details)
        }

        // The extra must be present, because a missing extra makes !! throw and the activity fails
        // to start.
        requestId = intent.getStringExtra("request_Id")!!
        val user = UserHelper.getUser()
        // Without a signed-in user nothing is fetched and the progress view is not switched on.
        user?.let { userData ->
            user.let {
                // The URL is assigned only for a non-empty id, while the fetch below runs either
                // way.
                if (requestId != "") {
                    getLostRequestDetailsUrl =
                        "https://api.service.example/prod/architect/sga/executive/${userData.userId}/requests/$requestId"
                }
            }
            // Kept in a field because the request's getHeaders reads it when Volley sends the
            // request.
            strHeader = "${user.apiKey}"
            shouldShowProgress(true)
            getRequestedServiceDetails()
        }
    }

    // get lost request details
    private fun getRequestedServiceDetails() {
        // When offline, no request is queued and only the connection alert is shown.
        if (!MainController.isOnline()) {
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        } else {
            val queue = MainController.requestQueue
            val request: StringRequest = object : StringRequest(Method.GET, getLostRequestDetailsUrl,
                { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        // Any status other than SUCCESS shows the server's own message field
                        // instead of the details.
                        if (jsonObject.getString("status") == "SUCCESS") {
                            // Progress is hidden before the fields are read. A missing key makes
                            // getString throw JSONException, which the catch below handles with an
                            // alert.
                            shouldShowProgress(false)
                            val getResultObject = jsonObject.getJSONObject("result")
                            if (getResultObject != null && getResultObject.length() != 0) {
                                service_name.text = getResultObject.getString("service_name")
                                contact_name.text = getResultObject.getString("contact_name")
                                contact_number.text = getResultObject.getString("contact_number")
                                architect_name.text = getResultObject.getString("architect_name")
                                address_value.text = getResultObject.getString("address")
                                pin_code_value.text = getResultObject.getString("pincode")

                                // Remark Value
                                if (getResultObject.getString("remark") == "null") {
                                    remark_value.text = ""
                                } else {
                                    remark_value.text = getResultObject.getString("remark")
                                }

                                // Remarks value
                                if (getResultObject.getString("remarks") == "null") {
                                    remarks_value.text = ""
                                    remarksEditTextView.visibility = View.GONE
                                } else {
                                    remarksEditTextView.setText(getResultObject.getString("remarks"))
                                    remarksEditTextView.isEnabled = false
                                }

                            } else {
                                shouldShowProgress(false)
                                DialogUtils.showAlertDialog(
                                    this,
                                    getString(R.string.internal_server_error),true
                                )
                            }
                        } else {
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(this, jsonObject.getString("message"), true)
                        }
                    } catch (ex: JSONException) {
                        // This catches both a body that is not JSON and a missing key inside a
                        // valid body.
                        ex.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(
                            this@LostRequestDetailsActivity,
                            getString(R.string.unable_request_error),true
                        )
                    }
                },
                { error ->
                    error.printStackTrace()
                    // Volley errors such as timeouts or HTTP error codes arrive here once the
                    // retry policy has given up.
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this,
                        getString(R.string.internal_server_error),true
                    )
                }) {
                override fun getHeaders(): Map<String, String> {
                    val hashMap = HashMap<String, String>()
                    hashMap["X-Api-Key"] = strHeader
                    return hashMap
                }
            }
            // Sets a 10 s first timeout and one retry. With multiplier 1.0, the retry's timeout
            // grows to 10000 + 10000 × 1.0 = 20000 ms.
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
            // The activity itself is the tag, matching cancelAll(this) in onDestroy.
            request.tag = this
            queue.add(request)
        }
    }


    /**
     * Called on each outcome of the fetch, so the spinner does not stay up after a reply, an error
     * or the offline check.
     */
    fun shouldShowProgress(shouldShow: Boolean) {
        progressView.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Disposables are cleared and the details request cancelled before super.onDestroy(), so none
        // outlives the activity.
        compositeDisposable?.clear()
        MainController.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home goes back. The call item opens the dialer with the number filled in instead of calling
     * directly, so no call permission is needed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_call -> {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:18000000000")
                startActivity(callIntent)

            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Both handled items report the event as consumed, and any other item goes to the
        // superclass.
        return true
    }

}
