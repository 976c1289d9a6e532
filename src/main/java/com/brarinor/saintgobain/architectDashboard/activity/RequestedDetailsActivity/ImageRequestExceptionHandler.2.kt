package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import com.brarinor.saintgobain.R

/**
 * Coroutine exception handler for image requests. It hides the progress bar and shows the
 * exception message in a toast.
 */
class ImageRequestExceptionHandler(key: CoroutineContext.Key<*>,private val activity: RejectedRequestDetailsActivity):AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // Views are touched here, so the failing coroutine's handler must run on the main thread.
        activity.findViewById<ProgressBar>(R.id.progressView)!!.visibility = View.GONE
        // Exceptions without a message fall back to the some_err string.
        val errorMessage = exception.localizedMessage ?: activity.getString(R.string.some_err)
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
    }


}
