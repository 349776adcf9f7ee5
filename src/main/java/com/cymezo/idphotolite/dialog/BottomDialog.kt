/*
 * Dialog whose window, once shown, spans the full width, wraps its height, drops decor padding and
 * sits at the bottom of the screen.
 */
package com.cymezo.idphotolite.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import com.cymezo.idphotolite.R

open class BottomDialog(val activity: Context) : Dialog(activity, R.style.full_screen_dialog) {
  override fun show() {
    super.show()
    window?.apply {
      setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
      decorView.setPadding(0, 0, 0, 0)
      val attributes = attributes
      attributes.gravity = Gravity.BOTTOM
      this.attributes = attributes
    }
  }

  /**
   * Shows the dialog once so onCreate builds the content, then dismisses it, and returns this so
   * setup calls can chain.
   */
  fun showAndDismiss(): BottomDialog {
    show()
    dismiss()
    return this
  }
}
