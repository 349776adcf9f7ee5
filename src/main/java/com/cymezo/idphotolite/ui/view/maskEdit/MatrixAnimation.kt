/*
 * Interpolates a target matrix linearly from one value to another over 200 ms with a
 * ValueAnimator. On every frame it writes the nine values into the matrix and then calls onUpdate.
 * setMatrix must be called before animate, or each frame computes values but changes nothing.
 * animate cancels any run in progress first, so a new animation starts from the given start, not
 * from where the old one stopped.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

import android.animation.ValueAnimator
import android.graphics.Matrix

/**
 * Moves a matrix from one value to another, element by element, calling onUpdate after each frame.
 */
class MatrixAnimation {
    private var matrix: Matrix? = null
    private var onUpdate: (() -> Unit)? = null
    private val from = FloatArray(9)
    private val to = FloatArray(9)
    private val values = FloatArray(9)
    private val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200)

    init {
        animator.addUpdateListener {
            val f = it.animatedValue as Float
            for (i in 0 until 9) {
                values[i] = from[i] + (to[i] - from[i]) * f
            }
            matrix?.setValues(values)
            onUpdate?.invoke()
        }
    }

    fun setMatrix(matrix: Matrix): MatrixAnimation {
        this.matrix = matrix
        return this
    }

    fun setOnUpdate(onUpdate: () -> Unit): MatrixAnimation {
        this.onUpdate = onUpdate
        return this
    }

    /**
     * start and end are copied at once, so the caller may change or reuse them after this returns;
     * start may even be the target matrix itself.
     */
    fun animate(start: Matrix, end: Matrix) {
        animator.cancel()
        start.getValues(from)
        end.getValues(to)
        animator.start()
    }

    fun stop() {
        animator.cancel()
    }
}
