/*
 * Stateless helpers for pinch and drag handling: two-pointer distance and midpoint from a
 * MotionEvent, plus matrix and number helpers.
 */
package com.cymezo.idphotolite.util

import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Touch and matrix helpers shared by ImageCropView and DragHelper.
 */

/** Reads one entry (e.g. Matrix.MSCALE_X) of the matrix, using values as scratch space. */
fun getMatrixValue(matrix: Matrix, values: FloatArray, index: Int): Float {
    // values needs at least nine entries, the count Matrix.getValues fills.
    matrix.getValues(values)
    return values[index]
}

/** Distance between the first two pointers. */
fun MotionEvent.calculateDistance(): Double {
    // Needs two pointers down; pointers at (0,0) and (3,4) give 5.
    val dx = (getX(0) - getX(1)).toDouble()
    val dy = (getY(0) - getY(1)).toDouble()
    return sqrt(dx * dx + dy * dy)
}

/** Midpoint of the first two pointers. */
fun MotionEvent.center(): PointF = PointF((getX(0) + getX(1)) / 2, (getY(0) + getY(1)) / 2)

/** Keeps value within [lower, upper]. */
fun clamp(lower: Float, upper: Float, value: Float): Float = max(lower, min(upper, value))

fun squared(value: Float): Float = value * value
