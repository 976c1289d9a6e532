/*
 * Shows the signed-in user's rewards in a two-column grid, loaded once when the screen is created.
 * onCreate sets up the toolbar, reads where the screen was opened from, and then calls
 * getUserRewards, which sends the request only when the device is online and a user is stored. The
 * observer built by getUserRewardsResponse adds its Disposable to compositeDisposable, so
 * onDestroy can cancel a request that is still pending. On success or error the observer hides the
 * progress bar and calls handleNullScreen. The up button either returns to VerifiedCodesActivity
 * or simply goes back, depending on the comeFrom value read in onCreate.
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
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.responsemodel.RewardResponse
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.adapter.RewardsAdapter
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

class RewardsActivity : AppCompatActivity(), RewardsAdapter.OnItemClickListener {

    override fun onItemClick(position: Int) {
    }
    /**
     * Holds the adapter created by the latest successful response; it stays null until then, and
     * handleNullScreen treats null as an empty result.
     */
    var adapter: RewardsAdapter?=null
    /**
     * Null when the intent has no extras at all; otherwise it holds the "comefrom" extra, or
     * "reward" when that key is absent.
     */
    var comeFrom: String? = null

    /**
     * Collects the request subscription added in onSubscribe so that onDestroy can dispose of it.
     */
    var compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rewards)

        // Toolbar setup and the title only run when the layout contains toolbarView.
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

            findViewById<TextView>(R.id.titleView).setText(getString(R.string.rewards))
        }

        //Getting Intent
        val bundle = intent.extras
        if (bundle != null) {
            comeFrom = bundle.getString("comefrom", "reward")

        }

        // Each row has two columns: for example, five rewards fill three rows, and the last row
        // holds one item.
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        val gridLayoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = gridLayoutManager

        getUserRewards()
    }

    override fun onDestroy() {
        // Clearing disposes any request still in flight, so its callbacks do not touch this
        // Activity's views after it is destroyed.
        compositeDisposable.clear()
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
                // When the value is "reward" (which includes the default for a missing key), up
                // starts VerifiedCodesActivity and finishes this screen; a null or any other value
                // just goes back.
                if (comeFrom == "reward") {
                    startActivity(Intent(this, VerifiedCodesActivity::class.java))
                    finish()
                } else onBackPressed()
                return true
            }

            R.id.action_call -> {
                // ACTION_DIAL only fills the fixed number into the dialer; the user still has to
                // place the call.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + "18005550199")
                startActivity(intent)
                return true
            }

            else -> return super.onOptionsItemSelected(menuItem)
        }
    }

    private fun getUserRewards() {
        // When offline, only an alert is shown; no request is made and the empty view is not
        // switched on.
        if (MainController.isOnline()) {
            val user = UserHelper.getUser()

            // With no stored user nothing happens and the progress bar stays hidden; apiKey and
            // phoneNumber must be non-null, or the !! throws.
            if(user!=null) {
                shouldShowProgress(true)
                val single = LoyaltyManager.getUserRewards(
                    user.apiKey!!,
                    user.phoneNumber!!
                )
                single?.subscribe(getUserRewardsResponse())
            }
        } else
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet));
    }

    private fun getUserRewardsResponse(): SingleObserver<RewardResponse> {
        val observer = object : SingleObserver<RewardResponse> {
            override fun onSuccess(userRewardsResponse: RewardResponse) {
                shouldShowProgress(false)
                val resultText = "Reward Response =" + userRewardsResponse.result
                LogUtils.logResult(userRewardsResponse.message)
                // Only CODE_SUCCESS replaces the adapter; a code of 2 is passed over without a
                // dialog, and any other code shows the server message in a dialog.
                if (userRewardsResponse.code == ApiConstants.CODE_SUCCESS) {
                    val list = userRewardsResponse.result

                    val listJson = "Reward Response =" + Gson().toJson(list)

                    // A fresh adapter is built for every successful response and set on the list,
                    // replacing any earlier one.
                    adapter = RewardsAdapter(this@RewardsActivity, list, this@RewardsActivity)
                    findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    adapter?.notifyDataSetChanged()
                } else if (userRewardsResponse.code != 2L) {
                    DialogUtils.showAlertDialog(this@RewardsActivity, userRewardsResponse.message)
                }

                // Runs after every success, whatever the code, so a failed response with no
                // earlier data still ends on the empty view.
                handleNullScreen()
            }

            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onError(e: Throwable) {
                // Mirrors the success path: hide the progress bar, log the error, and fall back to
                // the empty view if no data has ever loaded.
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
        // Counts as empty when there is no adapter yet, the list is null or the list has zero
        // items; when items exist the method changes nothing, so it only ever switches to the
        // empty state.
        if (adapter == null || adapter!!.list == null || adapter == null || adapter!!.list!!.size == 0) {
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE // Main View
            findViewById<ConstraintLayout>(R.id.empty).visibility = View.VISIBLE // Empty View
            // Connectivity is checked again to pick the message: offline shows the Wi-Fi icon and
            // the internet error, while online shows the rewards icon and the no-result text.
            if (MainController.isOnline()) {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_local_activity_black_24dp) // Add Icon
                findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_no_result)) // Add Text
            } else {
                findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_wifi_black_24dp) // Add Icon
                findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_internet)) // Add Text
            }
        }
    }

}
