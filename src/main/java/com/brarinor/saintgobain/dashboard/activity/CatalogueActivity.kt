/*
 * Shows the logged-in user's reward catalogue in a two-column grid, lets the user filter it by
 * name or by points and sort it by points, and redeems the items selected in the adapter. onCreate
 * stores the user's key and phone number, then starts the catalogue request. Its observer replaces
 * the full list and builds a new adapter from it; filter and the sort button both read that list.
 * Redeeming runs confirmation, an optional UPI ID check over Volley, then the LoyaltyManager
 * redeem call, and every result dialog closes the screen on OK. Rx subscriptions go into
 * compositeDisposable and Volley requests are tagged with the activity, so onDestroy can cancel
 * both.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.model.Catalogue
import com.brarinor.apimodule.responsemodel.CatalogueResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.adapter.CatalogueAdapter
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.settings.activity.EditProfileActivity
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.HttpException

/**
 * Is its own click listener for the redeem and sort views, and the adapter's item listener, which
 * ignores taps because selection state is kept in the adapter's itemStateArray.
 */
class CatalogueActivity : AppCompatActivity(), View.OnClickListener, CatalogueAdapter.OnItemClickListener {
    /**
     * Null until the first successful catalogue load. handleNullScreen treats a null adapter as an
     * empty result, and the sort button swaps in a new instance.
     */
    private var adapter: CatalogueAdapter? = null
    private var errorMessage = false
    /**
     * False means the next tap on the sort icon sorts descending. True means it sorts ascending.
     */
    private var isSorted = false
    /**
     * When this is "catalougue", Up opens VerifiedCodesActivity instead of going back.
     */
    var comeFrom: String? = null
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * The full, unfiltered catalogue. filter, sort and the id lookup during redeem all search this
     * list, not what the adapter currently shows.
     */
    private var list = ArrayList<Catalogue>()
    /**
     * Starts true. The first UPI reward met in a redeem run sets it false, which stops the
     * immediate redeem call at the end of redeemPointsOperation. Every path that later redeems or
     * closes the screen sets it back to true.
     */
    private var isRedeemVouchers = true
    /**
     * Copied from the user in onCreate and sent as phone_number in the redeem body.
     */
    var phoneNumber = ""
    /**
     * Holds the user's apiKey. It is passed as the first argument of LoyaltyManager.redeemPoints.
     */
    var strHeader = ""
    /**
     * Ids of the selected rewards, appended in redeemPointsOperation and sent as "items" by
     * callToRedeemAPI.
     */
    var jsonArray = JSONArray()

    /*
      Activity initiation
   */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalogue)

        // region configuration of toolbar
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.catalogue)
        }
        // endregion
        val bundle = intent.extras
        if (bundle != null) {
            comeFrom = bundle.getString("comefrom", "catalougue")
        }
        findViewById<AppCompatEditText>(R.id.searchView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Reads the checked radio button's tag on every edit. Tag "0" filters by name and "1"
            // by reward points, so a search always follows the current mode.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
                val selectedId = radioGroup.checkedRadioButtonId
                val checkedRadioButton = findViewById<RadioButton>(selectedId)
                val tag = checkedRadioButton.tag.toString()
                // Trimming makes " gift " search the same as "gift".
                filter(findViewById<AppCompatEditText>(R.id.searchView).text.toString().trim(), tag)
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // This is set before the change listener below is attached, so the listener does not fire
        // for it. The field's initial input type therefore comes from the layout.
        findViewById<RadioButton>(R.id.nameRadioView).isChecked = true
        // Input method change listener
        findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, _ ->
            val radioGroup = findViewById<RadioGroup>(R.id.radioGroup)
            val selectedId = radioGroup.checkedRadioButtonId
            val checkedRadioButton = findViewById<RadioButton>(selectedId)
            val tag = checkedRadioButton.tag.toString()
            if (tag == "0")
                findViewById<AppCompatEditText>(R.id.searchView).inputType = InputType.TYPE_CLASS_TEXT
            else if (tag == "1")
                findViewById<AppCompatEditText>(R.id.searchView).inputType = InputType.TYPE_CLASS_NUMBER
            // Clearing the text fires onTextChanged with an empty query. filter then treats that
            // as a prefix match on "", which restores every item with a name.
            findViewById<AppCompatEditText>(R.id.searchView).setText("")
        }
        // Setup click listeners and recycler view
        findViewById<AppCompatButton>(R.id.redeemButton).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.sortImageView).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The grid has two columns, and the dividers are drawn between rows.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 2)
        // Logged-in user object
        val user = UserHelper.getUser()
        if (user != null) {
            strHeader = user.apiKey.toString()
            phoneNumber = user.phoneNumber.toString()
            // The catalogue is only requested for a logged-in user. Without one, nothing loads and
            // the empty view is never updated.
            getRewardCatalogue()
        }
    }

    /*
        Clear pending subscriptions
     */
    override fun onDestroy() {
        // Disposing pending subscriptions, and cancelling a UPI check still pending, keeps callbacks
        // from reaching views after the activity is destroyed.
        compositeDisposable?.clear()
        MainController.requestQueue.cancelAll(this)
        super.onDestroy()
    }

    /*
        Tool-bar menu initialization
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /*
        Handling of tool-bar menu actions
        @param item: MenuItem
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The default "catalougue" applies only when extras exist but lack "comefrom".
                // With no extras at all, comeFrom stays null and Up acts as back.
                if (comeFrom=="catalougue"){
                    // The activity is finished after starting VerifiedCodesActivity, so Back from
                    // there does not return to this catalogue.
                    startActivity(Intent(this,VerifiedCodesActivity::class.java))
                    finish()
                }
                else
                    onBackPressed()
                true
            }
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in. It does not place
                // the call, so no call permission is needed.
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:18000000000")
                startActivity(callIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /*
        OnClick listener initiation
        @param v: View
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.redeemButton -> {
                redeemPoints()
            }
            R.id.sortImageView ->
                // Sorting of listed data
                if (isSorted) {
                    // This is the ascending branch, taken when the list is currently sorted
                    // descending. The arrow rotates from 180 to 360 degrees to point back the
                    // other way.
                    val animate = RotateAnimation(
                        180f,
                        360f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                    )
                    animate.duration = 1_000
                    animate.interpolator = LinearInterpolator()
                    // fillAfter keeps the icon at its final angle after the one-second animation,
                    // so the arrow shows the current order.
                    animate.fillAfter = true
                    findViewById<AppCompatImageView>(R.id.sortImageView).startAnimation(animate)
                    // Sorts the full list in place by selector. For points 500, 100 and 300, this
                    // gives 100, 300, 500.
                    list.sortBy {
                        selector(it)
                    }
                    // A new adapter is built over the whole sorted list. A filter shown through
                    // the old adapter is not reapplied, although the search text stays.
                    adapter =
                        CatalogueAdapter(this@CatalogueActivity, list, this@CatalogueActivity)
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    adapter?.notifyDataSetChanged()
                    isSorted = false
                } else {
                    // This is the first-tap branch. Points 500, 100 and 300 become 500, 300, 100,
                    // and the arrow turns from 0 to 180 degrees.
                    val animate = RotateAnimation(
                        0f,
                        180f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                    )
                    animate.duration = 1_000
                    animate.interpolator = LinearInterpolator()
                    animate.fillAfter = true
                    findViewById<AppCompatImageView>(R.id.sortImageView).startAnimation(animate)
                    list.sortByDescending {
                        selector(it)
                    }
                    adapter =
                        CatalogueAdapter(this@CatalogueActivity, list, this@CatalogueActivity)
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    adapter?.notifyDataSetChanged()
                    isSorted = true
                }
        }
    }

    /*
        Sort key of a catalogue item
     */
    fun selector(catalogue: Catalogue): Long = catalogue.rewardPoint

    /*
        List all available reward catalogues
     */
    private fun getRewardCatalogue() {
        // When offline, only the alert is shown and the progress loader is never turned on.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        } else {
            val user = UserHelper.getUser()
            if (user != null) {
                // Dims and locks the redeem button and header until one of the observer callbacks
                // turns the progress off.
                shouldShowProgress(true)
                LoyaltyManager
                    .getRewardCatalogue(user.apiKey!!, user.phoneNumber!!)
                    ?.subscribe(getRewardCatalogueResponse())
            }
        }
    }

    /*
        List all available reward catalogues response
     */
    private fun getRewardCatalogueResponse(): SingleObserver<CatalogueResponse> {
        return object : SingleObserver<CatalogueResponse> {
            override fun onSubscribe(d: Disposable) {
                // Registered so that onDestroy can dispose it before a late result touches the
                // views.
                compositeDisposable!!.add(d)
            }

            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
                // With no successful load, the adapter is still null, so this shows the empty or
                // offline view.
                handleNullScreen()
            }

            override fun onSuccess(t: CatalogueResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(t.message)
                when (t.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        // The response result replaces the full list, so later filters and sorts
                        // work on the fresh data.
                        list = t.result
                        adapter = CatalogueAdapter(this@CatalogueActivity, list, this@CatalogueActivity)
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                        adapter?.notifyDataSetChanged()
                    }
                    // An auth failure shows no dialog. handleNullScreen below still runs, so the
                    // empty view may appear.
                    ApiConstants.CODE_AUTH_FAIL -> {
                    }
                    else -> DialogUtils.showAlertDialog(this@CatalogueActivity, t.message)
                }
                // Runs after every result code, so an error code with no adapter yet still ends on
                // the empty view.
                handleNullScreen()
            }
        }
    }

    /*
        Toggle progress loader based on request status
        @param show: true or false
     */
    fun shouldShowProgress(show: Boolean) {
        // The same flag drives the loader, the redeem button and the header. show=true gives alpha
        // 0.5 and not clickable, and false restores 1.0 and clickable.
        findViewById<ProgressBar>(R.id.progressView).visibility = if (show) View.VISIBLE else View.GONE
        val redeemButton = findViewById<AppCompatButton>(R.id.redeemButton)
        isClicked(redeemButton, show)
        findViewById<RelativeLayout>(R.id.header).alpha = if (show) 0.5F else 1.0F
        findViewById<RelativeLayout>(R.id.header).isClickable = !show
    }

    /*
        Toggle click action of views
        @param view View
        @param show Boolean
     */
    private fun isClicked(view: View, show: Boolean) {
        view.isClickable = !show
        view.alpha = if (show) 0.5F else 1.0F
    }


    /*
        Initialize Inactive Screen
     */
    private fun handleNullScreen() {
        // Both views are reset to the list-visible state first, so a non-empty result after an
        // empty one shows the grid again.
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.empty).visibility = View.GONE
        // A null adapter counts as empty, which covers loads that failed or returned a non-success
        // code before any list was shown.
        if (adapter?.list == null || adapter?.list?.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.empty).visibility = View.VISIBLE
            //  show empty page image
            if (MainController.isOnline()) {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_shopping_cart_black_24dp)
                findViewById<TextView>(R.id.emptyText).text = getString(R.string.error_no_result)
            }
            // show error page image
            else {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_wifi_black_24dp)
                findViewById<TextView>(R.id.emptyText).text = getString(R.string.error_internet)
            }
        }
    }


    /*
        Redeem selected reward points
     */
    private fun redeemPoints() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        } else {
            // If the adapter is null, it is null here and nothing happens: no dialog and no
            // redeem.
            adapter?.itemStateArray.let {
                if (it != null) {
                    // With no recorded selection, the user only gets a prompt, and the
                    // confirmation dialog is not shown.
                    if (it.size() == 0) {
                        DialogUtils.showAlertDialog(this, getString(R.string.coupon_redeem_message))
                    } else {

                        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        builder.setTitle(getString(R.string.app_name))
                        builder.setMessage(R.string.redeem_upi_message)
                        builder.setPositiveButton(
                            android.R.string.ok
                        ) { dialog, _ ->
                            dialog.dismiss()
                            redeemPointsOperation()
                        }
                        builder.setNegativeButton(
                            android.R.string.cancel
                        ) { dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.setIcon(R.mipmap.ic_launcher)
                        val alertDialog = builder.show()
                        // Not cancelable, so the dialog only closes through OK or Cancel, and OK
                        // is the only way into redeemPointsOperation.
                        alertDialog.setCancelable(false)

                    }
                }
            }

        }
    }

    /*
        Collect the selected items, verify the UPI ID for UPI rewards and redeem
     */
    private fun redeemPointsOperation() {

        // Holds the catalogue entries for the ids marked selected, in itemStateArray key order.
        val c_list = ArrayList<Catalogue>()
        adapter?.itemStateArray.let {
            if (it != null) {
                val user = UserHelper.getUser()

                if (user != null) {
                    // Each key is a catalogue id. Only keys whose value is true count as selected.
                    for (i in 0 until it.size()) {
                        val key = it.keyAt(i)
                        if (it.get(key)) {
                            // If a selected id is not in the list, the elvis return leaves
                            // redeemPointsOperation at once, and nothing is appended or redeemed.
                            c_list.add(list.find { catalogue -> catalogue.id.toInt() == key }
                                ?: return)
                        }
                    }

                    // Example: A (subtype 1), B (subtype 3) and C (subtype 3) are selected and a
                    // UPI ID is set. A, B and C are all appended. B starts the verification and
                    // clears isRedeemVouchers, so C skips it and the final immediate redeem is
                    // skipped. If verification passes, one request sends [A, B, C].
                    for (c in c_list) {

                        jsonArray.put(c.id)

                        // UPI rewards (rewardSubType 3) need a UPI ID on the profile. An empty ID
                        // stops the redeem, and the dialog closes this screen on OK.
                        // Only the first UPI reward asks: its verification redeems every selected
                        // item at once.
                        if (c.rewardSubType == 3 && user.upiId!!.length == 0 && isRedeemVouchers) {
                            isRedeemVouchers = false
                            showAlertDialog(this, getString(R.string.coupon_upi_message))
                        } else if (c.rewardSubType == 3 && user.upiId!!.length > 0 && isRedeemVouchers) {
                            isRedeemVouchers = false

                            // The keyboard is hidden before the loader is shown.
                            MainController.hideKeyboard(this)
                            shouldShowProgress(true)
                            val requestQueue = MainController.requestQueue

                            val request: StringRequest =
                                object : StringRequest(
                                    Method.POST,
                                    "https://upi-verify.example/prod/verifyVPA",
                                    Response.Listener { response ->
                                        try {
                                            val jsonObject = JSONObject(response)

                                            shouldShowProgress(false)
                                            // The field is compared as a string. Any value other
                                            // than "true" shows the wrong-UPI dialog, which closes
                                            // the screen on OK.
                                            if (jsonObject.getString("success") == "true") {
                                                isRedeemVouchers = true
                                                // isRedeemVouchers is reset before the redeem, so
                                                // the dialogs that follow start from the default
                                                // state.
                                                callToRedeemAPI()
                                                Toast.makeText(
                                                    applicationContext,
                                                    "UPI ID verified",
                                                    Toast.LENGTH_SHORT
                                                ).show()

                                            } else if (jsonObject.getString("success") == "false") {
                                                showAlertDialog(
                                                    this,
                                                    getString(R.string.wrong_upi_message)
                                                )
                                            } else {
                                                showAlertDialog(
                                                    this,
                                                    getString(R.string.wrong_upi_message)
                                                )
                                            }

                                        } catch (e: JSONException) {
                                            // A missing or non-JSON "success" field ends up here.
                                            // The redeem is skipped and the screen closes on OK.
                                            e.printStackTrace()

                                            shouldShowProgress(false)
                                            showAlertDialog(
                                                this,
                                                getString(R.string.unable_request_error)
                                            )
                                        }

                                    },
                                    Response.ErrorListener { error ->
                                        shouldShowProgress(false)
                                        // Timeouts and HTTP errors, after the single retry, end
                                        // the same way as a rejected ID: a dialog that closes the
                                        // screen.
                                        showAlertDialog(this, getString(R.string.internal_server_error))
                                        error.printStackTrace()
                                    }
                                ) {
                                    override fun getBodyContentType(): String {
                                        // The body is sent as JSON, matching the JSONObject built
                                        // in getBody.
                                        return "application/json"
                                    }

                                    @Throws(AuthFailureError::class)
                                    override fun getBody(): ByteArray? {
                                        val params2: MutableMap<String, String> = HashMap()
                                        // Only this branch runs when upiId is non-empty, so the
                                        // non-null assertion holds here.
                                        params2["upiId"] = user.upiId!!

                                        return JSONObject(params2).toString()
                                            .toByteArray(Charsets.UTF_8)
                                    }
                                }

                            // A 10 second timeout, one retry, and backoff multiplier 1.0, so the
                            // retry also waits 10 seconds.
                            val mRetryPolicy = DefaultRetryPolicy(
                                10000,
                                1, 1.0F
                            )

                            request.retryPolicy = mRetryPolicy
                            // Tagging with the activity lets onDestroy cancel this request through
                            // cancelAll(this).
                            request.tag = this

                            requestQueue.add(request)
                        }
                    }
                    // Still true only when no selected item started the UPI path. The other cases
                    // either redeem after verification or close the screen.
                    if (isRedeemVouchers)
                        callToRedeemAPI()
                }
            }
        }
    }

    /**
     * Sends every id collected in jsonArray, with the stored phone number and apiKey. The loader
     * stays on until redeemPointsResponse reports back.
     */
    private fun callToRedeemAPI() {
        shouldShowProgress(true)
        val jsonObject = JSONObject()
        jsonObject.put("phone_number", phoneNumber)
        // The app_new_version value is sent as the constant 1.
        jsonObject.put("app_new_version", 1)
        jsonObject.put("items", jsonArray)
        LoyaltyManager
            .redeemPoints(strHeader, jsonObject)
            ?.subscribe(redeemPointsResponse())
    }


    /*
        Show a message and close the given activity on OK
     */
    fun showAlertDialog(
        activity: Activity?,
        message: String?
    ) {
        // If either argument is null, nothing is shown, and the loader state and flags stay as
        // they are.
        if (activity != null && message != null) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            builder.setTitle(activity.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                isRedeemVouchers = true
                errorMessage = false
                dialog.dismiss()
                // This finishes the activity passed in. Every caller passes this activity, so OK
                // always closes the catalogue.
                activity.finish()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            val alertDialog = builder.show()
            alertDialog.setCancelable(false)
        }
    }

    /*
        Show a message and open the profile editor on OK
     */
    fun showEditProfileDialog(
        activity: Activity?,
        message: String?
    ) {
        if (activity != null && message != null) {
            val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
            builder.setTitle(activity.getString(R.string.app_name))
            builder.setMessage(message)
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog, _ ->
                isRedeemVouchers = true
                errorMessage = false
                dialog.dismiss()
                // This opens the profile editor and closes the catalogue. The PAN details are
                // expected to be entered there before trying again.
                val intent = Intent(this, EditProfileActivity::class.java)
                startActivity(intent)
                finish()
            }
            builder.setIcon(R.mipmap.ic_launcher)
            val alertDialog = builder.show()
            alertDialog.setCancelable(false)
        }
    }

    /*
        Redeem selected reward points response
     */
    private fun redeemPointsResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                // Tracked with the catalogue subscription, so onDestroy disposes a redeem still
                // waiting for a result.
                compositeDisposable!!.add(d)
            }

            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                // Only HTTP 400 means the PAN card is missing; any other failure is a server error.
                if ((e as? HttpException)?.code() == 400) {
                    showEditProfileDialog(this@CatalogueActivity, "Upload Pan card & update Pan number on profile page.")
                } else {
                    showAlertDialog(this@CatalogueActivity, getString(R.string.internal_server_error))
                }

                e.printStackTrace()
                LogUtils.logException(e)
            }

            override fun onSuccess(t: GenericResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(t.message)
                // All three branches show the server message in showAlertDialog. Whether the code
                // means success or failure, OK closes the screen.
                when {
                    t.code == ApiConstants.CODE_SUCCESS -> {
                        showAlertDialog(this@CatalogueActivity, t.message)
                       }
                    t.status == "FAILURE" -> {
                        showAlertDialog(this@CatalogueActivity, t.message)
                        }
                    else -> {
                        showAlertDialog(this@CatalogueActivity, t.message)
                    }
                }

            }
        }
    }

    /*   Listener   */
    override fun onItemClick(position: Int) {}

    /*
        Filter the catalogue by name prefix or by exact reward points
        @param query: String
        @param type: String
     */
    private fun filter(query: String, type: String) {
        // Built fresh from the full list on each keystroke, so deleting characters widens the
        // result again.
        val filteredList = ArrayList<Catalogue>()
        for (c in list)
            // An empty query always takes the name branch, even in points mode, so clearing the
            // field brings back the whole list.
            if (type == "0" || query.isEmpty()) {
                // This is a case-insensitive prefix match: "gi" matches "Gift Card" but not "Big
                // Gift".
                if (c.rewardName?.startsWith(query, true)!!)
                    filteredList.add(c)
            } else if (type == "1") {
                // The points must match exactly. For "500", only items worth 500 are kept. Text
                // that does not parse, such as "5a", gives null and matches no item.
                if (c.rewardPoint == query.toLongOrNull())
                    filteredList.add(c)
            }
        // Only the adapter's contents change. The list itself stays unfiltered, and
        // handleNullScreen then shows the empty view if nothing matched.
        adapter?.filterList(filteredList)
        handleNullScreen()
    }
}
