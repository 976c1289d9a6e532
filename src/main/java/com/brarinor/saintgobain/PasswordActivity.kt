/*
 * setPassword checks connectivity, then the fields in a fixed order, reads the lifetime TOKEN and
 * sends the number with a +91 prefix and the password through UserManager.updateUserPassword. The
 * returned Single reports to setPasswordResponse, whose subscription joins compositeDisposable and
 * is disposed in onDestroy. Only the success code moves on; other codes except auth failure show
 * the server's message, and errors are only logged.
 */
package com.brarinor.saintgobain

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Sets the password of the number whose OTP RegisterActivity verified (extra MOBILE, 10 digits),
 * marks the device verified and opens the login screen with that number.
 */
class PasswordActivity : AppCompatActivity(), View.OnClickListener {

    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        findViewById<TextView>(R.id.titleView).text = getString(R.string.set_password)
        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)
    }

    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.loginButton) setPassword()
    }

    private fun setPassword() {
        // The network check comes before validation, so offline the user sees only the internet
        // alert.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val passwordLayout = findViewById<TextInputLayout>(R.id.passwordTextInputLayout)
        val confirmLayout = findViewById<TextInputLayout>(R.id.confirmPasswordTextInputLayout)
        val password = findViewById<TextInputEditText>(R.id.passwordView).text.toString().trim()
        val confirmPassword = findViewById<TextInputEditText>(R.id.confirmPasswordView).text.toString().trim()
        // Clearing both errors first leaves only the first failing rule's message on screen.
        passwordLayout.error = null
        confirmLayout.error = null
        // The same rules as a new password in ChangePasswordActivity.
        if (!ValidatorUtils.isValidPassword(password)) {
            passwordLayout.error = getString(R.string.error_invalid_password)
            return
        } else if (!Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#?!@$%^&*-]).{8,}$").matcher(password).matches()) {
            passwordLayout.error = getString(R.string.error_password)
            return
        } else if (!ValidatorUtils.isValidPassword(confirmPassword)) {
            confirmLayout.error = getString(R.string.error_invalid_password)
            return
        } else if (password != confirmPassword) {
            confirmLayout.error = getString(R.string.error_invalid_password_match)
            return
        }
        // Without a stored TOKEN the method stops here silently, before the keyboard is hidden or
        // progress shown.
        val token = DataStore.readLifeTimeString("TOKEN") ?: return
        MainController.hideKeyboard(this)
        shouldShowProgress(true)
        val body = JSONObject()
        // MOBILE carries ten digits, so 9811111101 is sent as +919811111101.
        body.put("phone_number", "+91" + intent.getStringExtra("MOBILE"))
        body.put("password", password)
        // The call is only subscribed when the manager returns a Single.
        UserManager.updateUserPassword(token, body)?.subscribe(setPasswordResponse())
    }

    private fun setPasswordResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                // Every subscription joins the composite so that onDestroy can dispose it.
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(response: GenericResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                when (response.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        DataStore.saveLifeTimeBoolean("IS_DEVICE_VERIFIED", true)
                        val intent = Intent(this@PasswordActivity, LoginActivity::class.java)
                        intent.putExtra("MOBILE", this@PasswordActivity.intent.getStringExtra("MOBILE"))
                        // If a LoginActivity is already in the task, CLEAR_TOP closes every
                        // activity above it, so Back from the login screen does not return to
                        // these screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }
                    ApiConstants.CODE_AUTH_FAIL -> {
                    }
                    else -> DialogUtils.showAlertDialog(this@PasswordActivity, response.message)
                }
            }

            /**
             * Failures are only logged; hiding the progress makes the button clickable again for
             * another try.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                LogUtils.logException(e)
            }
        }
    }

    private fun shouldShowProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (show) View.VISIBLE else View.GONE
        // Blocking clicks while the request runs keeps a second tap from sending the password
        // twice.
        findViewById<AppCompatButton>(R.id.loginButton).isClickable = !show
    }
}
