package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.brarinor.saintgobain.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Coroutine error handler for image requests of the invoice screens. It hides the activity's progress
 * view and toasts the exception message, or the generic error string when the message is null.
 */
class ImageRequestExceptionHandler (key: CoroutineContext.Key<*>, private val activity : Activity) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        activity.findViewById<ProgressBar>(R.id.progressView).visibility = View.GONE
        var message = exception.localizedMessage
        if(message == null)
            message = activity.getString(R.string.some_err);
        Toast.makeText(activity, message,Toast.LENGTH_SHORT).show()

    }
}
