/*
 * Logs results at debug level and throwables at error level, all under one tag.
 */
package com.brarinor.saintgobain.utils

import android.util.Log

object LogUtils {
    private const val TAG = "SaintGobain"

    fun logResult(message: String?) {
        Log.d(TAG, message ?: "")
    }

    fun logException(e: Throwable) {
        Log.e(TAG, e.message ?: e.toString(), e)
    }
}
