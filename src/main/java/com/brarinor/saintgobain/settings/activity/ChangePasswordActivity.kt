/*
 * Lets a signed-in user change their password. A tap on the submit button runs changePassword,
 * which checks connectivity, validates the three fields in order and sends a JSON body through
 * UserManager. The returned Single is consumed by the observer from changePasswordResponse, and
 * its disposable joins compositeDisposable so that onDestroy can drop it. shouldShowProgress shows
 * the spinner and dims and disables the button while a request is pending, and both terminal
 * callbacks switch it back off.
 */
package com.brarinor.saintgobain.settings.activity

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
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.ValidatorUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.regex.Pattern
import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Collects the subscription of each change request, so that clearing it in onDestroy disposes
     * any request still in flight.
     */
    var compositeDisposable: CompositeDisposable? = CompositeDisposable()


    /**
     * The toolbar setup runs only when the layout contains toolbarView, and it then expects a
     * titleView as well. Only the submit button gets a listener, and the fields are read fresh on
     * each tap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        if (findViewById<View>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.change_password)
        }
        val loginButton = findViewById<AppCompatButton>(R.id.loginButton)
        loginButton.setOnClickListener(this)
    }

    /**
     * Disposes pending requests so that their observers no longer reach this activity's views
     * after it is destroyed.
     */
    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home behaves like back. action_call opens the dialer with the contact number filled in but
     * does not place the call.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_call -> {
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(callIntent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only a tap on the submit button is handled; other views and a null view fall through and do
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            com.saint.gobain.R.id.loginButton -> changePassword()
        }
    }

    /**
     * Returns silently when no user is stored. Every field is trimmed before it is checked, so
     * leading and trailing spaces never reach the server.
     */
    private fun changePassword() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        val user = UserHelper.getUser()
        if (user != null) {
            val phone = user.phoneNumber
            val passwordEditText = findViewById<TextInputEditText>(R.id.passwordView)
            val passwordTextInputLayout = findViewById<TextInputLayout>(R.id.passwordTextInputLayout)
            val password = passwordEditText.text.toString().trim()
            val newPasswordEditText = findViewById<TextInputEditText>(R.id.newPasswordView)
            val newPasswordTextInputLayout = findViewById<TextInputLayout>(R.id.newPasswordTextInputLayout)
            val newPassword = newPasswordEditText.text.toString().trim()
            val confirmPasswordEditText = findViewById<TextInputEditText>(R.id.confirmPasswordView)
            val confirmPasswordTextInputLayout = findViewById<TextInputLayout>(R.id.confirmPasswordTextInputLayout)
            val confirmPassword = confirmPasswordEditText.text.toString().trim()

            // Errors from an earlier attempt are cleared first, so only the first failing field,
            // checked top to bottom, shows a message and takes focus.
            passwordTextInputLayout.error = null
            newPasswordTextInputLayout.error = null
            confirmPasswordTextInputLayout.error = null
            if (!ValidatorUtils.isValidPassword(password)) {
                passwordTextInputLayout.error = getString(R.string.error_invalid_password)
                passwordEditText.requestFocus()
                return
            } else if (!ValidatorUtils.isValidPassword(newPassword)) {
                newPasswordTextInputLayout.error = getString(R.string.error_invalid_password)
                newPasswordEditText.requestFocus()
                return
            } else if (!Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#?!@$%^&*-]).{8,}$")
                    .matcher(newPassword).matches()
            ) {
                // New password needs an upper and lower case letter, a digit, a special character and 8+ characters
                newPasswordTextInputLayout.error = getString(R.string.error_password)
                newPasswordEditText.requestFocus()
                return
            } else if (!ValidatorUtils.isValidPassword(confirmPassword)) {
                confirmPasswordTextInputLayout.error = getString(R.string.error_invalid_password)
                confirmPasswordEditText.requestFocus()
                return
            } else if (newPassword != confirmPassword) {
                confirmPasswordTextInputLayout.error = getString(R.string.error_invalid_password_match)
                confirmPasswordEditText.requestFocus()
                return
            }

            // Progress turns on before the request is sent and makes the button unclickable, which
            // blocks a second submission until a callback turns progress off.
            MainController.hideKeyboard(this)
            shouldShowProgress(true)
            // The body carries the stored phone number rather than anything typed, plus the
            // current and new passwords; the confirmation value is not sent.
            val jsonObject = JSONObject()
            jsonObject.put("phone_number", phone)
            jsonObject.put("current_password", password)
            jsonObject.put("new_password", newPassword)
            // The user's api key must be non-null here. If the manager returns a null Single, the
            // subscribe call is skipped.
            val changePasswordSingle = UserManager.changePassword(user.apiKey!!, jsonObject)
            changePasswordSingle?.subscribe(changePasswordResponse())
        }
    }

    /**
     * Both terminal callbacks turn progress off first. On success, a success code shows the
     * message with the extra true flag, an auth-fail code shows no dialog, and any other code
     * shows the message plainly. onError only logs the error and shows nothing.
     */
    private fun changePasswordResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSuccess(t: GenericResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(t.message)
                if (t.code == ApiConstants.CODE_SUCCESS) {
                    DialogUtils.showAlertDialog(this@ChangePasswordActivity, t.message, true)
                } else if (t.code != ApiConstants.CODE_AUTH_FAIL) {
                    DialogUtils.showAlertDialog(this@ChangePasswordActivity, t.message)
                }
            }

            /**
             * Adding the disposable here is what lets onDestroy cancel this request.
             */
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)

            }

        }


    }

    /**
     * true shows the progress bar and puts the button into its pending state; false hides the bar
     * and restores the button, so the two always change together.
     */
    fun shouldShowProgress(isShow: Boolean) {
        val progress = findViewById<ProgressBar>(R.id.progressView)
        progress.visibility = if (isShow) View.VISIBLE else View.GONE
        val loginButton = findViewById<AppCompatButton>(R.id.loginButton)
        isClicked(loginButton, isShow)
    }

    /**
     * isClick true drops the button to half opacity and makes it unclickable; false restores full
     * opacity and clicks.
     */
    private fun isClicked(button: AppCompatButton, isClick: Boolean) {
        button.alpha = if (isClick) 0.5f else 1.0f
        button.isClickable = !isClick
    }
}
