/*
 * Collects a new architect's details from a form, checks the name, mobile and city, and posts the
 * whole form as a JSON body to a per-user registration endpoint through Volley. onCreate sets up
 * the toolbar and click handlers, and reads the stored user once to build the URL and the API key
 * header. A tap on the submit button runs registerNewArchitect, which validates the fields and
 * then calls callToNewArchitect. The request callbacks hide the progress bar and show the server's
 * message in a dialog. Each request is tagged with the activity, so onDestroy can cancel it in the
 * shared queue.
 */
package com.brarinor.saintgobain.architectDashboard.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils

import io.reactivex.disposables.CompositeDisposable

import java.util.Calendar
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class ArchitectNewRegistrationActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * These hold the date the picker opens at; mMonth is zero-based, as Calendar.MONTH is.
     */
    private var mYear = 0
    var mMonth = 0
    var mDay = 0
    private val compositeDisposable = CompositeDisposable()
    var newArchitectRegisterUrl = ""
    var strHeader = ""
    /**
     * These are captured at validation time and read again by getBody, so they must be set before
     * the request is queued.
     */
    var contactName = ""
    var contactNumber = ""
    var city = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_architect_new_registration)


        val toolbar = findViewById<Toolbar>(R.id.toolbarView)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            supportActionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
            findViewById<TextView>(R.id.titleView).text = getString(R.string.edit_profile)
        }


        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.dobView).setOnClickListener(this)


        // This runs once, on create; if getUser returns null, the URL and the header value stay
        // empty strings.
        UserHelper.getUser()?.let {
            newArchitectRegisterUrl = "https://api.example/prod/architect/sga/executive/${it.userId}/registerArchitect"
            strHeader = it.apiKey.toString()
        }
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        // A registration still pending would answer into this closed screen.
        MainController.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                val callIntent = Intent(Intent.ACTION_DIAL).apply {
                    data = Uri.parse("tel:" + "18005550100")
                }
                startActivity(callIntent)
                true
            }
            android.R.id.home -> {
                // The toolbar's up arrow behaves the same as the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.loginButton -> {
                registerNewArchitect()
            }
            com.saint.gobain.R.id.dobView -> {
                // The picker always opens at today's date, not at a date chosen earlier.
                val c = Calendar.getInstance()
                mYear = c.get(Calendar.YEAR)
                mMonth = c.get(Calendar.MONTH)
                mDay = c.get(Calendar.DAY_OF_MONTH)

                // The callback pads day and month to two digits and adds one to the zero-based
                // month, so dayOfMonth 5 with monthOfYear 2 gives "05/03/" followed by the year.
                val datePickerDialog = DatePickerDialog(this,
                    { _, year, monthOfYear, dayOfMonth ->
                        val date = (if (dayOfMonth < 10) "0$dayOfMonth" else "" + dayOfMonth) + "/" +
                                (if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else "" + (monthOfYear + 1)) + "/" + year
                        findViewById<TextInputEditText>(R.id.dobView).setText(date)
                    }, mYear, mMonth, mDay)
                datePickerDialog.show()
            }
        }
    }

    private fun registerNewArchitect() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        } else {
            // Trimming first makes a whitespace-only field count as empty below.
            contactName = findViewById<TextInputEditText>(R.id.nameView).text.toString().trim()
            contactNumber = findViewById<TextInputEditText>(R.id.mobileView).text.toString().trim()
            city = findViewById<TextInputEditText>(R.id.cityView).text.toString().trim()

            // Old errors are cleared so that only the field failing on this attempt shows one.
            findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = null
            findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = null
            findViewById<TextInputLayout>(R.id.cityTextInputLayout).error = null

            // The checks run in order and stop at the first failure. Only name, mobile and city
            // are required; the other fields are sent as typed, even when empty.
            when {
                TextUtils.isEmpty(contactName) -> {
                    findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = getString(R.string.error_invalid_name)
                    findViewById<TextInputEditText>(R.id.nameView).requestFocus()
                }

                // The check looks only at length: at least 10 characters, with no upper bound and
                // no digit check. For example, "98765" (5 characters) fails here.
                contactNumber.isNullOrBlank() || contactNumber.length < 10 -> {
                    findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = getString(R.string.error_invalid_mobile)
                    findViewById<TextInputEditText>(R.id.mobileView).requestFocus()
                }

                TextUtils.isEmpty(city) -> {
                    findViewById<TextInputLayout>(R.id.cityTextInputLayout).error = getString(R.string.error_invalid_city)
                    findViewById<TextInputEditText>(R.id.cityView).requestFocus()
                }

                else -> {
                    MainController.hideKeyboard(this)
                    // The button is disabled before sending, so a second tap cannot queue a
                    // duplicate request while one is pending.
                    shouldShowProgress(true)
                    callToNewArchitect()
                }
            }
        }
    }

    private fun callToNewArchitect() {
        val requestQueue = MainController.requestQueue
        requestQueue.add((object : StringRequest(Request.Method.POST, newArchitectRegisterUrl, Response.Listener { response ->
            try {
                // The response must be a JSON object with "status" and "message". A missing key or
                // text that isn't JSON throws JSONException, which is caught below and shows a
                // generic error.
                val jObject = JSONObject(response)
                shouldShowProgress(false)
                if (jObject.getString("status") == "SUCCESS") {
                    // Only an exact "SUCCESS" takes this branch, which passes true to the dialog
                    // helper; any other status shows the message without it.
                    DialogUtils.showAlertDialog(this, jObject.getString("message"), true)
                } else {
                    DialogUtils.showAlertDialog(this, jObject.getString("message"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error))
            }
        }, Response.ErrorListener { e ->
            shouldShowProgress(false)
            // Volley calls this on network failures, timeouts and error HTTP statuses, once
            // retries are used up.
            DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
            e.printStackTrace()
        }) {
            // The API key read in onCreate goes in the X-Api-Key header of every attempt.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): MutableMap<String, String> {
                val header = HashMap<String, String>()
                header["X-Api-Key"] = strHeader
                return header
            }

            // Volley builds the body when it asks for it. The optional fields are read from the
            // views at that moment, while name, number and city come from the values captured at
            // validation.
            @Throws(AuthFailureError::class)
            override fun getBody(): ByteArray {
                val params = HashMap<String, String>().apply {
                    put("name", contactName)
                    put("contact_number", contactNumber)
                    put("dob", findViewById<TextInputEditText>(R.id.dobView).text.toString().trim())
                    put("address", findViewById<TextInputEditText>(R.id.addressView).text.toString().trim())
                    put("city", city)
                    put("district", findViewById<TextInputEditText>(R.id.districtView).text.toString().trim())
                    put("state", findViewById<TextInputEditText>(R.id.stateView).text.toString().trim())
                    put("upi_id", findViewById<TextInputEditText>(R.id.upiView).text.toString().trim())
                    put("pin", findViewById<TextInputEditText>(R.id.pinView).text.toString().trim())
                }
                // JSONObject built from the map writes every value as a string, and the UTF-8
                // bytes match the JSON content type declared below.
                return JSONObject(params).toString().toByteArray(Charsets.UTF_8)
            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }).apply {
            // The first attempt has a 10 second timeout and allows one retry. A backoff of 1.0
            // raises the retry's timeout by 10000 ms, to 20 seconds, so up to about 30 seconds can
            // pass before the error listener runs.
            retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
            // This tag is what cancelAll(this) in onDestroy matches.
            tag = this@ArchitectNewRegistrationActivity
        })
    }

    /**
     * The progress bar and the button state change together. The activity calls this with true
     * before sending, and each response path calls it with false.
     */
    fun shouldShowProgress(isProgress: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (isProgress) View.VISIBLE else View.GONE
        isClicked(findViewById<AppCompatButton>(R.id.loginButton), isProgress)
    }

    /**
     * While isClick is true, the button is dimmed to half opacity and stops taking clicks.
     */
    private fun isClicked(btnOK: AppCompatButton, isClick: Boolean) {
        btnOK.alpha = if (isClick) 0.5f else 1f
        btnOK.isClickable = !isClick
    }
}
