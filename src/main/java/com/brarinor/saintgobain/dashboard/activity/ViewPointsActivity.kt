/*
 * Shows the signed-in user's loyalty point balance, fetched when the screen is created. onCreate
 * reads the optional "comefrom" extra, sets up the toolbar and calls getUserPoint. That method
 * checks connectivity and the stored user, shows progress and subscribes an observer to
 * LoyaltyManager.getUserPoint with the user's api key and phone number. The observer registers its
 * subscription in compositeDisposable, which onDestroy clears, hides progress on every outcome and
 * writes the balance into pointsBalanceView on success. The up button either reopens
 * VerifiedCodesActivity or acts as back, depending on comeFrom.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.responsemodel.ViewPointsResponse
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_view_points.*

class ViewPointsActivity : AppCompatActivity() {

    // Holds the point request's subscription so onDestroy can dispose it before the views are
    // gone.
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    // Set only from the launching intent, and the value "verifiedcode" picks the up-button route
    // to VerifiedCodesActivity.
    var comeFrom: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_points)

        val bundle = intent.extras
        if (bundle != null) {
            // If extras exist but lack the key, the value becomes "Default"; with no extras at all
            // it stays null.
            comeFrom = bundle.getString("comefrom", "Default")
        }

        if (toolbarView != null) {
            setSupportActionBar(toolbarView)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            titleView.text = getString(R.string.view_points)
        }
        // Runs on every creation, including recreation after a configuration change, so the
        // balance is fetched again each time.
        getUserPoint()

    }

    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_call -> {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:18005550199")
            startActivity(intent)
            true
        }
        android.R.id.home -> {
            // Kotlin's String?.equals accepts null, so a null comeFrom gives false and takes the
            // onBackPressed branch.
            if (comeFrom.equals("verifiedcode"))
            {
                // Starts a new VerifiedCodesActivity with no extras and finishes this one, instead
                // of popping the back stack.
                startActivity(Intent(this@ViewPointsActivity, VerifiedCodesActivity::class.java))
                finish()
            }else
            {
                onBackPressed()
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun getUserPoint() {
        // When offline, the method returns before progress is shown, leaving the balance text
        // unchanged.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this@ViewPointsActivity, getString(R.string.error_internet))
            return
        }

        val user = UserHelper.getUser()

        if (user != null) {


            MainController.hideKeyboard(this@ViewPointsActivity)

            shouldShowProgress(true)

            // Each !! throws if the stored user lacks an apiKey or a phoneNumber.
            LoyaltyManager.getUserPoint(user.apiKey!!, user.phoneNumber!!)?.subscribe(getUserPointResponse())
        }
    }

    private fun getUserPointResponse() = object : SingleObserver<ViewPointsResponse> {
        override fun onSuccess(viewPointsResponse: ViewPointsResponse) {
            shouldShowProgress(false)

            LogUtils.logResult(viewPointsResponse.message)

            if (viewPointsResponse.code == ApiConstants.CODE_SUCCESS) {
                val viewPoints = viewPointsResponse.result
                if (viewPoints != null) {
                    // A null result leaves whatever text the view already had, and a balance of
                    // 250 is shown as "250".
                    pointsBalanceView.text = viewPoints.points.toString()
                }
            } else if (viewPointsResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                // Code 2 is left unhandled
            } else {
                DialogUtils.showAlertDialog(this@ViewPointsActivity, viewPointsResponse.message)
            }
        }

        override fun onSubscribe(disposable: Disposable) {
            compositeDisposable!!.add(disposable)
        }

        override fun onError(e: Throwable) {
            // Failures only hide progress and log, so the balance text stays as it was.
            shouldShowProgress(false)

            e.printStackTrace()
            LogUtils.logException(e)
        }
    }

    // Toggles only the spinner, since this screen has no button to dim.
    fun shouldShowProgress(shouldShow: Boolean) {
        progressView.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

}
