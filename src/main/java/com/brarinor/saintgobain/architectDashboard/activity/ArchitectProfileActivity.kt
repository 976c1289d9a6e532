/*
 * Loads one architect's profile from the backend, shows it in editable fields, and sends the
 * edited values back. onCreate builds both URLs and the API key header from the logged-in user and
 * the architect id extra, then starts the GET. On success, the GET copies each JSON field into the
 * activity's string properties and pushes them into the views through updatedTextViews. The save
 * button runs updateProfile, which reads and checks the fields on the main thread, then sends a
 * PUT whose JSON body is built from those captured values. shouldShowProgress shows the spinner
 * and dims the save button while either request is in flight.
 */
package com.brarinor.saintgobain.architectDashboard.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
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
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click listener, so one onClick handles the save button and both date
 * fields, telling them apart by view id.
 */
class ArchitectProfileActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Stays 0 when the extra is missing. It goes into the GET query string and into the PUT body
     * as "id".
     */
    var architectId = 0
    /**
     * These hold today's date at the moment a picker opens and only set the picker's starting
     * date. The month is zero-based, as Calendar.MONTH returns it.
     */
    private var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    private var compositeDisposable = CompositeDisposable()

    /**
     * These three are empty until onCreate fills them, so no request may be built before onCreate
     * has run.
     */
    var postEditProfileUrl = ""
    var getUserProfileDetails = ""
    var strHeader = ""

    /**
     * These hold the profile as the last successful GET returned it. updateProfile reads from the
     * views, not from these.
     */
    var userMobileNumber = ""
    var userName = ""
    var dob = ""
    var pin = ""
    var alternateMobileNumber = ""
    var address = ""
    var city = ""
    var state = ""
    var district = ""
    var upiValue = ""
    var wedding = ""
    var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_architect_edit_profile)

        findViewById<Toolbar>(R.id.toolbarView)?.let {
            setSupportActionBar(it)
            val actionBar = supportActionBar
            actionBar?.run {
                setDisplayHomeAsUpEnabled(true)
                setHomeButtonEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
            findViewById<TextView>(R.id.titleView).text = getString(R.string.edit_profile)
        }

        // NewArchitectListActivity.callDetailsActivity passes the architect whose profile this is.
        architectId = intent.getIntExtra("architectId", 0)
        val userInfo = UserHelper.getUser()
        // A null UserHelper.getUser() puts the text "null" into the path, and toString() on a null
        // apiKey makes the header "null" as well.
        postEditProfileUrl = "https://api.backend.example/prod/architect/sga/executive/${userInfo?.userId}/profile"
        // The GET uses the same path as the PUT and adds the architect id as the userId query
        // parameter. The PUT sends that id in its body instead.
        getUserProfileDetails = "https://api.backend.example/prod/architect/sga/executive/${userInfo?.userId}/profile?userId=$architectId"
        strHeader = userInfo?.apiKey.toString()
        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.dobView).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.weddingView).setOnClickListener(this)
        // The save button stays dimmed and unclickable until the first fetch ends. getUserDetails
        // hides the progress again on every exit path.
        shouldShowProgress(true)
        getUserDetails()
    }

    private fun getUserDetails() {

        // When offline, the progress is hidden before returning, so the save button becomes usable
        // even though no profile was loaded.
        if(!MainController.isOnline()){
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        val queue = MainController.requestQueue
        val request = object : StringRequest(Request.Method.GET, getUserProfileDetails,
                Response.Listener { response ->
                    try {
                        // Unparseable text and a missing key both throw JSONException, and the
                        // catch below handles either one.
                        val jsonObject = JSONObject(response)
                        shouldShowProgress(false)
                        if(jsonObject.getString("status")=="SUCCESS"){
                            val jsonObjectResult = jsonObject.getJSONObject("result")
                            // If any of these keys is missing, the exception fires partway
                            // through. The fields read before it keep their new values, and
                            // updatedTextViews is skipped, so the views stay empty.
                            userMobileNumber =jsonObjectResult.getString("phone_number")
                            userName = jsonObjectResult.getString("name")
                            alternateMobileNumber = jsonObjectResult.getString("alternate_mobile")
                            dob = jsonObjectResult.getString("dob")
                            address = jsonObjectResult.getString("address")
                            pin = jsonObjectResult.getString("pincode")
                            city = jsonObjectResult.getString("city")
                            district = jsonObjectResult.getString("district")
                            state = jsonObjectResult.getString("state")
                            wedding = jsonObjectResult.getString("wedding_anniversary")
                            email=jsonObjectResult.getString("email")
                            upiValue = jsonObjectResult.getString("upi_id")
                            updatedTextViews()
                        }
                        else{
                            DialogUtils.showAlertDialog(this@ArchitectProfileActivity, jsonObject.getString("message"))
                        }

                    } catch (e: JSONException) {
                        shouldShowProgress(false)
                        e.printStackTrace()
                        DialogUtils.showAlertDialog(this@ArchitectProfileActivity,getString(R.string.unable_request_error))
                    }
                }, Response.ErrorListener { error ->
            shouldShowProgress(false)
            error.printStackTrace()
            DialogUtils.showAlertDialog(this@ArchitectProfileActivity,getString(R.string.internal_server_error))
        }) {

            // Every request carries the logged-in user's API key. With no user, the key is the
            // text "null".
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["X-Api-Key"] = strHeader
                return params
            }


            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // Each attempt waits 10000 ms. Volley's default retry count and backoff multiplier then
        // apply, and the multiplier stretches the timeout on each retry.
        request.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)
    }


    /**
     * Called only after a SUCCESS response, once every property has been assigned from the result
     * object.
     */
    private fun updatedTextViews() {
        findViewById<TextInputEditText>(R.id.mobileView).setText(userMobileNumber)
        findViewById<TextInputEditText>(R.id.nameView).setText(userName)
        findViewById<TextInputEditText>(R.id.addressView).setText(address)
        // The stored number carries a three-character country code prefix
        if(alternateMobileNumber != "")
        // A stored value of "+91" followed by ten digits shows here as the ten digits alone.
        // updateProfile checks that shorter form for length 10 and adds "+91" back when it builds
        // the body.
        findViewById<TextInputEditText>(R.id.alternateMobileView).setText(alternateMobileNumber.substring(3))
        else
        findViewById<TextInputEditText>(R.id.alternateMobileView).setText("")
        findViewById<TextInputEditText>(R.id.dobView).setText(dob)
        findViewById<TextInputEditText>(R.id.weddingView).setText(wedding)
        findViewById<TextInputEditText>(R.id.emailIdView).setText(email)
        findViewById<TextInputEditText>(R.id.pinView).setText(pin)
        findViewById<TextInputEditText>(R.id.cityView).setText(city)
        findViewById<TextInputEditText>(R.id.districtView).setText(district)
        findViewById<TextInputEditText>(R.id.stateView).setText(state)
        findViewById<TextInputEditText>(R.id.upiView).setText(upiValue)
        shouldShowProgress(false)
    }

    /**
     * true shows the spinner and makes the save button half transparent and unclickable; false
     * reverses both. Both requests call this around their network work.
     */
    fun shouldShowProgress(shouldShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (shouldShow) View.VISIBLE else View.GONE
        val saveButton = findViewById<AppCompatButton>(R.id.loginButton)
        saveButton.isClicked(shouldShow)
    }

    /**
     * The order matters here. setOnClickListener in onCreate marks the button clickable, and this
     * later assignment overrides it, which is what blocks saves during loading.
     */
    private fun View.isClicked(shouldShow: Boolean) {
        this.alpha = if (shouldShow) 0.5f else 1f
        this.isClickable = !shouldShow
    }

    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home acts as back. action_call opens the dialer with a fixed number already filled in. It
     * does not place the call, so no call permission is involved.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18000000000")
                startActivity(intent)
                true
            }


            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onClick(v: View?) {
        if (v?.id==com.saint.gobain.R.id.loginButton)
        {
            updateProfile()
        }
        else if(v?.id==com.saint.gobain.R.id.dobView)
        {
            // The picker always opens on today's date, not on the date already in the field.
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val fMonth = if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else (monthOfYear + 1)
                    val fDay = if (dayOfMonth < 10) "0$dayOfMonth" else (dayOfMonth)
                    val setFinalTime = "$year" + "-" + "$fMonth" + "-" + "$fDay"
                    findViewById<TextInputEditText>(R.id.dobView).setText(setFinalTime)
                }, mYear, mMonth, mDay)
            datePickerDialog.show()
        }
        else if(v?.id==com.saint.gobain.R.id.weddingView)
        {
            // This is the same picker flow as the date of birth above, but the result goes to the
            // wedding field.
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    val fMonth = if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else (monthOfYear + 1)
                    val fDay = if (dayOfMonth < 10) "0$dayOfMonth" else (dayOfMonth)
                    val setFinalTime = "$year" + "-" + "$fMonth" + "-" + "$fDay"
                    findViewById<TextInputEditText>(R.id.weddingView).setText(setFinalTime)
                }, mYear, mMonth, mDay)
            datePickerDialog.show()
        }
    }

    private fun updateProfile() {

        // The offline check comes before any field is read. The progress state is left as it was.
        if(!MainController.isOnline()){
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        val mobileStr = findViewById<TextInputEditText>(R.id.mobileView).text.toString().trim()
        val nameStr = findViewById<TextInputEditText>(R.id.nameView).text.toString().trim()
        val addressStr = findViewById<TextInputEditText>(R.id.addressView).text.toString().trim()
        val alternateMobileStr = findViewById<TextInputEditText>(R.id.alternateMobileView).text.toString().trim()
        val emailStr = findViewById<TextInputEditText>(R.id.emailIdView).text.toString().trim()
        val upiStr = findViewById<TextInputEditText>(R.id.upiView).text.toString().trim()
        // Read here on the main thread too: getBody runs on a network thread, after the checks.
        val stateStr = findViewById<TextInputEditText>(R.id.stateView).text.toString().trim()
        val districtStr = findViewById<TextInputEditText>(R.id.districtView).text.toString().trim()
        val pinStr = findViewById<TextInputEditText>(R.id.pinView).text.toString().trim()
        val cityStr = findViewById<TextInputEditText>(R.id.cityView).text.toString().trim()
        val dobStr = findViewById<TextInputEditText>(R.id.dobView).text.toString().trim()
        val weddingStr = findViewById<TextInputEditText>(R.id.weddingView).text.toString().trim()

        // Clearing old errors first means only the check that fails on this attempt shows a
        // message. State, district, pin, city and both dates are sent without any check.
        findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = null
        findViewById<TextInputLayout>(R.id.addressTextInputLayout).error = null
        findViewById<TextInputLayout>(R.id.alternateMobileTextInputLayout).error = null
        findViewById<TextInputLayout>(R.id.emailIdTextInputLayout).error = null

        // The checks run in order: name, then alternate mobile, then email. The first one that
        // fails marks and focuses its field and returns without sending anything.
        if (nameStr.isEmpty()) {
            findViewById<TextInputLayout>(R.id.nameTextInputLayout).error = getString(R.string.error_invalid_name)
            findViewById<TextInputEditText>(R.id.nameView).requestFocus()
            return
        }

        // An empty value passes. Otherwise the value must be exactly ten characters, so 9 or 11
        // fail; the digits themselves are not checked here.
        if(alternateMobileStr.isNotEmpty() && alternateMobileStr.length != 10)
        {
            findViewById<TextInputLayout>(R.id.alternateMobileTextInputLayout).error = getString(R.string.error_invalid_mobile)
            findViewById<TextInputEditText>(R.id.alternateMobileView).requestFocus()
            return
        }

        val email_pattern = Pattern.compile("^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})$")

        if (emailStr.isNotEmpty() && !email_pattern.matcher(emailStr).matches()) {
            findViewById<TextInputLayout>(R.id.emailIdTextInputLayout).error = getString(R.string.error_invalid_email)
            findViewById<TextInputEditText>(R.id.emailIdView).requestFocus()
            return
        }

        // The spinner turns on only after every check has passed, so a failed check leaves the
        // button usable.
        MainController.hideKeyboard(this)
        shouldShowProgress(true)
        val queue = MainController.requestQueue

        // The response handling mirrors the GET. A SUCCESS status and any other status both show
        // the server's message, but only SUCCESS passes true as the third argument.
        val request = object : StringRequest(Request.Method.PUT, postEditProfileUrl,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        shouldShowProgress(false)
                        if (jsonObject.getString("status") == "SUCCESS"){
                            DialogUtils.showAlertDialog(this@ArchitectProfileActivity, jsonObject.getString("message"), true)
                        }else{
                            DialogUtils.showAlertDialog(this@ArchitectProfileActivity, jsonObject.getString("message"))
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this@ArchitectProfileActivity,getString(R.string.unable_request_error))
                    }
                }, Response.ErrorListener { error ->
            shouldShowProgress(false)
            DialogUtils.showAlertDialog(this@ArchitectProfileActivity,getString(R.string.internal_server_error))
            error.printStackTrace()
        }) {

            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val params = HashMap<String, String>()
                params["X-Api-Key"] = strHeader
                return params
            }

            @Throws(AuthFailureError::class)
            override fun getBody(): ByteArray {
                // Volley calls this on a network thread when the request is sent, so every field is
                // a value captured on the main thread with the checks.
                val params = HashMap<String, Any?>()
                // The architect's id goes in the body, while the URL path carries the logged-in
                // user's id.
                params["id"] = architectId
                params["phone_number"]=mobileStr
                params["name"]=nameStr
                params["address"]=addressStr
                // This puts back the "+91" prefix that updatedTextViews strips for display. An
                // empty field is sent as an empty string.
                params["alternate_mobile"] = if (alternateMobileStr.isEmpty()) "" else "+91$alternateMobileStr"
                params["state"]=stateStr
                params["district"]=districtStr
                params["pincode"]=pinStr
                params["city"]=cityStr
                params["dob"]=dobStr
                params["wedding_anniversary"]=weddingStr
                // Both branches yield the trimmed text, so email and upi_id are sent as entered,
                // with "" when blank.
                params["email"]= if (emailStr.isEmpty()) "" else emailStr
                params["upi_id"] = if (upiStr.isEmpty()) "" else upiStr
                // The map becomes a JSON object, and its text is sent as UTF-8 bytes to match the
                // application/json content type.
                return JSONObject(params).toString().toByteArray(charset("utf-8"))


            }

            override fun getBodyContentType(): String {
                return "application/json"
            }
        }

        // The PUT uses the same timeout and retry settings as the GET.
        request.retryPolicy = DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)

    }
}
