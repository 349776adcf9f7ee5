/*
 * Small Context and Paint extensions: the compat calls pick the right resource lookup for the
 * running Android version, and applySmoothing turns on three drawing flags in one call.
 */
package com.cymezo.idphotolite.util

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

fun Context.getColorCompat(id: Int): Int = ContextCompat.getColor(this, id)

fun Context.getDrawableCompat(id: Int): Drawable? = ContextCompat.getDrawable(this, id)

/** Smooth edges and smooth bitmap scaling, for paints that draw shapes and images. */
fun Paint.applySmoothing() {
    isAntiAlias = true
    isFilterBitmap = true
    isDither = true
}
