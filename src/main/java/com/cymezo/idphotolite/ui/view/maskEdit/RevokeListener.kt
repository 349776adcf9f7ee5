/*
 * Single-method callback that MaskEditView uses for both its undo state and its redo state.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

/**
 * Told whether undo (or redo) is possible now.
 */
interface RevokeListener {
    fun onStateChanged(enable: Boolean)
}
