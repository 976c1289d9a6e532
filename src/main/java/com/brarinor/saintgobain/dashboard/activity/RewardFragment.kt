/*
 * Loads the logged-in user's rewards and shows them in a two-column grid, or an empty-state panel
 * when there is nothing to show. After the activity is created, the grid is set up and
 * getUserRewards checks connectivity and the stored user, shows the progress bar, and subscribes
 * an observer to the rewards request. The observer's callbacks hide the progress bar, build a
 * RewardsAdapter on success, and finish with handleNullScreen, which chooses between the grid and
 * the empty panel.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.model.Login
import com.brarinor.apimodule.model.Reward
import com.brarinor.apimodule.responsemodel.RewardResponse
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.adapter.RewardsAdapter
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.ArrayList

class RewardFragment: Fragment(), RewardsAdapter.OnItemClickListener {
    var adapter: RewardsAdapter? = null
    /**
     * Holds every request subscription. It is cleared in onDestroyView so late responses are
     * dropped instead of touching a destroyed view.
     */
    protected var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_rewards, container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // view is non-null here because onCreateView has already returned the inflated layout.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // Two columns per row.
        val layoutManager: GridLayoutManager = GridLayoutManager(activity, 2)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(layoutManager)
        // The request starts only after the grid is configured, so the callbacks can attach an
        // adapter to a ready RecyclerView.
        getUserRewards()
    }
    override fun onDestroyView() {
        // clear() disposes the pending request but leaves the container usable, so a view created
        // later can add new subscriptions.
        compositeDisposable?.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        activity!!.menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(intent)
                return true
            }
            android.R.id.home -> {
                activity!!.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Get logged in user reward
     */
    private fun getUserRewards() {
        // When offline, only an alert is shown: the progress bar never appears and the empty panel
        // is not updated.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }
        val user: Login? = UserHelper.getUser()
        // With no stored user the method does nothing.
        if (user != null) {
            shouldShowProgress(true)
            // The !! operators throw if the stored user lacks an API key or phone number, and by
            // then the progress bar is already showing.
            val observable: Single<RewardResponse>? = LoyaltyManager.getUserRewards(user.apiKey!!, user.phoneNumber!!)
            observable?.subscribe(userRewardsResponse)
        }
    }

    /**
     * A custom getter, so each read builds a fresh observer and each request gets its own.
     */
    private val userRewardsResponse: SingleObserver<RewardResponse>
        private get() = object : SingleObserver<RewardResponse> {
            override fun onSubscribe(d: Disposable) {
                // Adding the Disposable here ties the request to compositeDisposable, so clearing
                // it cancels delivery to this observer.
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(rewardResponse: RewardResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(rewardResponse.message)
                // Only the success code replaces the adapter, and any other code leaves the
                // previous adapter, or none, in place.
                if (rewardResponse.code == ApiConstants.CODE_SUCCESS) {
                    val rewardList: ArrayList<Reward> = rewardResponse.result
                    // requireContext throws if the fragment is no longer attached when the
                    // response arrives.
                    adapter = RewardsAdapter(requireContext(), rewardList, this@RewardFragment)
                    view!!.findViewById<RecyclerView>(R.id.recyclerView).setAdapter(adapter)
                    adapter?.notifyDataSetChanged()
                } else if (rewardResponse.code == ApiConstants.CODE_AUTH_FAIL) {
                } else {
                    DialogUtils.showAlertDialog(activity, rewardResponse.message)
                }
                // Runs for every response code, so both an empty success list and a failure with
                // no adapter end in the empty panel.
                handleNullScreen()
            }

            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
                // On a first load the adapter is still null, so a failed request shows the empty
                // panel with the offline or no-result message.
                handleNullScreen()
            }
        }

    fun shouldShowProgress(showProgress: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        view!!.findViewById<ProgressBar>(R.id.progressView).setVisibility(if (showProgress) View.VISIBLE else View.GONE)
    }

    private fun handleNullScreen() {
        // Returns early only when an adapter with a non-empty list exists. For example, a list of
        // 3 rewards keeps the grid, while a null adapter or a list of size 0 falls through to the
        // empty panel.
        if (adapter != null && adapter!!.list != null) {
            if (adapter == null || adapter!!.list?.size != 0) return
        }
        view!!.findViewById<RecyclerView>(R.id.recyclerView).setVisibility(View.GONE)
        view!!.findViewById<ConstraintLayout>(R.id.empty).setVisibility(View.VISIBLE)
        // Connectivity is checked again here, so the message reflects the network state now, not
        // at request time.
        if (MainController.isOnline()) {
            view!!.findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_local_activity_black_24dp)
            view!!.findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_no_result))
        } else {
            view!!.findViewById<AppCompatImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_wifi_black_24dp)
            view!!.findViewById<TextView>(R.id.emptyText).setText(getString(R.string.error_internet))
        }
    }

    override fun onItemClick(position: Int) {
        
    }

}
