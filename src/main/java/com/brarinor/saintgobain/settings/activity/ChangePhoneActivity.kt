/*
 * Runs a two-step phone number change. The user enters a new number and password, the server is
 * asked to send a one-time code, and four single-digit fields then collect that code and send it
 * back for verification. changeMobileNumber and verifyChangeMobileOtp each validate input, build a
 * JSON body and subscribe an observer from their matching response factory; each observer adds its
 * Disposable to compositeDisposable, which onDestroy clears. The OTP row stays hidden until the
 * first request succeeds, and shouldShowProgress reads that row's visibility to keep loginButton
 * off once it shows. A successful verification opens LoginActivity with the new number.
 */
package com.brarinor.saintgobain.settings.activity

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.LoginActivity
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.json.JSONObject

class ChangePhoneActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Collects the subscriptions of both network calls through the observers' onSubscribe, so they
     * can all be disposed together when the screen is destroyed.
     */
    var compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        // The toolbar lookup is guarded, so the action bar and title setup run only when the
        // layout has a toolbarView; titleView is looked up only inside that branch.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar: ActionBar? = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.change_phone_number)
        }
        val otpParentView = findViewById<LinearLayout>(R.id.otpParentView)
        // The OTP row starts hidden and is shown only after the server accepts the first change
        // request.
        otpParentView.visibility = View.GONE
        val resendOTPView = findViewById<AppCompatTextView>(R.id.resendOTPView)
        // OR-ing the flag adds the underline while keeping the paint flags the view already has.
        resendOTPView.paintFlags = resendOTPView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.resendOTPView).setOnClickListener(this)
        // Each OTP digit moves focus to the next field; the last one triggers verification
        findViewById<EditText>(R.id.otp1View).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp1 = findViewById<EditText>(R.id.otp1View).text.toString()
                if (otp1.trim().length == 1) {
                    findViewById<EditText>(R.id.otp2View).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        findViewById<EditText>(R.id.otp2View).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp2 = findViewById<EditText>(R.id.otp2View).text.toString()
                if (otp2.trim().length == 1) {
                    findViewById<EditText>(R.id.otp3View).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        findViewById<EditText>(R.id.otp3View).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp3 = findViewById<EditText>(R.id.otp3View).text.toString()
                if (otp3.trim().length == 1) {
                    findViewById<EditText>(R.id.otp4View).requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Unlike the other three watchers, the last field triggers verifyChangeMobileOtp as soon
        // as it holds one character. That call checks all four fields, so an empty earlier field
        // clears the row and asks for the code again instead of sending it.
        findViewById<EditText>(R.id.otp4View).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp4 = findViewById<EditText>(R.id.otp4View).text.toString()
                if (otp4.trim().length == 1) {
                    verifyChangeMobileOtp()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    override fun onDestroy() {
        // Clearing disposes every pending request before the activity goes away, so no response
        // callback touches this activity's views after onDestroy.
        compositeDisposable.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // Inflates the shared main menu; onOptionsItemSelected handles its action_call item.
        inflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_call -> {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18001234567")
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.loginButton -> {
                // The same request method serves both buttons; the string "0" or "1" is sent
                // unchanged as the body's resend field.
                changeMobileNumber("0")
            }
            R.id.resendOTPView -> {
                changeMobileNumber("1")
            }
        }
    }

    private fun changeMobileNumber(isResend: String) {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        // If no user is stored, the method returns without any message or progress change.
        val user = UserHelper.getUser() ?: return
        val oldMobileNumber = user.phoneNumber
        val mobile = findViewById<TextInputEditText>(R.id.mobileView).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.passwordView).text.toString().trim()
        // Errors from the previous attempt are cleared first, so only the field that fails now
        // shows a message.
        findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = null
        findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = getString(R.string.error_invalid_mobile)
            findViewById<TextInputEditText>(R.id.mobileView).requestFocus()
            return
        }
        if (!ValidatorUtils.isValidPassword(password)) {
            findViewById<TextInputLayout>(R.id.passwordTextInputLayout).error = getString(R.string.error_invalid_password)
            findViewById<TextInputEditText>(R.id.passwordView).requestFocus()
            return
        }
        MainController.hideKeyboard(this@ChangePhoneActivity)
        shouldShowProgress(true)
        val jsonObject = JSONObject()
        jsonObject.put("current_phone_number", oldMobileNumber)
        jsonObject.put("password", password)
        // The prefix is added here, so mobileView holds the number without it. For example, an
        // input of 9876543210 is sent as +919876543210.
        jsonObject.put("new_phone_number", "+91" + mobile)
        jsonObject.put("resend", isResend)
        // onSubscribe on the returned observer registers the request with compositeDisposable
        // before any result arrives.
        UserManager.changeMobileNumber(user.apiKey!!, jsonObject)?.subscribe(changeMobileNumberResponse())
    }

    private fun changeMobileNumberResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSuccess(response: GenericResponse) {
                // When this runs after the first request, the OTP row is still hidden, so
                // shouldShowProgress(false) turns loginButton back on. The lines below therefore
                // dim and lock it again by hand.
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                if (response.code == ApiConstants.CODE_SUCCESS) {
                    // Locking the number and password keeps the number that will be verified the
                    // same as the one the code was sent for. Resending stays possible through
                    // resendOTPView.
                    findViewById<TextInputEditText>(R.id.mobileView).isEnabled = false
                    findViewById<TextInputEditText>(R.id.passwordView).isEnabled = false
                    findViewById<AppCompatButton>(R.id.loginButton).alpha = 0.5f
                    findViewById<AppCompatButton>(R.id.loginButton).isClickable = false
                    findViewById<LinearLayout>(R.id.otpParentView).visibility = View.VISIBLE
                } else if (response.code == ApiConstants.CODE_AUTH_FAIL) {
                    // Code 2 shows no alert
                } else {
                    DialogUtils.showAlertDialog(this@ChangePhoneActivity, response.message)
                }
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onError(e: Throwable) {
                // On a failed call the spinner is hidden and the exception is logged, but no
                // message is shown to the user.
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    private fun verifyChangeMobileOtp() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val user = UserHelper.getUser() ?: return
        val mobile = findViewById<TextInputEditText>(R.id.mobileView).text.toString().trim()
        // The number is checked again because verification sends it to the server a second time as
        // new_phone_number.
        findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            findViewById<TextInputLayout>(R.id.mobileTextInputLayout).error = getString(R.string.error_invalid_mobile)
            findViewById<TextInputEditText>(R.id.mobileView).requestFocus()
            return
        }
        val otp1 = findViewById<EditText>(R.id.otp1View).text.toString().trim()
        val otp2 = findViewById<EditText>(R.id.otp2View).text.toString().trim()
        val otp3 = findViewById<EditText>(R.id.otp3View).text.toString().trim()
        val otp4 = findViewById<EditText>(R.id.otp4View).text.toString().trim()
        findViewById<TextInputEditText>(R.id.mobileView).error = null
        if (otp1.isEmpty() || otp2.isEmpty() || otp3.isEmpty() || otp4.isEmpty()) {
            // Clearing the fields fires their watchers, but the text length is then 0, so neither
            // a focus jump nor another verification follows.
            findViewById<EditText>(R.id.otp1View).setText("")
            findViewById<EditText>(R.id.otp2View).setText("")
            findViewById<EditText>(R.id.otp3View).setText("")
            findViewById<EditText>(R.id.otp4View).setText("")
            findViewById<EditText>(R.id.otp1View).error = getString(R.string.error_invalid_otp)
            findViewById<EditText>(R.id.otp1View).requestFocus()
            return
        }
        MainController.hideKeyboard(this@ChangePhoneActivity)
        shouldShowProgress(true)
        val jsonObject = JSONObject()
        jsonObject.put("current_phone_number", user.phoneNumber)
        jsonObject.put("new_phone_number", "+91" + mobile)
        // The four digits are joined in field order; for example 4, 0, 7 and 2 give the code
        // "4072".
        jsonObject.put("otp", otp1 + otp2 + otp3 + otp4)
        UserManager.verifyChangeMobileOtp(user.apiKey!!, jsonObject)?.subscribe(verifyChangeMobileOtpResponse())
    }

    private fun verifyChangeMobileOtpResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSuccess(response: GenericResponse) {
                // By now the OTP row is visible, so shouldShowProgress(false) hides the spinner
                // but leaves loginButton disabled.
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                if (response.code == ApiConstants.CODE_SUCCESS) {
                    val intent = Intent(this@ChangePhoneActivity, LoginActivity::class.java)
                    // The number passed on is the unprefixed text from mobileView, not the "+91"
                    // form sent to the server.
                    val phoneNumber = findViewById<TextInputEditText>(R.id.mobileView).text.toString().trim()
                    intent.putExtra("MOBILE", phoneNumber)
                    // CLEAR_TOP removes any activities above an existing LoginActivity in the
                    // task, and finish() removes this screen, so Back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    finish()
                } else if (response.code == ApiConstants.CODE_AUTH_FAIL) {
                    // Code 2 shows no alert
                } else {
                    DialogUtils.showAlertDialog(this@ChangePhoneActivity, response.message)
                }
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable.add(d)
            }

            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    /**
     * Besides the spinner, this also enables or disables loginButton, so requests cannot be sent
     * twice while one is in flight. While the OTP row shows, the number and password are locked
     * and loginButton stays off.
     */
    fun shouldShowProgress(shouldShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (shouldShow) View.VISIBLE else View.GONE
        isClicked(findViewById(R.id.loginButton), shouldShow || findViewById<LinearLayout>(R.id.otpParentView).visibility == View.VISIBLE)
    }

    /**
     * A true argument dims the button to half opacity and makes it unclickable; false restores
     * full opacity and clickability. Only the alpha and clickable state change, so the button
     * stays enabled and keeps its listener.
     */
    private fun isClicked(appButton: AppCompatButton, isClicked: Boolean) {
        if (isClicked) {
            appButton.alpha = 0.5f
            appButton.isClickable = false
        } else {
            appButton.alpha = 1.0f
            appButton.isClickable = true
        }
    }
}
