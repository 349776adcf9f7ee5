/*
 * Adapts a MaskEditController to a (Boolean) -> Unit function, the form MaskEditView passes to
 * AlphaMaker as its redo-change listener.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

/**
 * Hands each Boolean it is given to onChanged on the given controller.
 */
internal class MaskEditViewRedoCallback(controller: MaskEditController) : (Boolean) -> Unit {
    private val controller: MaskEditController

    override fun invoke(p: Boolean) {
        controller.onChanged(p)
    }

    init {
        this.controller = controller
    }
}
