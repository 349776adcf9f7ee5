package com.cymezo.idphotolite.ui.view.maskEdit

/**
 * Hands each Boolean it is given to onChanged on the given controller.
 */
internal class MaskEditViewSecondCallback(maskEditView: MaskEditController) : (Boolean) -> Unit {
    private val maskEditView: MaskEditController

    override fun invoke(p: Boolean) {
        maskEditView.onChanged(p)
    }

    init {
        this.maskEditView = maskEditView
    }
}
