/*
 * Runs a mobile-number one-time-code flow used for both registration and forgotten password. The
 * user enters a number, asks for a code through UserManager.generateOTP or UserManager.whatsUpOTP,
 * and then types four digits that are sent to UserManager.verifyOTP. Each request reads the stored
 * "TOKEN" from DataStore, validates the number, shows progress and subscribes an observer. Each
 * observer's onSubscribe adds its Disposable to compositeDisposable, which onDestroy clears. A
 * successful code request locks the number field and login button and reveals the hidden OTP row,
 * and a successful verification hands the number to PasswordActivity and finishes this screen.
 */
package com.brarinor.saintgobain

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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.GenerateOtpResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Acts as the single click listener for the login button, both resend links and the terms link,
 * and onClick dispatches on the view id.
 */
class RegisterActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Collects the Disposable of every request subscribed through the three observers. It is
     * nullable, but every onSubscribe dereferences it with !!, so it must stay non-null while
     * requests can start.
     */
    var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The toolbar is optional in the layout. When it is absent no action bar is set up and
        // titleView is not touched.
        if (findViewById<View>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar = supportActionBar
            // A true "IS_FORGOT" extra enables the up arrow, which onOptionsItemSelected turns
            // into onBackPressed, and shows the forgot-password title. An absent or false extra
            // hides the arrow and shows the registration title.
            if (intent.getBooleanExtra("IS_FORGOT", false)) {
                actionBar?.setDisplayHomeAsUpEnabled(true)
                actionBar?.setHomeButtonEnabled(true)
                actionBar?.setDisplayShowHomeEnabled(true)
                val titleView = findViewById<TextView>(R.id.titleView)
                titleView.text = getString(R.string.forgot_password)
            } else {
                actionBar?.setDisplayHomeAsUpEnabled(false)
                actionBar?.setHomeButtonEnabled(false)
                actionBar?.setDisplayShowHomeEnabled(false)
                val titleView = findViewById<TextView>(R.id.titleView)
                titleView.text = getString(R.string.register_user)
            }
        }
        val otpParentView = findViewById<LinearLayout>(R.id.otpParentView)
        // The OTP row starts hidden. It is shown only when registerResponse or whatsUpOtpResponse
        // reports a successful code request.
        otpParentView.visibility = View.GONE
        val resendOTPView = findViewById<AppCompatTextView>(R.id.resendOTPView)
        // OR-ing in the flag keeps the existing paint flags and adds an underline, so these text
        // views read as links.
        resendOTPView.paintFlags = resendOTPView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val whatsUPView = findViewById<AppCompatTextView>(R.id.whatsAppOTPView)
        whatsUPView.paintFlags = whatsUPView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val loginBtn = findViewById<AppCompatButton>(R.id.loginButton)
        loginBtn.setOnClickListener(this)
        val resendOTPButton = findViewById<AppCompatTextView>(R.id.resendOTPView)
        resendOTPButton.setOnClickListener(this)
        val whatsUPButton = findViewById<AppCompatTextView>(R.id.whatsAppOTPView)
        whatsUPButton.setOnClickListener(this)

        val tcView = findViewById<AppCompatTextView>(R.id.tcTextView)
        tcView.paintFlags = tcView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tcView.setOnClickListener(this)
        val otp1View = findViewById<EditText>(R.id.otp1View)
        // Each of the first three boxes moves focus to the next one when its trimmed text is
        // exactly one character, which gives digit-by-digit entry. Clearing a box (length 0) or
        // pasting two characters (length 2) leaves focus where it is.
        otp1View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp1View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp2View = findViewById<EditText>(R.id.otp2View)
                    otp2View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp2View = findViewById<EditText>(R.id.otp2View)
        otp2View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp2View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp3View = findViewById<EditText>(R.id.otp3View)
                    otp3View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp3View = findViewById<EditText>(R.id.otp3View)
        otp3View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp3View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp4View = findViewById<EditText>(R.id.otp4View)
                    otp4View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp4View = findViewById<EditText>(R.id.otp4View)
        // The last box starts verification instead of moving focus. Typing the fourth digit while,
        // for example, box 2 is still empty makes verifyOTP clear all four boxes.
        otp4View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp4View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    verifyOTP()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    /**
     * Clearing before super disposes in-flight subscriptions, so their onSuccess and onError do
     * not reach views of a destroyed activity. clear, unlike dispose, leaves the container
     * reusable.
     */
    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        // view is nullable, and a null view or an unmatched id falls through the when without
        // doing anything.
        when (view?.id) {
            R.id.loginButton -> register(0)
            R.id.resendOTPView -> register(1)
            R.id.whatsAppOTPView -> whatsUpOtp(1)
            R.id.tcTextView -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra("URL", "http://terms.example/")
                startActivity(intent)
            }
        }
    }
    private fun whatsUpOtp(resend: Int) {
        // Unlike register, this checks the token before anything else. With no stored "TOKEN" a
        // tap does nothing at all: no connectivity check, no validation message and no progress.
        val token = DataStore.readLifeTimeString("TOKEN")
        if (token != null) {
            if (!MainController.isOnline()) {
                DialogUtils.showAlertDialog(this,
                    getString(R.string.error_internet))
                return
            }
            val mobileView = findViewById<TextInputEditText>(R.id.mobileView)
            // The trim predicate drops every leading and trailing character up to and including
            // the space, so " 12345 " reaches the validator as "12345".
            val mobile = mobileView.text.toString().trim { it <= ' ' }
            val mobileInputLayout = findViewById<TextInputLayout>(R.id.mobileTextInputLayout)
            // The error is cleared first, so a corrected number loses the old invalid-number
            // message before it is checked again.
            mobileInputLayout.error = null
            if (!ValidatorUtils.isValidMobile(mobile)) {
                mobileInputLayout.error = getString(R.string.error_invalid_mobile)
                mobileView.requestFocus()
                return
            }
            MainController.hideKeyboard(this)
            // This shows the spinner and dims and disables the login button until the observer
            // calls shouldShowProgress(false).
            shouldShowProgress(true)
            // Only onClick calls this, always with resend 1. "CO" is passed through as given.
            val observable = UserManager.whatsUpOTP(token, resend, "CO", "+91$mobile")
            observable?.subscribe(whatsUpOtpResponse())
        }
    }
    /**
     * Branches on the message text before the code, so a response whose message matches one of the
     * three strings takes that branch whatever its code.
     */
    private fun whatsUpOtpResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(whatsUpOtpResponse: GenericResponse) {
                // Progress goes off first because it re-enables the login button. The success
                // branch below then disables the button again, and reversing the two steps would
                // leave it clickable.
                shouldShowProgress(false)
                LogUtils.logResult(whatsUpOtpResponse.message)

                if (whatsUpOtpResponse.message == "USER_NOT_REGISTERED") {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        "Your number is not registered")
                }
                else if (whatsUpOtpResponse.message == "USER_NOT_ACTIVATED") {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                }
                else if (whatsUpOtpResponse.message == "OTP sent to mobile number") {
                    // "OTP sent to mobile number" is the only message treated as success. It locks
                    // the number field, dims and disables the login button and shows the OTP row,
                    // the same change registerResponse makes on CODE_SUCCESS.
                    DialogUtils.showAlertDialog(this@RegisterActivity, whatsUpOtpResponse.message)
                    val mobile = findViewById<TextInputEditText>(R.id.mobileView)
                    mobile.isEnabled = false
                    val generateView = findViewById<AppCompatButton>(R.id.loginButton)
                    generateView.alpha = 0.5f
                    generateView.isClickable = false

                    val otpParentView = findViewById<LinearLayout>(R.id.otpParentView)
                    otpParentView.visibility = View.VISIBLE

                }
                else if (whatsUpOtpResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                    // The auth-fail branch and the final else branch both just show the server
                    // message.
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                } else {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                }
            }

            override fun onError(e: Throwable) {
                // Any transport or parsing error here shows the generic server-error text. The
                // other two observers' onError only hides progress and logs.
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this@RegisterActivity,
                    getString(R.string.internal_server_error))
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // android.R.id.home is the up arrow, which onCreate shows only when "IS_FORGOT" was set.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        if(id == R.id.action_call){
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user.
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks run in this order: connectivity, number format, then token. After a valid number, a
     * missing stored token ends the call with no message and no progress.
     */
    private fun register(resend: Int) {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this,
                getString(R.string.error_internet))
            return
        }
        val mobileView = findViewById<TextInputEditText>(R.id.mobileView)
        val mobile = mobileView.text.toString().trim { it <= ' ' }
        val mobileInputLayout = findViewById<TextInputLayout>(R.id.mobileTextInputLayout)
        mobileInputLayout.error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            mobileInputLayout.error = getString(R.string.error_invalid_mobile)
            mobileView.requestFocus()
            return
        }
        val token = DataStore.readLifeTimeString("TOKEN")

        if (token != null) {
            MainController.hideKeyboard(this)
            shouldShowProgress(true)
            // Number is sent with "+91" prepended to the trimmed input. resend is 0 from the
            // login button and 1 from the resend link.
            val observable = UserManager.generateOTP(token, "+91$mobile", resend)
            observable?.subscribe(registerResponse())
        }
    }

    private fun registerResponse(): SingleObserver<GenerateOtpResponse> {
        return object : SingleObserver<GenerateOtpResponse> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(generateOtpResponse: GenerateOtpResponse) {
                // As in whatsUpOtpResponse, progress goes off before the success branch disables
                // the login button again.
                shouldShowProgress(false)
                LogUtils.logResult(generateOtpResponse.message)
                if (generateOtpResponse.code == ApiConstants.CODE_SUCCESS) {
                    DialogUtils.showAlertDialog(this@RegisterActivity, generateOtpResponse.message)
                    val mobile = findViewById<TextInputEditText>(R.id.mobileView)
                    mobile.isEnabled = false
                    val generateView = findViewById<AppCompatButton>(R.id.loginButton)
                    generateView.alpha = 0.5f
                    generateView.isClickable = false
                    val otpParentView = findViewById<LinearLayout>(R.id.otpParentView)
                    otpParentView.visibility = View.VISIBLE

                } else if (generateOtpResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                    // Code 2: no message is shown
                } else {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        generateOtpResponse.message)
                }
            }



            /**
             * A failed request only stops progress and logs, so no dialog is shown and the OTP row
             * stays as it was.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    /**
     * Runs from the fourth box's watcher. It checks connectivity and the number again, then
     * requires all four boxes to be non-empty. The code sent is their trimmed text joined in
     * order, so "1", "2", "3", "4" becomes "1234".
     */
    private fun verifyOTP() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this,
                getString(R.string.error_internet))
            return
        }
        val mobileView = findViewById<TextInputEditText>(R.id.mobileView)
        val mobile = mobileView.text.toString().trim { it <= ' ' }
        val mobileInputLayout = findViewById<TextInputLayout>(R.id.mobileTextInputLayout)
        mobileInputLayout.error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            mobileInputLayout.error = getString(R.string.error_invalid_mobile)
            mobileView.requestFocus()
            return
        }
        var otp1 = findViewById<EditText>(R.id.otp1View).text.toString().trim { it <= ' ' }
        var otp2 = findViewById<EditText>(R.id.otp2View).text.toString().trim { it <= ' ' }
        var otp3 = findViewById<EditText>(R.id.otp3View).text.toString().trim { it <= ' ' }
        var otp4 = findViewById<EditText>(R.id.otp4View).text.toString().trim { it <= ' ' }
        // This clears the error on the field itself, which is separate from the TextInputLayout
        // error cleared above.
        findViewById<TextInputEditText>(R.id.mobileView).error = null
        // If any box is empty, all four are cleared and the error is placed on the first. The
        // setText("") calls fire the watchers with empty text, which fails their length-1 test, so
        // they neither move focus nor re-enter verifyOTP.
        if ( (otp1.isNullOrEmpty()) || (otp2.isNullOrEmpty()) || (otp3.isNullOrEmpty()) || (otp4.isNullOrEmpty())) {
            findViewById<EditText>(R.id.otp1View).setText("")
            findViewById<EditText>(R.id.otp2View).setText("")
            findViewById<EditText>(R.id.otp3View).setText("")
            findViewById<EditText>(R.id.otp4View).setText("")
            findViewById<EditText>(R.id.otp1View).error = getString(R.string.error_invalid_otp)
            findViewById<EditText>(R.id.otp1View).requestFocus()
        } else {
            val token = DataStore.readLifeTimeString("TOKEN")
            if (token != null) {
                MainController.hideKeyboard(this)
                shouldShowProgress(true)
                val observable = UserManager.verifyOTP(token,
                    "+91$mobile", otp1 + otp2 + otp3 + otp4)
                observable?.subscribe(verifyOTPResponse())
            }
        }
    }

    private fun verifyOTPResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(genericResponse: GenericResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(genericResponse.message)
                if (genericResponse.code == ApiConstants.CODE_SUCCESS) {
                    // The trimmed number goes to PasswordActivity under "MOBILE" without the "+91"
                    // prefix that the API calls use. finish then drops this screen, so back does
                    // not return to OTP entry.
                    val intent = Intent(this@RegisterActivity, PasswordActivity::class.java)
                    val mobileView = findViewById<TextInputEditText>(R.id.mobileView)
                    intent.putExtra("MOBILE", mobileView.text.toString().trim { it <= ' ' })
                    startActivity(intent)
                    finish()
                } else if (genericResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                    // Code 2: no message is shown
                } else {
                    DialogUtils.showAlertDialog(this@RegisterActivity, genericResponse.message)
                }
            }


            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)

            }
        }
    }

    /**
     * Every request calls this with true when it starts and with false in every onSuccess and
     * onError. Besides the spinner it toggles loginButton through isClicked, so a false call
     * leaves the button clickable at full opacity whatever its earlier state.
     */
    fun shouldShowProgress(show: Boolean) {
        val progressView = findViewById<ProgressBar>(R.id.progressView)
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        val generateView = findViewById<AppCompatButton>(R.id.loginButton)
        isClicked(generateView, show)
    }

    /**
     * While busy the button is drawn at half opacity and ignores clicks. Otherwise it is fully
     * opaque and clickable.
     */
    private fun isClicked(btn: AppCompatButton, isShow: Boolean) {
        btn.alpha = if (isShow) 0.5f else 1.0f
        btn.isClickable = !isShow
    }
}
