/*
 * An AlertDialog made by its Builder. The Builder only records settings, and create() applies them
 * to a new dialog each time it is called.
 */
package com.cymezo.idphotolite.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.cymezo.idphotolite.util.Action

/**
 * A message with up to two buttons, made by its Builder. A button whose text is null shows the
 * system's OK or Cancel; a button never set is not shown. Either button closes the dialog after
 * its action.
 */
class ConfirmDialog private constructor(context: Context) : AlertDialog(context) {

  class Builder(private val context: Context) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    /**
     * A pair with null text still shows the button, with the system label; a null pair means no
     * button at all.
     */
    private var positive: Pair<String?, Action?>? = null
    private var negative: Pair<String?, Action?>? = null
    /**
     * The dialog is cancelable by default.
     */
    private var cancelable = true

    fun setTitle(title: CharSequence?): Builder {
      this.title = title
      return this
    }

    fun setMessage(message: CharSequence?): Builder {
      this.message = message
      return this
    }

    fun setPositiveButton(text: String?, action: Action?): Builder {
      positive = text to action
      return this
    }

    fun setNegativeButton(text: String?, action: Action?): Builder {
      negative = text to action
      return this
    }

    fun setCancelable(cancelable: Boolean): Builder {
      this.cancelable = cancelable
      return this
    }

    /**
     * The settings are read when create runs, so later Builder calls do not change a dialog that
     * has already been made.
     */
    fun create(): ConfirmDialog {
      val dialog = ConfirmDialog(context)
      dialog.setTitle(title)
      dialog.setMessage(message)
      // Each listener ignores the dialog and the index and runs the action only if one was given.
      positive?.let { (text, action) ->
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text ?: context.getString(android.R.string.ok)) { _, _ -> action?.invoke() }
      }
      negative?.let { (text, action) ->
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text ?: context.getString(android.R.string.cancel)) { _, _ -> action?.invoke() }
      }
      // With false, the back key and outside touches no longer close the dialog, so only the
      // buttons do.
      dialog.setCancelable(cancelable)
      return dialog
    }
  }
}
