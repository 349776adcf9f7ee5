/*
 * Shows short toasts from a message, a string resource or a throwable; every path ends in the
 * String overload on App.context().
 */
package com.cymezo.idphotolite.util

import android.widget.Toast
import com.cymezo.idphotolite.App

/** Short toasts on the app's context; call on the main thread. */
object ToastUtil {
    fun show(message: String) {
        Toast.makeText(App.context(), message, Toast.LENGTH_SHORT).show()
    }

    fun show(stringId: Int) = show(App.context().getString(stringId))

    /** Shows the error's message, which for a failed server answer is the server's own text. */
    fun show(error: Throwable) = show(error.localizedMessage ?: error.toString())
}
