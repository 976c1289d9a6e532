/*
 * Shows one submitted service request and lets the user close it, either through the invoice
 * screen or by marking it work in progress or lost with a remark. onCreate builds the request URL
 * from the signed-in user and the request_Id extra, keeps the user's API key for the X-Api-Key
 * header that every call sends, and loads the details with a GET. The close button opens a
 * three-choice dialog, and the wip and lost choices reveal the remark spinner, text field and
 * matching submit button while the remark list loads. The submit buttons send a PUT with status,
 * remark id and text, and success returns to the dashboard.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.brarinor.saintgobain.ArchitectDashboardMainActivity
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SubmittedRequestDetailsActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Id of the request being shown, taken from the launching intent; it forms the last path
     * segment of the details URL and is passed on to the invoice screen.
     */
    var requestId = ""
    var type = ""
    /**
     * Assigned by loadUI and read with !! by the remark response callback, so loadUI must have run
     * before that response is handled.
     */
    var spinner: Spinner? = null
    /**
     * Used for both the GET of the details and the PUT that changes the status, so both calls
     * target the same resource path.
     */
    private var getSubmittedRequestDetailsUrl = ""
    /**
     * Holds the remarks URL of the last wip or lost choice, with the type query matching the JSON
     * array key that loadSpinnerData reads.
     */
    var getRemarksUrl = ""
    var strRemarkName = ""
    /**
     * API key of the signed-in user, read by every getHeaders override in this class; it stays
     * empty when there is no user.
     */
    var strHeader = ""

    /**
     * Parallel lists filled in the same loop, so index i of the names shown in the spinner maps to
     * index i of the ids; both are recreated by loadUI.
     */
    var remarkIdList: ArrayList<String>? = null
    var remarkNamesList: ArrayList<String>? = null
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * Remark id sent as remark_id; it stays empty until the spinner reports a selection.
     */
    var remarkCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submitted_request_details)
        if (findViewById<View>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            findViewById<AppCompatImageView>(R.id.appLogo).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.titleView).setTypeface(null, Typeface.BOLD)
            findViewById<TextView>(R.id.titleView).textSize = 20f
            findViewById<TextView>(R.id.titleView).setTextColor(Color.parseColor("#000000"))
            findViewById<TextView>(R.id.titleView)
                .setText(getString(R.string.service_details))
        }
        // The launching intent must carry a request_Id string extra, because !! throws a
        // NullPointerException when it is absent.
        requestId = intent.getStringExtra("request_Id")!!
        val user = UserHelper.getUser()
        // Without a signed-in user nothing is loaded and the three buttons get no click listener.
        if (user != null) {
            if (requestId != "") {
                getSubmittedRequestDetailsUrl =
                    "https://architect-api.example/prod/architect/sga/executive/${user.userId}/requests/$requestId"
            }
            strHeader = user.apiKey.toString()
            // The progress view stays visible until a callback of getRequestedServiceDetails hides
            // it.
            shouldShowProgress(true)
            getRequestedServiceDetails()
            findViewById<AppCompatButton>(R.id.closeBtn).setOnClickListener(this)
            findViewById<AppCompatButton>(R.id.lostBtn).setOnClickListener(this)
            findViewById<AppCompatButton>(R.id.wipBtn).setOnClickListener(this)
        }
    }

    /**
     * Fetches the request and fills the six detail fields. Each failure path (offline, non-SUCCESS
     * status, empty result, bad JSON, network error) hides the progress view and shows a dialog.
     */
    private fun getRequestedServiceDetails() {
        if (!MainController.isOnline()) {
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val queue = MainController.requestQueue
        val request: StringRequest =
            object : StringRequest(Method.GET, getSubmittedRequestDetailsUrl, object :
                Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    try {
                        val jsonObject = JSONObject(response)
                        val status = jsonObject.getString("status")
                        // Any status other than SUCCESS shows the server's message field in a
                        // dialog.
                        if (status == "SUCCESS") {
                            shouldShowProgress(false)
                            val result = jsonObject.getJSONObject("result")
                            // An empty result object is treated as a server error, because there
                            // are no fields to show.
                            if (result == null || result.length() == 0) {
                                shouldShowProgress(false)
                                DialogUtils.showAlertDialog(
                                    this@SubmittedRequestDetailsActivity,
                                    getString(R.string.internal_server_error), true
                                )
                            } else {
                                // The fields are set in order, so if a key is missing, getString
                                // throws and the fields already set keep their new values while
                                // the catch shows the error dialog.
                                findViewById<TextView>(R.id.service_name).text =
                                    result.getString("service_name")
                                findViewById<TextView>(R.id.contact_name).text =
                                    result.getString("contact_name")
                                findViewById<TextView>(R.id.contact_number).text =
                                    result.getString("contact_number")
                                findViewById<TextView>(R.id.architect_name).text =
                                    result.getString("architect_name")
                                findViewById<TextView>(R.id.address_value).text =
                                    result.getString("address")
                                findViewById<TextView>(R.id.pin_code_value).text =
                                    result.getString("pincode")
                            }
                        } else {
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(
                                this@SubmittedRequestDetailsActivity,
                                jsonObject.getString("message"),
                                true
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(
                            this@SubmittedRequestDetailsActivity,
                            getString(R.string.unable_request_error), true
                        )
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    error.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@SubmittedRequestDetailsActivity,
                        getString(R.string.internal_server_error), true
                    )
                }
            }) {
                override fun getHeaders(): Map<String, String> {
                    val headers: MutableMap<String, String> = HashMap()
                    headers["X-Api-Key"] = strHeader
                    return headers
                }
            }
        // Each try waits up to 10000 ms, and Volley's default retry count and backoff multiplier
        // decide how often and with what growing timeout it retries.
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)
    }

    /**
     * The close button opens the choice dialog, and the wipBtn and lostBtn buttons submit the
     * status change; wipBtn sends the status value "submitted".
     */
    override fun onClick(v: View?) {
        val id = v?.id

        // The button ids are compared against the resources of the com.saint.gobain package
        if (id == com.saint.gobain.R.id.closeBtn) {
            val dialogBuilder = Dialog(this)
            dialogBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogBuilder.setContentView(R.layout.custom_dialog_submitted_scrren)
            dialogBuilder.findViewById<TextView>(R.id.title).text = getString(R.string.app_name)
            val closeTv = dialogBuilder.findViewById<TextView>(R.id.invoiceTextView)
            val cancelTv = dialogBuilder.findViewById<TextView>(R.id.wip)
            val sendTv = dialogBuilder.findViewById<TextView>(R.id.lost)
            // The invoice choice hands the request id to the invoice screen under the key
            // request_id, lowercase d, unlike this screen's own extra.
            closeTv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialogBuilder.dismiss()
                    val intent = Intent(
                        this@SubmittedRequestDetailsActivity,
                        InvoiceAndProductDetailsActivity::class.java
                    )
                    intent.putExtra("request_id", requestId)
                    startActivity(intent)
                }
            })
            cancelTv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialogBuilder.dismiss()
                    // Hiding the close button and showing the remark controls switches the screen
                    // to remark entry, so the choice dialog cannot be opened again.
                    findViewById<Button>(R.id.closeBtn).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.remarksEditTextView).visibility = View.VISIBLE
                    findViewById<Button>(R.id.wipBtn).visibility = View.VISIBLE
                    // Touches are blocked while the remark list loads; every path in
                    // loadSpinnerData clears this flag again.
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    shouldShowProgress(true)
                    getRemarksUrl = "https://architect-api.example/prod/architect/sga/remarks?type=wip"
                    loadSpinnerData(getRemarksUrl, "wip")
                    // loadUI recreates the lists and assigns the spinner in this same handler,
                    // after loadSpinnerData has only queued its request, so the response callback
                    // finds them set.
                    loadUI()
                }
            })
            sendTv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialogBuilder.dismiss()
                    findViewById<Button>(R.id.closeBtn).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.remarksEditTextView).visibility = View.VISIBLE
                    findViewById<Button>(R.id.lostBtn).visibility = View.VISIBLE
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    shouldShowProgress(true)
                    getRemarksUrl = "https://architect-api.example/prod/architect/sga/remarks?type=lost"
                    loadSpinnerData(getRemarksUrl, "lost")
                    loadUI()
                }
            })
            dialogBuilder.show()
        } else if (id == com.saint.gobain.R.id.wipBtn) {
            actionSubmittedDetails("submitted")
        } else if (id == com.saint.gobain.R.id.lostBtn) {
            actionSubmittedDetails("lost")
        }
    }

    /**
     * Checks the remark text, then PUTs the new status with the selected remark id and the typed
     * remark. Success shows a dialog whose OK returns to the dashboard, while a non-SUCCESS status
     * only shows the server message.
     */
    private fun actionSubmittedDetails(strStatus: String) {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val remark = findViewById<AppCompatEditText>(R.id.remarksEditTextView)
        val remarkTx = remark.text.toString().trim()

        // Clears an earlier validation error so it does not stay once valid text is entered.
        findViewById<EditText>(R.id.remarksEditTextView).error = null

        // Trimmed text is checked, so a remark of only spaces, such as "   ", becomes "" and is
        // rejected before any request is sent.
        if (TextUtils.isEmpty(remarkTx)) {
            findViewById<EditText>(R.id.remarksEditTextView).error =
                getString(R.string.error_invalid_remark)
            findViewById<EditText>(R.id.remarksEditTextView).requestFocus()
            return
        }
        shouldShowProgress(true)
        val queue = MainController.requestQueue
        val request: StringRequest = object : StringRequest(
            Method.PUT, getSubmittedRequestDetailsUrl, object : Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    try {
                        val jsonObject = JSONObject(response)
                        // The progress view is hidden before the status is read, so a missing
                        // status key still leaves it hidden before the catch runs.
                        shouldShowProgress(false)
                        val status = jsonObject.getString("status")
                        if (status == "SUCCESS") {
                            // This is the local String overload, whose OK button leaves for the
                            // dashboard, not the DialogUtils dialog used for errors.
                            showAlertDialog(
                                this@SubmittedRequestDetailsActivity,
                                jsonObject.getString("message")
                            )
                        } else {
                            DialogUtils.showAlertDialog(
                                this@SubmittedRequestDetailsActivity,
                                jsonObject.getString("message")
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(
                            this@SubmittedRequestDetailsActivity,
                            getString(R.string.unable_request_error)
                        )
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    error.printStackTrace()
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@SubmittedRequestDetailsActivity,
                        getString(R.string.internal_server_error)
                    )
                }
            }) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-Api-Key"] = strHeader
                return headers
            }

            // For a PUT, Volley sends these params as a form-encoded body; the remark field is
            // read again when the body is built, not taken from remarkTx.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["status"] = strStatus
                params["remark_id"] = remarkCode
                params["remark"] =
                    findViewById<AppCompatEditText>(R.id.remarksEditTextView).text.toString().trim()
                return params
            }
        }
        request.setRetryPolicy(
            DefaultRetryPolicy(
                10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        queue.add(request)
    }

    /**
     * Shows the message given by the string resource id code, with the same three choices as the
     * close dialog: lost, wip, and yes for the invoice screen. Each choice reveals the same
     * controls and starts the same loading as the matching item in onClick.
     */
    fun showAlertDialog(mActivity: Activity?, code: Int) {
        if (mActivity != null) {
            val alertDialog: AlertDialog.Builder =
                AlertDialog.Builder(mActivity, R.style.AppCompatAlertDialogStyle)
            alertDialog.setTitle(mActivity.getString(R.string.app_name))
            alertDialog.setMessage(code)
            alertDialog.setPositiveButton(
                getString(R.string.lost),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, code: Int) {
                        dialog.dismiss()
                        findViewById<Button>(R.id.closeBtn).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility =
                            View.VISIBLE
                        findViewById<EditText>(R.id.remarksEditTextView).visibility = View.VISIBLE
                        findViewById<Button>(R.id.lostBtn).visibility = View.VISIBLE

                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        shouldShowProgress(true)
                        getRemarksUrl = "https://architect-api.example/prod/architect/sga/remarks?type=lost"
                        loadSpinnerData(getRemarksUrl, "lost")
                        loadUI()
                    }
                })

            alertDialog.setNegativeButton(
                getString(R.string.wip),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, code: Int) {
                        dialog.dismiss()
                        findViewById<Button>(R.id.closeBtn).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.remarkSpinnerLayout).visibility =
                            View.VISIBLE
                        findViewById<EditText>(R.id.remarksEditTextView).visibility = View.VISIBLE
                        findViewById<Button>(R.id.wipBtn).visibility = View.VISIBLE

                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        shouldShowProgress(true)
                        getRemarksUrl = "https://architect-api.example/prod/architect/sga/remarks?type=wip"
                        loadSpinnerData(getRemarksUrl, "wip")
                        loadUI()
                    }
                })

            alertDialog.setNeutralButton(
                getString(R.string.yes),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.dismiss()
                        val intent = Intent(
                            this@SubmittedRequestDetailsActivity,
                            InvoiceAndProductDetailsActivity::class.java
                        )
                        intent.putExtra("request_id", requestId)
                        startActivity(intent)
                    }
                })
            alertDialog.setIcon(R.mipmap.ic_launcher)
            // Touching outside does not close this dialog, so the user has to pick one of the
            // three buttons.
            val dialog = alertDialog.show()
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Does nothing when the activity or the message is null. OK opens the dashboard with
     * FLAG_ACTIVITY_CLEAR_TOP and finishes this screen, so back does not return to a request that
     * has already been updated.
     */
    fun showAlertDialog(mActivity: Activity?, mMessage: String?) {
        if (mActivity != null && mMessage != null) {
            val alertDialog: AlertDialog.Builder =
                AlertDialog.Builder(mActivity, R.style.AppCompatAlertDialogStyle)
            alertDialog.setTitle(mActivity.getString(R.string.app_name))
            alertDialog.setMessage(mMessage)
            alertDialog.setPositiveButton(
                android.R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        dialog.dismiss()
                        val intent = Intent(
                            this@SubmittedRequestDetailsActivity,
                            ArchitectDashboardMainActivity::class.java
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }
                })
            alertDialog.setIcon(R.mipmap.ic_launcher)
            alertDialog.show()
        }
    }

    /**
     * Recreates both remark lists, which drops entries from any earlier load, and sets the spinner
     * listener that turns the selected position into remarkCode.
     */
    private fun loadUI() {
        remarkIdList = ArrayList<String>()
        remarkNamesList = ArrayList<String>()
        spinner = findViewById<Spinner>(R.id.spinner)

        if (spinner != null) {
            spinner!!.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>, view: View,
                    position: Int, long: Long
                ) {
                    // Kept in step with remarkCode. For example, choosing position 2 gives the
                    // name at names[2] and the id at ids[2].
                    strRemarkName = spinner!!.selectedItem.toString()
                    remarkCode = getRemarkCode(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }

            }
        }
    }

    private fun getRemarkCode(position: Int): String {
        // The position comes from the spinner, whose adapter is built from remarkNamesList, so it
        // indexes the parallel id list within range.
        return remarkIdList!![position]
    }

    /**
     * GETs the remarks of one type and reads the array named by getRemarkType inside result. For
     * example, type "lost" reads result.lost, and each element's remark_id and remark are appended
     * to the id and name lists.
     */
    private fun loadSpinnerData(getRemarkUrl: String, getRemarkType: String) {
        if (!MainController.isOnline()) {
            // The callers' touch block and progress would otherwise stay: no callback will clear them.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val queue = MainController.requestQueue
        val request: StringRequest = object : StringRequest(
            Method.GET, getRemarkUrl, object : Response.Listener<String?> {
                override fun onResponse(response: String?) {
                    try {
                        val jsonObject = JSONObject(response)
                        // Touches are restored and progress is hidden on every response, before
                        // the status is checked.
                        window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        shouldShowProgress(false)
                        val status = jsonObject.getString("status")
                        if (status == "SUCCESS") {
                            val array: JSONArray = jsonObject.getJSONObject("result")
                                .getJSONArray(getRemarkType)
                            val len = array.length()
                            for (i in 0 until len) {
                                val linkedmapItems = array.getJSONObject(i)
                                val remarkId = linkedmapItems.getString("remark_id")
                                val remarkName = linkedmapItems.getString("remark")
                                remarkIdList!!.add(remarkId)
                                remarkNamesList!!.add(remarkName)
                            }
                        } else {
                            window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            DialogUtils.showAlertDialog(
                                this@SubmittedRequestDetailsActivity,
                                jsonObject.getString("message")
                            )
                        }
                        // The adapter is set even after a non-SUCCESS status, showing whatever the
                        // lists hold, which may be nothing; with an empty list, remarkCode stays
                        // empty.
                        spinner!!.adapter = ArrayAdapter<String>(
                            this@SubmittedRequestDetailsActivity,
                            android.R.layout.simple_spinner_dropdown_item,
                            remarkNamesList!!
                        )
                    } catch (e: JSONException) {
                        window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(
                            this@SubmittedRequestDetailsActivity,
                            getString(R.string.unable_request_error)
                        )
                        e.printStackTrace()
                    }
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(
                        this@SubmittedRequestDetailsActivity,
                        getString(R.string.internal_server_error)
                    )
                    error.printStackTrace()
                }
            }) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["X-Api-Key"] = strHeader
                return headers
            }
        }
        request.retryPolicy = DefaultRetryPolicy(
            10000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)
    }

    /**
     * GONE, not INVISIBLE, so the hidden bar takes no space in the layout.
     */
    fun shouldShowProgress(mShowProgress: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progressView)
        progressBar.visibility = (if (mShowProgress) View.VISIBLE else View.GONE)
    }

    override fun onDestroy() {
        // clear() disposes any subscriptions held in the container before the activity is torn
        // down.
        if (compositeDisposable != null) {
            compositeDisposable!!.clear()
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            android.R.id.home -> {
                // The toolbar's home arrow behaves like the system back button.
                this.onBackPressed()
                true
            }
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // has to place the call and no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18000000000")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
