/*
 * Signs a user in with a mobile number and password, gating the request on connectivity, field
 * validation and a one-time terms acceptance. onCreate reads the stored terms flag and the
 * device-verification flag to hide the terms radio and the register button, and routes every
 * tappable view to onClick. userLogin validates input, builds a JSON body and subscribes
 * userLoginResponse to the request, while shouldShowProgress locks the login button until a result
 * arrives. On success the profile is stored, preferences are written by role and the next screen
 * opens; the subscription lives in compositeDisposable so onDestroy can drop it.
 */
package com.brarinor.saintgobain

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.saint.gobain.R
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.LoginResponse
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the login subscription so onDestroy can dispose it; it is added in onSubscribe.
     */
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * True once terms were accepted on an earlier successful login, which both success branches
     * persist under "terms_conditions".
     */
    var termsConditions = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        termsConditions =
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean("terms_conditions", false)
        // With terms already accepted the radio is hidden, and userLogin skips the terms check
        // because termsConditions is true.
        if (termsConditions) radioButton.visibility = View.GONE
        loginButton.setOnClickListener(this)
        registerButton.setOnClickListener(this)
        radioButton.setOnClickListener(this)
        // A caller passing "MOBILE" prefills the number, so focus jumps straight to the password
        // field.
        intent.getStringExtra("MOBILE")?.let {
            mobileView.setText(it)
            passwordView.requestFocus()
        }
        if (DataStore.readLifeTimeBoolean("IS_DEVICE_VERIFIED")) {
            registerButton.visibility = View.GONE
        }
        tcTextView.paintFlags = tcTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        tcTextView.setOnClickListener(this)
        forgotButton.paintFlags = forgotButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        forgotButton.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.loginButton -> userLogin()
            R.id.registerButton -> {
                startActivity(Intent(this, RegisterActivity::class.java))
                // Finishing here means back from registration does not return to this screen,
                // unlike the forgot-password path below.
                finish()
            }
            R.id.tcTextView -> {
                val intent = Intent(this, HelpActivity::class.java)
                intent.putExtra(
                    "URL",
                    "http://company-website.example/"
                )
                startActivity(intent)
            }
            R.id.forgotButton -> {
                val intent = Intent(this, RegisterActivity::class.java)
                // Reuses the registration screen in forgot-password mode and keeps this activity
                // on the back stack.
                intent.putExtra("IS_FORGOT", true)
                startActivity(intent)
            }
            R.id.radioButton -> {
                // isSelected is the toggle state read by userLogin, and isChecked is set alongside
                // it so the visible check mark matches; tapping again clears both.
                if (radioButton.isSelected) {
                    radioButton.isSelected = false
                    radioButton.isChecked = false
                } else {
                    radioButton.isSelected = true
                    radioButton.isChecked = true
                }
            }
        }
    }

    private fun userLogin() {
        // Connectivity is checked first, so no field errors appear while offline.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(
                this,
                getString(R.string.error_internet)
            )
            return
        }
        val mobile = mobileView.text.toString().trim()
        val password = passwordView.text.toString().trim()
        // Old errors are cleared so that only the first failing check below shows a message; for
        // example, a valid mobile with a bad password marks only the password field.
        mobileTextInputLayout.error = null
        passwordTextInputLayout.error = null
        radioButtonLayout.error = null
        if (!ValidatorUtils.isValidMobile(mobile)) {
            mobileTextInputLayout.error = getString(R.string.error_invalid_mobile)
            mobileView.requestFocus()
            return
        } else if (!ValidatorUtils.isValidPassword(password)) {
            passwordTextInputLayout.error = getString(R.string.error_invalid_password)
            passwordView.requestFocus()
            return
        } else if (!termsConditions && !radioButton.isSelected) {
            radioButtonLayout.error = getString(R.string.error_invalid_terms)
            radioButton.requestFocus()
            return
        }
        val token = DataStore.readLifeTimeString("TOKEN")
        // The request is only sent when a stored token exists.
        if (token != null) {
            MainController.hideKeyboard(this)
            // Shown before subscribing so the button is locked for the whole request, preventing a
            // second tap from sending a duplicate login.
            shouldShowProgress(true)
            val body = JSONObject()
            // The number is prefixed with "+91" here, so the user enters it without that prefix.
            body.put("phone_number", "+91$mobile")
            body.put("password", password)
            UserManager.userLogin(token, body)?.subscribe(userLoginResponse())
        }
    }

    private fun userLoginResponse(): SingleObserver<LoginResponse> {
        return object : SingleObserver<LoginResponse> {
            override fun onSuccess(response: LoginResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                when (response.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        // The login flag and profile are saved before navigation, so the next
                        // screen can read them.
                        DataStore.saveBoolean("IS_LOGGED_IN", true)
                        DataStore.saveObject("USER_PROFILE", response.result)
                        // The role decides the destination: "SO" opens AppFlowControllerActivity
                        // with the report layout visible, and any other role, including a null
                        // result, opens MainActivity with it hidden.
                        if (response.result?.role.equals("SO")) {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                            prefs.edit().putBoolean("report_layout_visible", true).apply()
                            prefs.edit().putBoolean("terms_conditions", true).apply()
                            val intent = Intent(
                                this@LoginActivity,
                                AppFlowControllerActivity::class.java
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                        }
                        else {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)
                            prefs.edit().putBoolean("report_layout_visible", false).apply()
                            prefs.edit().putBoolean("terms_conditions", true).apply()
                            val intent = Intent(
                                this@LoginActivity,
                                MainActivity::class.java
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            finish()
                        }
                    }
                    // Auth failures show no dialog; the progress view was already hidden above.
                    ApiConstants.CODE_AUTH_FAIL -> {
                    }
                    else -> {
                        DialogUtils.showAlertDialog(
                            this@LoginActivity,
                            response.message
                        )
                    }
                }
            }

            override fun onSubscribe(disposable: Disposable) {
                compositeDisposable!!.add(disposable)
            }

            /**
             * Errors only restore the button and log the exception, so the user can tap login
             * again.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    fun shouldShowProgress(isShow: Boolean) {
        progressView.visibility = if (isShow) View.VISIBLE else View.GONE
        loginButton.isClicked(isShow)
    }

    /**
     * Dims the button to half opacity and blocks clicks while busy, and restores both when
     * isClicked is false.
     */
    private fun AppCompatButton.isClicked(isClicked: Boolean) {
        alpha = if (isClicked) 0.5f else 1f
        isClickable = !isClicked
    }

    override fun onDestroy() {
        // Clearing disposes the pending login, so its callbacks cannot touch views after the
        // activity is gone.
        compositeDisposable?.clear()
        super.onDestroy()
    }
}
