/*
 * Small stateless helpers for pixel sizes, screen size, digit parsing and the app's version name.
 */
package com.cymezo.idphotolite.util

import android.content.Context
import com.cymezo.idphotolite.App

object AppUtil {
    /** dp to whole pixels, rounded, with the app's screen density. */
    fun dip2px(dp: Float): Int =
        (dp * App.context().resources.displayMetrics.density + 0.5f).toInt()

    /** The screen's width and height in pixels. */
    fun getDeviceWH(context: Context): IntArray {
        // These are the current display metrics, so width and height swap when the screen rotates.
        val metrics = context.resources.displayMetrics
        return intArrayOf(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * The number that the digits of [s] make, e.g. "300" or "300dpi" gives 300 and "1.0.5" gives
     * 105; no digits, or too many for an Int, give 0.
     */
    fun parsePpi(s: String): Int = s.filter { it in '0'..'9' }.toIntOrNull() ?: 0

    /**
     * A package may declare no version name; that case gives an empty string.
     */
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
