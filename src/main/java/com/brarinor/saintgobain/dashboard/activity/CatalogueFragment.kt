/*
 * Shows the reward catalogue in a two-column grid, lets the user search it by name prefix or exact
 * points, reorder it by points, and redeem the items ticked in the adapter. Setup in
 * onActivityCreated wires the views and then calls getRewardCatalogue, whose observer replaces
 * list and adapter; filter, the sort button and redeemPointsOperation all read those two fields,
 * so they only act on data once that response has arrived. Both requests put their subscriptions
 * into compositeDisposable, and shouldShowProgress dims and locks the controls while one is
 * running.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.model.Catalogue
import com.brarinor.apimodule.responsemodel.CatalogueResponse
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.adapter.CatalogueAdapter
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_catalogue.*
import org.json.JSONArray
import org.json.JSONObject

class CatalogueFragment : Fragment(), View.OnClickListener, CatalogueAdapter.OnItemClickListener {
    /**
     * Main composite disposable for network request
     */
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * Set while the UPI warning is showing, so that several qualifying items in one redeem attempt
     * open only one dialog; the dialog's OK button clears it.
     */
    private var isShowDialog: Boolean = false
    /**
     * Set when a selected item has rewardSubType 3 and the user's upiId is empty; while it is
     * true, redeemPointsOperation returns before sending. Only the OK button in showAlertDialog
     * resets it.
     */
    private var isUpi: Boolean = false
    /**
     * Main list that holds the GetRewardCatalogue
     */
    private var list: ArrayList<Catalogue> = ArrayList()
    /**
     * Main adapter of GetRewardCatalogue
     */
    private var adapter: CatalogueAdapter? = null
    /**
     * Direction of the next sort tap: false means the next tap sorts by descending points and
     * rotates the icon 0 to 180 degrees; true means it sorts ascending and rotates it 180 to 360.
     */
    private var isSorted: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_catalogue, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {


            }

            // The checked radio button's tag picks the search mode, "0" for name and "1" for
            // points, and each keystroke filters the full catalogue again from scratch.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                val selectedId = radioGroup.checkedRadioButtonId
                val radioButton = activity!!.findViewById<RadioButton>(selectedId)
                val tag = radioButton.tag.toString()
                val userEnteredValue = searchView.text.toString()
                filter(userEnteredValue.trim(), tag)
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // Checking a button here means checkedRadioButtonId already points at a real button when
        // the first keystroke reads it.
        nameRadioView.isChecked = true
        // Changing the mode switches the keyboard type and clears the search text; the cleared
        // text fires the watcher, and filter("", tag) then falls to the name branch, where every
        // name starts with "", so the full list comes back.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedId = radioGroup.checkedRadioButtonId
            val radioButton = activity!!.findViewById<RadioButton>(selectedId)
            val tag = radioButton.tag.toString()
            if (tag == "0") {
                searchView.inputType = InputType.TYPE_CLASS_TEXT
            } else if (tag == "1") {
                searchView.inputType = InputType.TYPE_CLASS_NUMBER
            }
            searchView.setText("")
        }

        redeemButton.setOnClickListener(this)
        sortImageView.setOnClickListener(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        val gridLayoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.layoutManager = gridLayoutManager
        // The request is started only after the listeners and the layout manager are set, because
        // its callback assigns the adapter to recyclerView.
        getRewardCatalogue()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.saint.gobain.R.id.redeemButton -> redeemPoints()
            // The list is sorted in place and handed to a new adapter, so the grid shows the full
            // sorted catalogue whatever the search box holds. The new adapter also replaces the
            // old one whose itemStateArray redeemPointsOperation reads. For points [50, 200, 100],
            // the first tap gives [200, 100, 50] and the second gives [50, 100, 200].
            com.saint.gobain.R.id.sortImageView -> if (isSorted) {
                val anim = RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                anim.duration = 1000
                anim.interpolator = LinearInterpolator()
                // fillAfter keeps the icon at its final angle after the animation ends, so the
                // arrow shows which direction is active.
                anim.fillAfter = true
                sortImageView.startAnimation(anim)
                if (list.size > 1) {
                    list.sortBy {
                        selector(it)
                    }
                }
                adapter = CatalogueAdapter(requireContext(), list, this)
                recyclerView.adapter = adapter
                adapter?.notifyDataSetChanged()
                isSorted = false
            } else {
                val anim = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                anim.duration = 1000
                anim.interpolator = LinearInterpolator()
                anim.fillAfter = true
                sortImageView.startAnimation(anim)
                if (list.size > 1) {
                    list.sortByDescending {
                        selector(it)
                    }
                }
                adapter = CatalogueAdapter(requireContext(), list, this)
                recyclerView.adapter = adapter
                adapter?.notifyDataSetChanged()
                isSorted = true
            }
        }
    }

    /**
     * Sort key for both directions: the item's reward points.
     */
    fun selector(catalogue: Catalogue): Long = catalogue.rewardPoint

    /** The callbacks write to this view, so requests still pending go with it. */
    override fun onDestroyView() {
        compositeDisposable?.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // clear() disposes pending requests but, unlike dispose(), leaves the composite usable, so
        // requests added after this still get tracked.
        compositeDisposable?.clear()
        super.onDestroy()
    }

    /**
     * Inflates R.menu.main into the given menu and reports it as handled.
     */
    fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        activity!!.menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity!!.onBackPressed()
                return true
            }
            // ACTION_DIAL only opens the dialer with the number filled in, so no call-phone
            // permission is needed.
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
     * This method is used to hit the network request for getting the Reward points details
     */
    private fun getRewardCatalogue() {
        // When offline, the alert is shown and no progress or empty state is touched.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }
        val loginUserInfo = UserHelper.getUser()
        // With no stored user the method returns silently, before the progress view is shown.
        if (loginUserInfo == null) {
            return
        }
        shouldShowProgress(true)
        // apiKey and phoneNumber are forced non-null here, so a stored user missing either throws.
        LoyaltyManager.getRewardCatalogue(loginUserInfo.apiKey!!, loginUserInfo.phoneNumber!!)?.subscribe(getRewardCatalogueResponse())
    }

    /**
     * This method gives the GetRewardCatalogue response
     */
    private fun getRewardCatalogueResponse(): SingleObserver<CatalogueResponse> {
        return object : SingleObserver<CatalogueResponse> {
            /**
             * Each request is added here so that clearing the composite in onDestroyView cancels
             * responses still pending.
             */
            override fun onSubscribe(d: Disposable) { compositeDisposable!!.add(d) }
            override fun onSuccess(catalogueResponse: CatalogueResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(catalogueResponse.message)
                // An auth failure shows nothing; any other code except success shows the server
                // message. The list and adapter are replaced only on success.
                when (catalogueResponse.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        list = catalogueResponse.result
                        adapter = CatalogueAdapter(requireContext(), list, this@CatalogueFragment)
                        recyclerView.adapter = adapter
                        adapter?.notifyDataSetChanged()
                    }
                    ApiConstants.CODE_AUTH_FAIL -> {
                    }
                    else -> DialogUtils.showAlertDialog(activity, catalogueResponse.message)
                }
                // This runs after every branch, so a success with an empty result or a failed code
                // still shows the empty state instead of a blank grid.
                handleNullScreen()
            }
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
                // A network error leaves adapter as it was, so on a first load it is still null
                // and handleNullScreen shows the empty state, with an icon that depends on
                // connectivity.
                handleNullScreen()
            }
        }
    }


    /**
     * This method is used to display redeem points dialog
     */
    private fun redeemPoints() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(activity, getString(R.string.error_internet))
            return
        }
        val builder = AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity!!.getString(R.string.app_name))
        builder.setMessage(R.string.redeem_upi_message)
        builder.setPositiveButton(android.R.string.ok) { dialogInterface, i ->
            dialogInterface.dismiss()
            redeemPointsOperation()
        }
        // The dialog cannot be cancelled by back or by tapping outside it, so the user has to
        // choose OK or Cancel; only OK goes on to redeem.
        builder.setNegativeButton(android.R.string.cancel) { dialogInterface, i -> dialogInterface.dismiss() }
        builder.setIcon(R.mipmap.ic_launcher)
        val alertDialog = builder.show()
        alertDialog.setCancelable(false)
    }

    /**
     * This method is used to redeem the points
     */
    private fun redeemPointsOperation() {
        var catalogueArrayList = ArrayList<Catalogue>()
        // The selection lives in the adapter, so if no catalogue has loaded yet there is nothing
        // to redeem and the method returns.
        val itemStateArray = adapter?.itemStateArray ?: return
        if (itemStateArray.size() == 0) {
            DialogUtils.showAlertDialog(activity, getString(R.string.coupon_redeem_message))
            return
        }
        val loginUserInfo = UserHelper.getUser() ?: return
        // Only keys whose value is true are taken. Each key is matched to a catalogue item by its
        // id as an Int, and if any selected key has no matching item, the whole redeem stops
        // without a message. For example, entries {12: true, 15: false} send only item 12.
        for (i in 0 until itemStateArray.size()) {
            val key = itemStateArray.keyAt(i)
            if (itemStateArray.get(key)) {
                val catalogItem =
                    list.firstOrNull {
                        it.id.toInt() == key
                    } ?: return

                catalogueArrayList.add(catalogItem)
            }
        }
        val array = JSONArray()
        for (catalogItem in catalogueArrayList) {
            array.put(catalogItem.id)
            // Items with rewardSubType 3 need a UPI id on the user. upiId is forced non-null here,
            // so a null upiId throws instead of counting as empty.
            if (catalogItem.rewardSubType == 3) {
                if (loginUserInfo.upiId!!.isEmpty()) {
                    isUpi = true
                    if (!isShowDialog) {
                        isShowDialog = true
                        showAlertDialog(
                            activity,
                            getString(R.string.coupon_upi_message)
                        )
                    }
                }
            }
        }
        // The loop has already collected every id, but the request is dropped if any item needed a
        // missing UPI id.
        if (isUpi) {
            return
        }
        shouldShowProgress(true)
        // The body takes the form {"phone_number": ..., "items": [id, ...]}, with ids in selection
        // order.
        val jsonObject = JSONObject()
        jsonObject.put("phone_number", loginUserInfo.phoneNumber)
        jsonObject.put("items", array)
        LoyaltyManager.redeemPoints(loginUserInfo.apiKey!!, jsonObject)?.subscribe(redeemPointsResponse())
    }

    /**
     * Like the shared alert helper, except that OK also resets isUpi and isShowDialog, so the next
     * redeem attempt is checked afresh. With a null activity or message, nothing is shown and the
     * flags are left as they are.
     */
    fun showAlertDialog(activity: Activity?, message: String?) {
        if (activity == null || message == null)
            return
        val builder = AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity.getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialogInterface, i ->
            isUpi = false
            isShowDialog = false
            dialogInterface.dismiss()

        }
        builder.setIcon(R.mipmap.ic_launcher)
        val alertDialog = builder.show()
        alertDialog.setCancelable(false)
    }


    /**
     * This method gives the response of SendCoupon Api
     */
    private fun redeemPointsResponse(): SingleObserver<GenericResponse> {
        return object : SingleObserver<GenericResponse> {
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            override fun onSuccess(response: GenericResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(response.message)
                val resultText = "Catalouge Result =$response"
                // A successful redeem only shows the server message; the catalogue and the
                // selection are not reloaded here.
                when (response.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        DialogUtils.showAlertDialog(activity, response.message, true)
                    }
                    ApiConstants.CODE_AUTH_FAIL -> {
                    }
                    else -> DialogUtils.showAlertDialog(activity, response.message)
                }
            }

            /**
             * Only the progress is hidden; the user sees no dialog for a failed redeem.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
            }

        }
    }

    /**
     * This method is used to display/hide the progress of activity
     */
    fun shouldShowProgress(state: Boolean) {
        // While loading, the redeem button and the header are dimmed to half opacity and made
        // unclickable, which stops a second request from being started until this one ends.
        progressView.visibility = if (state) View.VISIBLE else View.GONE
        isClicked(redeemButton, state)
        header.alpha = if (state) 0.5f else 1f
        header.isClickable = !state
    }

    /**
     * This method is used to make the add button as non clickable
     */
    private fun isClicked(button: AppCompatButton, isClicked: Boolean) {
        // Dims the button to half opacity and makes it unclickable when the flag is true, and
        // restores it when false.
        button.alpha = if (isClicked) 0.5f else 1f
        button.isClickable = !isClicked
    }

    /**
     * This method handles the null events of the list
     */
    private fun handleNullScreen() {
        // The list view is shown by default and kept whenever the adapter holds a non-empty list;
        // the empty view is used only when there is no adapter or its list is empty.
        recyclerView.visibility = View.VISIBLE
        empty.visibility = View.GONE
        if (adapter != null && adapter?.list != null && adapter?.list?.size != 0) {
            return
        }
        recyclerView.visibility = View.GONE
        empty.visibility = View.VISIBLE
        // Connectivity is checked again at this point to choose between a "no results" message and
        // a "no internet" message.
        if (MainController.isOnline()) {
            emptyIcon.setImageResource(R.drawable.ic_shopping_cart_black_24dp)
            emptyText.text = getString(R.string.error_no_result)
        } else {
            emptyIcon.setImageResource(R.drawable.ic_wifi_black_24dp)
            emptyText.text = getString(R.string.error_internet)
        }
    }

    /**
     * This method filters the list to perform search operation
     */
    private fun filter(text: String, type: String) {
        val filteredList = ArrayList<Catalogue>()
        for (catalogue in list) {
            // Points mode needs non-empty text, and matches only when the text parses as a Long
            // equal to rewardPoint exactly. For example, "10" matches 10 but not 100, and
            // non-numeric text parses to null and matches nothing. Name mode and empty text use a
            // case-insensitive prefix match on rewardName.
            if (type != "0" && text.isNotEmpty()) {
                if (type == "1" && catalogue.rewardPoint == text.toLongOrNull()) {
                    filteredList.add(catalogue)
                }
            } else {
                if (catalogue.rewardName?.startsWith(text, true)!!) {
                    filteredList.add(catalogue)
                }
            }
        }
        // Only the adapter's items are replaced; list keeps the full catalogue, so later searches
        // and sorts still start from every item.
        adapter?.filterList(filteredList)
        handleNullScreen()
    }

    override fun onItemClick(position: Int) {

    }
}
