/*
 * Carries one crop round trip in a shared holder. The caller sets the source bitmap, the crop
 * screen stores its result and marks it confirmed, and the caller then reads both back.
 */
package com.cymezo.HuandisePhoto

import android.graphics.Bitmap

/**
 * Hands a bitmap to ImgCropActivity and its cropped result back. Handing a new bitmap drops the
 * previous result, so a cancelled crop does not return an earlier confirmation.
 */
class CropHolder {
    private var bitmap: Bitmap? = null
    private var croppedBitmap: Bitmap? = null
    private var isConfirmed = false

    val confirmed: Boolean
        get() = isConfirmed

    fun getBitmap(): Bitmap? = bitmap

    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        croppedBitmap = null
        isConfirmed = false
    }

    fun getCroppedBitmap(): Bitmap? = croppedBitmap

    fun setCroppedBitmap(bitmap: Bitmap) {
        croppedBitmap = bitmap
    }

    fun setConfirmed(confirmed: Boolean) {
        isConfirmed = confirmed
    }

    companion object {
        /**
         * There is one shared instance for the whole process, so a round that skips setBitmap sees
         * the previous round's result and confirmation.
         */
        val holder = CropHolder()
    }
}
