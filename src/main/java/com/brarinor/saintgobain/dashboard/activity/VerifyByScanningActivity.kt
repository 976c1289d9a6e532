/*
 * Collects barcodes scanned by the BarcodeReader fragment into selectedCodes, without duplicates,
 * and shows each as a tappable chip that removes it. Pressing loginButton sends every collected
 * pin, with the user's phone number and one shared timestamp, as JSON through
 * LoyaltyManager.verifyCodes. An RxJava SingleObserver opens VerifiedCodesActivity on success.
 * While a request runs, shouldShowProgress disables codeParent, and both onScanned and the chip
 * taps check that flag, so the list cannot change mid-request. Subscriptions go into
 * compositeDisposable, which is cleared in onDestroy.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.google.android.gms.vision.barcode.Barcode
import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.manager.LoyaltyManager
import com.brarinor.apimodule.responsemodel.VerifyCodesResponse
import com.brarinor.barcodereader.BarcodeReader
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class VerifyByScanningActivity : AppCompatActivity(), View.OnClickListener, BarcodeReader.BarcodeReaderListener {

    /**
     * Holds the codes in scan order; addScannedCode keeps it free of duplicates, and verifyCodes
     * sends its contents as they stand.
     */
    private var selectedCodes: ArrayList<String> = ArrayList()
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    /**
     * Assigned in onCreate from the layout's fragment, so calling playBeep before that would throw
     * an uninitialized-property exception.
     */
    lateinit var barcodeReader: BarcodeReader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_verify_by_scanning)

        val myToolbar = findViewById<Toolbar>(R.id.toolbarView)
        if (myToolbar != null) {
            setSupportActionBar(myToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.verify_codes)
        }

        findViewById<AppCompatButton>(R.id.loginButton).setOnClickListener(this)

        // The cast throws if R.id.barcodeReader is missing or is not a BarcodeReader.
        barcodeReader = supportFragmentManager.findFragmentById(R.id.barcodeReader) as BarcodeReader

    }

    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18005550199")
                startActivity(intent)
            }

            android.R.id.home -> {
                onBackPressed()
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.saint.gobain.R.id.loginButton -> {
                verifyCodes()
            }

            else -> {
            }
        }
    }

    /**
     * The checks run in order: offline shows an error dialog, and a missing stored user returns
     * with no message. An empty list asks the user to scan first; only then is the request built.
     */
    private fun verifyCodes() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        val user = UserHelper.getUser() ?: return
        when {
            selectedCodes.size == 0 -> DialogUtils.showAlertDialog(
                this,
                getString(R.string.scan_code_message)
            )

            else -> {
                MainController.hideKeyboard(this)
                // One timestamp is taken at press time for every pin, using the device's default
                // time zone and locale. Two codes scanned minutes apart therefore both carry the
                // same time_stamp.
                val c = Calendar.getInstance()
                val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val formattedDate = df.format(c.time)
                // The progress state set here is cleared only in onSuccess or onError.
                shouldShowProgress(true)
                // The body has the shape {"username": phone, "pins": [{"pin": code, "time_stamp":
                // date}, ...]}, with one pins entry per selected code.
                val root = JSONObject()
                root.put("username", user.phoneNumber)

                val pins = JSONArray()
                for (pin in selectedCodes) {
                    val subRoot = JSONObject()
                    subRoot.put("pin", pin)
                    subRoot.put("time_stamp", formattedDate)
                    pins.put(subRoot)
                }

                root.put("pins", pins)

                // A null apiKey throws at the `!!`. If verifyCodes returns null, no observer is
                // subscribed.
                LoyaltyManager.verifyCodes(user.apiKey!!, root)?.subscribe(verifyCodesResponse())
            }
        }
    }

    private fun verifyCodesResponse(): SingleObserver<VerifyCodesResponse> {
        return object : SingleObserver<VerifyCodesResponse> {
            override fun onSuccess(verifyCodesResponse: VerifyCodesResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(verifyCodesResponse.message)
                // On success the result is handed to VerifiedCodesActivity under "CODES" and this
                // screen finishes. An auth-fail code only clears progress; any other code shows
                // the server's message.
                when (verifyCodesResponse.code) {
                    ApiConstants.CODE_SUCCESS -> {
                        val intent = Intent(this@VerifyByScanningActivity, VerifiedCodesActivity::class.java)
                        intent.putExtra("CODES", verifyCodesResponse.result)
                        startActivity(intent)
                        finish()
                    }

                    ApiConstants.CODE_AUTH_FAIL -> {
                        // code 2 shows no dialog
                    }
                    else -> DialogUtils.showAlertDialog(this@VerifyByScanningActivity, verifyCodesResponse.message)
                }
            }

            /**
             * Registering the disposable lets onDestroy's clear() dispose a request that is still
             * in flight.
             */
            override fun onSubscribe(d: Disposable) {
                compositeDisposable!!.add(d)
            }

            /**
             * Any transport or parsing error re-enables the UI and shows a generic server-error
             * dialog, keeping the scanned codes for a retry.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this@VerifyByScanningActivity, getString(R.string.internal_server_error))
                e.printStackTrace()
                LogUtils.logException(e)
            }
        }
    }

    /**
     * Passing true dims and locks both the button and the scanned-code strip; passing false
     * restores them.
     */
    fun shouldShowProgress(show: Boolean) {
        findViewById<ProgressBar>(R.id.progressView).visibility = if (show) View.VISIBLE else View.GONE
        isClicked(findViewById(R.id.loginButton), show)
    }

    /**
     * Half alpha signals the locked state. The isEnabled flag on codeParent is the gate that
     * onScanned and the chip taps read, so scans and removals are ignored while it is false.
     */
    private fun isClicked(button: AppCompatButton, show: Boolean) {
        button.alpha = if (show) 0.5f else 1.0f
        button.isClickable = !show
        findViewById<HorizontalScrollView>(R.id.codeParent).alpha = if (!show) 1.0f else 0.5f
        findViewById<HorizontalScrollView>(R.id.codeParent).isEnabled = !show
        findViewById<HorizontalScrollView>(R.id.codeParent).isClickable = !show
    }


    override fun onCameraPermissionDenied() {
        finish()
    }

    /**
     * Scans are dropped while a request is running. The beep plays before the duplicate check, so
     * a repeated code still beeps and then shows the exists dialog.
     */
    override fun onScanned(barcode: Barcode) {
        val v = findViewById<HorizontalScrollView>(R.id.codeParent)
        if (!v.isEnabled) {
            return
        }

        // playing barcode reader beep sound
        barcodeReader.playBeep()
        addScannedCode(barcode)
    }

    override fun onScannedMultiple(barcodes: MutableList<Barcode>) {

    }

    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>) {
    }

    fun onScanError(errorMessage: String) {
        Toast.makeText(
            applicationContext,
            "Error occurred while scanning $errorMessage", Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A null barcode or display value is skipped. The return inside these inline lets exits
     * addScannedCode itself. A new code is added on the UI thread, and the whole chip strip is
     * rebuilt from selectedCodes.
     */
    fun addScannedCode(result: Barcode?) {
        result?.let {
            it.displayValue?.let { code ->
                if (selectedCodes.contains(code)) {
                    DialogUtils.showAlertDialog(this@VerifyByScanningActivity, getString(R.string.coupon_exist_message))
                    return
                }
                this@VerifyByScanningActivity.runOnUiThread(Runnable {
                    try {
                        selectedCodes.add(code)
                        try {
                            findViewById<LinearLayout>(R.id.selectedCodesView).removeAllViews()
                        } catch (e: Exception) {

                        }
                        // Each chip's tag is its index at this rebuild: codes A, B, C get tags 0,
                        // 1, 2.
                        var pos: Int = 0
                        selectedCodes.listIterator().forEach { selectedCode ->
                            val adapterView = LayoutInflater.from(this).inflate(R.layout.adapter_verify_by_scanning, null)
                            val textView = adapterView.findViewById<TextView>(com.saint.gobain.R.id.codeView)
                            val parentLayout: FrameLayout = adapterView.findViewById<CardView>(R.id.parent)

                            textView.text = selectedCode
                            parentLayout.tag = pos
                            // Tapping a chip removes the child whose tag matches and removes the
                            // captured code from selectedCodes. With A, B, C, tapping B removes
                            // the view tagged 1 and "B". Tags are not renumbered after a removal;
                            // the next scan rebuilds every chip with fresh positions.
                            parentLayout.setOnClickListener {
                                val v = findViewById<HorizontalScrollView>(R.id.codeParent)
                                if (v.isEnabled) {
                                    val pos: Int = it.tag as Int
                                    val childCount = findViewById<LinearLayout>(R.id.selectedCodesView).childCount
                                    for (index in 0 until childCount) {
                                        // After removeViewAt the children shrink, so a later index
                                        // can be past the end; getChildAt then returns null and
                                        // the loop stops.
                                        val tempView = findViewById<LinearLayout>(R.id.selectedCodesView).getChildAt(index) ?: break
                                        if (tempView.tag == pos) {
                                            findViewById<LinearLayout>(R.id.selectedCodesView).removeViewAt(index)
                                            selectedCodes.remove(selectedCode)
                                        }
                                    }
                                }
                            }
                            findViewById<LinearLayout>(R.id.selectedCodesView).addView(adapterView)
                            pos++
                        }
                    } catch (e: Exception) {
                        LogUtils.logException(e)
                    }
                })
            }
        }
    }
}
