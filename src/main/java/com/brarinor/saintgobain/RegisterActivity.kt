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
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.GenerateOtpResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class RegisterActivity : AppCompatActivity(), View.OnClickListener {
    var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        if (findViewById<View>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<View>(R.id.toolbarView) as Toolbar)
            val actionBar = supportActionBar
            // IS_FORGOT decides the up button and the title. Without a toolbar view neither is
            // set, and titleView is not looked up.
            if (intent.getBooleanExtra("IS_FORGOT", false)) {
                actionBar?.setDisplayHomeAsUpEnabled(true)
                actionBar?.setHomeButtonEnabled(true)
                actionBar?.setDisplayShowHomeEnabled(true)
                val titleView = findViewById<View>(R.id.titleView) as TextView
                titleView.text = getString(R.string.forgot_password)
            } else {
                actionBar?.setDisplayHomeAsUpEnabled(false)
                actionBar?.setHomeButtonEnabled(false)
                actionBar?.setDisplayShowHomeEnabled(false)
                val titleView = findViewById<View>(R.id.titleView) as TextView
                titleView.text = getString(R.string.register_user)
            }
        }
        val otpParentView = findViewById<View>(R.id.otpParentView) as LinearLayout
        // OTP boxes stay hidden until a send succeeds. Each success branch then locks the number
        // field and the send button before showing them.
        otpParentView.visibility = View.GONE
        val resendOTPView = findViewById<View>(R.id.resendOTPView) as AppCompatTextView
        resendOTPView.paintFlags = resendOTPView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val whatsUPView = findViewById<View>(R.id.whatsAppOTPView) as AppCompatTextView
        whatsUPView.paintFlags = whatsUPView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val loginBtn = findViewById<View>(R.id.loginButton) as AppCompatButton
        loginBtn.setOnClickListener(this)
        val resendOTPButton = findViewById<View>(R.id.resendOTPView) as AppCompatTextView
        resendOTPButton.setOnClickListener(this)
        val whatsUPButton = findViewById<View>(R.id.whatsAppOTPView) as AppCompatTextView
        whatsUPButton.setOnClickListener(this)

        val tcView = findViewById<View>(R.id.tcTextView) as AppCompatTextView
        tcView.paintFlags = tcView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tcView.setOnClickListener(this)
        val otp1View = findViewById<View>(R.id.otp1View) as EditText
        otp1View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the box itself rather than s; focus moves on only when the trimmed text is
                // exactly one character, so clearing a box (length 0) never moves focus.
                val otp = otp1View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp2View = findViewById<View>(R.id.otp2View) as EditText
                    otp2View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp2View = findViewById<View>(R.id.otp2View) as EditText
        otp2View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp2View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp3View = findViewById<View>(R.id.otp3View) as EditText
                    otp3View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp3View = findViewById<View>(R.id.otp3View) as EditText
        otp3View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp3View.text.toString()
                if (otp.trim { it <= ' ' }.length == 1) {
                    val otp4View = findViewById<View>(R.id.otp4View) as EditText
                    otp4View.requestFocus()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
        val otp4View = findViewById<View>(R.id.otp4View) as EditText
        otp4View.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val otp = otp4View.text.toString()
                // Fourth box holding one non-blank character submits at once; there is no separate
                // verify button. verifyOTP still checks that all four boxes are filled.
                if (otp.trim { it <= ' ' }.length == 1) {
                    verifyOTP()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun onDestroy() {
        // Disposing pending requests stops their callbacks from touching this activity's views
        // after it is destroyed.
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.loginButton -> register(0)
            R.id.resendOTPView -> register(1)
            R.id.whatsAppOTPView -> WhatsUpOtp(1);
            R.id.tcTextView -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra("URL", "http://terms.example/")
                startActivity(intent)
            }
        }
    }
    private fun WhatsUpOtp(type: Int) {
        val s3Token = DataStore.readLifeTimeString("TOKEN")
        // Unlike register, the token is checked before connectivity and the number, so without a
        // token even the offline alert is skipped.
        if (s3Token != null) {
            if (!MainController.isOnline()) {
                DialogUtils.showAlertDialog(this,
                    getString(R.string.error_internet))
                return
            }
            val mobileView = findViewById<View>(R.id.mobileView) as TextInputEditText
            // trim with it <= ' ' strips spaces and control characters at both ends, as Java's
            // String.trim does.
            val mobile = mobileView.text.toString().trim { it <= ' ' }
            val mobileInputLayout = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
            mobileInputLayout.error = null
            if (!ValidatorUtils.isValidMobile(mobile)) {
                val mobileInputLayouts = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
                mobileInputLayouts.error = getString(R.string.error_invalid_mobile)
                val mobileViews = findViewById<View>(R.id.mobileView) as TextInputEditText
                mobileViews.requestFocus()
                return
            }
            MainController.hideKeyboard(this)
            shouldShowProgress(true)
            // Only onClick calls this, always with type 1. "CO" is passed through as given.
            val observable = UserManager.whatsUpOTP(s3Token, type, "CO", "+91$mobile")
            observable?.subscribe(isWhatsUpOtpResponse())
        }
    }
    private fun isWhatsUpOtpResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                // Disposables are kept so onDestroy can dispose them. The !! holds because the
                // shown code never sets the field to null.
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(whatsUpOtpResponse: GenericResponse) {
                // Progress is reset first, since it re-enables the login button that the "OTP
                // sent" branch below disables again.
                shouldShowProgress(false)
                LogUtils.logResult(whatsUpOtpResponse.message)

                // Outcome here is chosen by exact message text, not by code; any other wording
                // falls through to the code and default branches, which both show the raw message.
                if (whatsUpOtpResponse.message == "USER_NOT_REGISTERED") {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        "Your number is not registered")
                }
                else if (whatsUpOtpResponse.message == "USER_NOT_ACTIVATED") {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                }
                else if (whatsUpOtpResponse.message == "OTP sent to mobile number") {
                    DialogUtils.showAlertDialog(this@RegisterActivity, whatsUpOtpResponse.message)
                    val mobile = findViewById<View>(R.id.mobileView) as TextInputEditText
                    mobile.isEnabled = false
                    val generateView = findViewById<View>(R.id.loginButton) as AppCompatButton
                    generateView.alpha = 0.5f
                    generateView.isClickable = false

                    val otpParentView = findViewById<View>(R.id.otpParentView) as LinearLayout
                    otpParentView.visibility = View.VISIBLE

                }
                else if (whatsUpOtpResponse.code == 2.toLong()) {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                } else {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        whatsUpOtpResponse.message)
                }
            }

            override fun onError(e: Throwable) {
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
        // Up arrow acts like the back key. It is only enabled when IS_FORGOT is true.
        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }
        if(id == R.id.action_call){
            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            intent.data = Uri.parse("tel:18005550100")
            startActivity(intent)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun register(type: Int) {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this,
                getString(R.string.error_internet))
            return
        }
        val mobileView = findViewById<View>(R.id.mobileView) as TextInputEditText
        val mobile = mobileView.text.toString().trim { it <= ' ' }
        val mobileInputLayout = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
        mobileInputLayout.error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            val mobileInputLayouts = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
            mobileInputLayouts.error = getString(R.string.error_invalid_mobile)
            val mobileViews = findViewById<View>(R.id.mobileView) as TextInputEditText
            mobileViews.requestFocus()
            return
        }
        val s3Token = DataStore.readLifeTimeString("TOKEN")

        // With no stored token nothing happens: no progress, no dialog, no request.
        if (s3Token != null) {
            MainController.hideKeyboard(this)
            shouldShowProgress(true)
            // Number is sent with "+91" prepended to the trimmed input. type is 0 from the login
            // button and 1 from the resend link.
            val observable = UserManager.generateOTP(s3Token, "+91$mobile", type)
            observable?.subscribe(registerResponse())
        }
    }

    private fun registerResponse(): SingleObserver<GenerateOtpResponse> {
        return object : SingleObserver<GenerateOtpResponse> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            /**
             * Progress is hidden before the branch below, because shouldShowProgress(false)
             * re-enables the login button; the code 1 branch must then disable it again, so these
             * two steps cannot swap order.
             */
            override fun onSuccess(generateOtpResponse: GenerateOtpResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(generateOtpResponse.message)
                if (generateOtpResponse.code == 1.toLong()) {
                    DialogUtils.showAlertDialog(this@RegisterActivity, generateOtpResponse.message)
                    val mobile = findViewById<View>(R.id.mobileView) as TextInputEditText
                    mobile.isEnabled = false
                    val generateView = findViewById<View>(R.id.loginButton) as AppCompatButton
                    generateView.alpha = 0.5f
                    generateView.isClickable = false
                    val otpParentView = findViewById<View>(R.id.otpParentView) as LinearLayout
                    otpParentView.visibility = View.VISIBLE

                } else if (generateOtpResponse.code == 2.toLong()) {
                    // Code 2: no message is shown
                } else {
                    DialogUtils.showAlertDialog(this@RegisterActivity,
                        generateOtpResponse.message)
                }
            }



            /**
             * Failure only hides progress and logs; the user sees no dialog, unlike the WhatsApp
             * path.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    private fun verifyOTP() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this,
                getString(R.string.error_internet))
            return
        }
        val mobileView = findViewById<View>(R.id.mobileView) as TextInputEditText
        val mobile = mobileView.text.toString().trim { it <= ' ' }
        val mobileInputLayout = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
        mobileInputLayout.error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            val mobileInputLayouts = findViewById<View>(R.id.mobileTextInputLayout) as TextInputLayout
            mobileInputLayouts.error = getString(R.string.error_invalid_mobile)
            val mobileViews = findViewById<View>(R.id.mobileView) as TextInputEditText
            mobileViews.requestFocus()
            return
        }
        var otp1 = (findViewById<View>(R.id.otp1View) as EditText).text.toString().trim { it <= ' ' }
        var otp2 = (findViewById<View>(R.id.otp2View) as EditText).text.toString().trim { it <= ' ' }
        var otp3 = (findViewById<View>(R.id.otp3View) as EditText).text.toString().trim { it <= ' ' }
        var otp4 = (findViewById<View>(R.id.otp4View) as EditText).text.toString().trim { it <= ' ' }
        (findViewById<View>(R.id.mobileView) as TextInputEditText).error = null
        // Any empty box clears all four and refocuses the first. Those setText("") calls fire the
        // watchers with empty text, so no focus jump or submit follows.
        if ( (otp1.isNullOrEmpty()) || (otp2.isNullOrEmpty()) || (otp3.isNullOrEmpty()) || (otp4.isNullOrEmpty())) {
            (findViewById<View>(R.id.otp1View) as EditText).setText("")
            (findViewById<View>(R.id.otp2View) as EditText).setText("")
            (findViewById<View>(R.id.otp3View) as EditText).setText("")
            (findViewById<View>(R.id.otp4View) as EditText).setText("")
            (findViewById<View>(R.id.otp1View) as EditText).error = getString(R.string.error_invalid_otp)
            (findViewById<View>(R.id.otp1View) as EditText).requestFocus()
        } else {
            val s3Token = DataStore.readLifeTimeString("TOKEN")
            if (s3Token != null) {
                MainController.hideKeyboard(this)
                shouldShowProgress(true)
                val observable = UserManager.verifyOTP(s3Token,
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
                // Code 1 moves on to PasswordActivity. The number is passed without the "+91"
                // prefix. finish() keeps back navigation from returning here.
                if (genericResponse.code == 1.toLong()) {
                    val intent = Intent(this@RegisterActivity, PasswordActivity::class.java)
                    var mobileView = findViewById<View>(R.id.mobileView) as TextInputEditText
                    intent.putExtra("MOBILE", mobileView.text.toString().trim { it <= ' ' })
                    startActivity(intent)
                    finish()
                } else if (genericResponse.code == 2.toLong()) {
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

    fun shouldShowProgress(show: Boolean) {
        val progressView = findViewById<View>(R.id.progressView) as ProgressBar
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        val generateView = findViewById<View>(R.id.loginButton) as AppCompatButton
        isClicked(generateView, show)
    }

    private fun isClicked(btn: AppCompatButton, isShow: Boolean) {
        // While a request runs the button is dimmed and not clickable, which blocks repeat sends;
        // passing false restores it fully.
        btn.alpha = if (isShow) 0.5f else 1.0f
        btn.isClickable = !isShow
    }
}
