/*
 * Writes to Logcat under one tag: debug for messages, and warning or error for throwables with
 * their stack traces.
 */
package com.cymezo.idphotolite.util

import android.util.Log

object Logger {
    private const val TAG = "idphoto"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(error: Throwable) {
        Log.w(TAG, error)
    }

    fun e(error: Throwable) {
        Log.e(TAG, error.message, error)
    }
}
