package com.brarinor.saintgobain.controller

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import com.android.volley.RequestQueue
import com.brarinor.saintgobain.SaintGobainApplication

object MainController {

    /**
     * True while the device has a connected network.
     */
    fun isOnline(): Boolean {
        val manager = SaintGobainApplication.application!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The application's request queue. Screens add their requests here, tagged with themselves where
     * they cancel them when destroyed.
     */
    val requestQueue: RequestQueue
        get() = SaintGobainApplication.application!!.requestQueue

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Hands a report's link to the system DownloadManager, titled with the report's name.
     */
    fun downloadRegisteredReport(uri: Uri?, reportName: String) {
        val request = DownloadManager.Request(uri)
            .setTitle(reportName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        val manager = SaintGobainApplication.application!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        manager.enqueue(request)
    }
}
