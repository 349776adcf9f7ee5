/*
 * Holds an optional RevokeListener and forwards each enable state to it. With no listener, the
 * state is dropped.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

/**
 * Passes AlphaMaker's undo or redo availability on to the RevokeListener that the screen set.
 */
class MaskEditController {
    var listener: RevokeListener? = null

    fun onChanged(enable: Boolean) {
        listener?.onStateChanged(enable)
    }
}
