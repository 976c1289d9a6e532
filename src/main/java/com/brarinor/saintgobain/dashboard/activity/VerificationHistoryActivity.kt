/*
 * Shows the user's verification history as a vertical list with dividers, with totals for earned,
 * redeemed and balance points above it. onCreate sets up the toolbar and the list, and then
 * getVerificationHistory sends the request only when the device is online and a user is stored.
 * The observer from getVerificationHistoryResponse adds its Disposable to compositeDisposable,
 * which onDestroy clears. On either outcome the observer hides the progress bar and calls
 * handleNullScreen, which swaps in an empty-state view when there are no entries.
 * callDetailsActivity opens VerificationHistoryRequestedDetails and passes a row position as an
 * int extra.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.responsemodel.VerificationHistoryResponse
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.adapter.VerificationHistoryAdapter
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class VerificationHistoryActivity : AppCompatActivity(), VerificationHistoryAdapter.OnItemClickListener {
    override fun onItemClick(position: Int) {
    }

    /**
     * Null until the first successful response; handleNullScreen reads it to decide whether the
     * list is empty.
     */
    var adapter: VerificationHistoryAdapter?=null

    /**
     * Holds the request subscription from onSubscribe; clearing it in onDestroy disposes of a
     * request that is still running.
     */
    var compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_history)

        // Toolbar setup and the title only apply when the layout has toolbarView.
        if(findViewById<Toolbar>(R.id.toolbarView)!=null) {

            setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)

            }
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true)

            }
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true)
            }

            findViewById<TextView>(R.id.titleView).setText(getString(R.string.verification_history))
        }

        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // Adds a divider between rows, matching the vertical orientation of the layout manager set
        // just below.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager

        getVerificationHistory()
    }

    override fun onDestroy() {
        if (compositeDisposable != null) {
            compositeDisposable!!.clear()
        }
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val id = menuItem.itemId

        when (id) {
            android.R.id.home -> {
                // Up always behaves like back here, unlike the rewards screen, which can route to
                // another screen.
                onBackPressed()
                return true
            }

            R.id.action_call -> {
                // Opens the dialer with the fixed number already filled in; placing the call is
                // left to the user.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + "18005550199")
                startActivity(intent)
                return true
            }

            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    private fun getVerificationHistory() {
        // When offline, only an alert is shown and nothing is requested; with no stored user
        // nothing happens at all, and apiKey and phoneNumber must be non-null or the !! throws.
        if (MainController.isOnline()) {
            val user = UserHelper.getUser()

            if(user!=null) {
                shouldShowProgress(true)
                val single = LoyaltyManager.getVerificationHistory(
                    user.apiKey!!,
                    user.phoneNumber!!
                )
                single?.subscribe(getVerificationHistoryResponse())
            }
        } else
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
    }

    private fun getVerificationHistoryResponse(): SingleObserver<VerificationHistoryResponse> {
        val observer = object : SingleObserver<VerificationHistoryResponse> {
            override fun onSuccess(response: VerificationHistoryResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                // On CODE_SUCCESS the totals and the list are filled in; a code of 2 is skipped
                // without a dialog, and any other code shows the server message.
                if (response.code == ApiConstants.CODE_SUCCESS) {
                    // Each total is its label string with the number appended, and a missing
                    // result or field shows 0; for example, a null result gives the earned label
                    // followed by 0.
                    findViewById<AppCompatTextView>(R.id.totalEarnedView).text = getString(R.string.total_earned_points).plus(response.result?.totalPointsEarned ?: 0L)
                    findViewById<AppCompatTextView>(R.id.totalRedeemedView).text = getString(R.string.total_redeemed_points).plus(response.result?.totalPointsRedeemed ?: 0L)
                    findViewById<AppCompatTextView>(R.id.totalBalancedView).text = getString(R.string.total_balanced_points).plus(response.result?.balancePoint ?: 0L)
                    // Unlike the totals, this line requires a non-null result and throws
                    // otherwise; the history list itself may be null, which handleNullScreen
                    // treats as empty.
                    val list = response.result!!.history
                    // A new adapter replaces any earlier one on every successful response.
                    adapter = VerificationHistoryAdapter(this@VerificationHistoryActivity, list, this@VerificationHistoryActivity)
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    adapter?.notifyDataSetChanged()
                } else if (response.code != 2L) {
                    DialogUtils.showAlertDialog(this@VerificationHistoryActivity, response.message)
                }

                // Called after every success, whatever the code, so an error code with no earlier
                // data still ends on the empty view.
                handleNullScreen()
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            // Failures hide the progress bar, log the exception and fall back to the empty view
            // when nothing has loaded.
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
                handleNullScreen()
            }
        }
        return observer
    }


    fun shouldShowProgress(toShow: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (toShow) View.VISIBLE else View.GONE
    }


    private fun handleNullScreen() {
        // Counts as empty when there is no adapter, the list is null or there are zero entries;
        // otherwise nothing changes, so this only ever switches to the empty state.
        if (adapter == null || adapter!!.list == null || adapter == null || adapter!!.list!!.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE // Main View
            findViewById<ConstraintLayout>(R.id.empty).visibility = View.VISIBLE // Empty View
            // Connectivity is checked again to choose the message: offline shows the Wi-Fi icon
            // and the internet error, while online shows the history icon and the no-result text.
            if (MainController.isOnline()) {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_history_black_24dp) // Add Icon
                findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_no_result)) // Add Text
            } else {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_wifi_black_24dp) // Add Icon
                findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_internet)) // Add Text
            }
        }
    }

    /**
     * The position is sent as an int under "position"; the details screen reads it back with
     * getInt and shows it as text.
     */
    fun callDetailsActivity(position: Int) {
        val intent = Intent(this, VerificationHistoryRequestedDetails::class.java)
        intent.putExtra("position",position)
        startActivity(intent)
    }
}
