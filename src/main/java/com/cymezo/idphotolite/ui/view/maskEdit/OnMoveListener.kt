/*
 * Callback interface that MaskEditView stores and passes on to its DragHelper for stroke progress.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

/**
 * Told of each stroke step (a point in mask pixels and the view pixels per mask pixel) and of the
 * stroke's end.
 */
interface OnMoveListener {
    fun onMove(x: Float, y: Float, ratio: Float)

    fun onEnd()
}
