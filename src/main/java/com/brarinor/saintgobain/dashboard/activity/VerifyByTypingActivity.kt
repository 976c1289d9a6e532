/*
 * Lets a signed-in user type a single code and send it to the loyalty service for verification.
 * onCreate sets up the toolbar and both buttons. The login button runs verifyCodes, which checks
 * connectivity and a non-blank code, builds a JSON body from the user's phone number and the code
 * with a local timestamp, and subscribes an observer to LoyaltyManager.verifyCodes. The observer
 * adds its subscription to compositeDisposable, which onDestroy clears, and calls
 * shouldShowProgress(false) from onSuccess and onError to undo the dimmed button and spinner set
 * before the request. A successful reply moves on to VerifiedCodesActivity, and the scan button
 * swaps this screen for VerifyByScanningActivity.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.responsemodel.VerifyCodesResponse
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_verify_by_typing.*

import org.json.JSONArray
import org.json.JSONObject

class VerifyByTypingActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Collects each request subscription so onDestroy can dispose it, which stops a late reply
     * from touching this activity's views.
     */
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_by_typing)

        // When the layout yields no toolbarView, the action bar setup and the title are skipped.
        if (toolbarView != null) {
            setSupportActionBar(toolbarView)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            titleView.text = getString(R.string.verify_codes)
        }

        loginButton.setOnClickListener(this)
        scanButton.setOnClickListener(this)
    }

    override fun onDestroy() {
        // Clearing before super.onDestroy disposes any verification still in flight, so its
        // callbacks no longer run.
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Expression body: each branch yields the Boolean result, and true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_call -> {
            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            intent.data = Uri.parse("tel:18005550199")
            startActivity(intent)
            true
        }
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.loginButton -> {
                verifyCodes()
            }
            R.id.scanButton -> {
                startActivity(Intent(this@VerifyByTypingActivity, VerifyByScanningActivity::class.java))
                // Finishing removes this screen, so pressing back from the scanner does not return
                // here.
                finish()
            }
        }
    }

    private fun verifyCodes() {
        // When offline, the method returns before showing progress, so the button stays usable.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this@VerifyByTypingActivity, getString(R.string.error_internet))
            return
        }

        val user = UserHelper.getUser()

        // With no stored user the method returns without any message or request.
        if (user != null) {

            // Trimming makes whitespace-only input count as empty.
            val code = codeView.text.toString().trim()

            // Clears an earlier error first, so a corrected entry does not keep the old message.
            codeTextInputLayout.error = null

            if (TextUtils.isEmpty(code)) {
                codeTextInputLayout.error = getString(R.string.error_invalid_code)
                codeView.requestFocus()
                return
            }

            MainController.hideKeyboard(this@VerifyByTypingActivity)

            shouldShowProgress(true)

            val calendar = Calendar.getInstance()
            // Uses the device's default locale and time zone with a 24-hour clock, so a code
            // entered at 3:07:09 PM is sent with the time 15:07:09.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val time = simpleDateFormat.format(calendar.time)

            // Body shape: {"username": phone, "pins": [{"pin": code, "time_stamp": time}]}, always
            // holding exactly one pin.
            val pins = JSONObject()
            pins.put("username", user.phoneNumber)

            val codesArray = JSONArray()

            val codes = JSONObject()
            codes.put("pin", code)
            codes.put("time_stamp", time)
            codesArray.put(codes)

            pins.put("pins", codesArray)

            // The !! throws if the stored user has no apiKey.
            LoyaltyManager.verifyCodes(user.apiKey!!, pins)?.subscribe(verifyCodesResponse())
        }
    }

    private fun verifyCodesResponse() = object : SingleObserver<VerifyCodesResponse> {
        override fun onSuccess(verifyCodesResponse: VerifyCodesResponse) {
            // Progress is hidden first so the button is restored whichever reply code arrives.
            shouldShowProgress(false)

            LogUtils.logResult(verifyCodesResponse.message)

            if (verifyCodesResponse.code == ApiConstants.CODE_SUCCESS) {
                val intent = Intent(this@VerifyByTypingActivity, VerifiedCodesActivity::class.java)
                // The server's result is handed on under the "CODES" extra before this screen
                // closes.
                intent.putExtra("CODES", verifyCodesResponse.result)
                startActivity(intent)
                finish()
            } else if (verifyCodesResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                // Code 2 is left unhandled
            } else {
                DialogUtils.showAlertDialog(this@VerifyByTypingActivity, verifyCodesResponse.message)
            }
        }

        override fun onSubscribe(disposable: Disposable) {
            compositeDisposable!!.add(disposable)
        }

        override fun onError(e: Throwable) {
            shouldShowProgress(false)
            // Any failure shows a generic server-error message rather than text from the response.
            DialogUtils.showAlertDialog(this@VerifyByTypingActivity, getString(R.string.internal_server_error))

            e.printStackTrace()
            LogUtils.logException(e)
        }
    }

    /**
     * Called with true just before the request and with false in both onSuccess and onError.
     */
    fun shouldShowProgress(shouldShow: Boolean) {
        progressView.visibility = if (shouldShow) View.VISIBLE else View.GONE
        isClicked(loginButton, shouldShow)
    }

    /**
     * True dims the button to half opacity and blocks clicks, and false restores 1.0 alpha and
     * clickability.
     */
    private fun isClicked(view: AppCompatButton, bool: Boolean) {
        view.alpha = if (bool) 0.5f else 1f
        view.isClickable = !bool
    }
}
