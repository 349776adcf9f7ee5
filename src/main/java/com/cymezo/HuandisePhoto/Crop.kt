/*
 * Every read and write goes through the shared CropState.instance, so Crop and the ui.main screens
 * always see the same bitmaps and flags. prepare clears the bitmaps, the cut and the mirror flag;
 * reset clears the bitmaps and the cut but keeps the mirror flag.
 */
package com.cymezo.HuandisePhoto

import android.graphics.Bitmap
import com.cymezo.idphotolite.ui.main.CropState

/**
 * This version's view of the crop state that ui.main keeps in CropState.instance: cropBitmap is
 * the server's cut, originBitmap the source photo, cropped whether a cut is held and mirrored the
 * mirror flag.
 */
object Crop {
    private val state: CropState
        get() = CropState.instance

    var cropBitmap: Bitmap?
        get() = state.getCropBitmap()
        set(value) = state.setCropBitmap(value)

    var originBitmap: Bitmap?
        get() = state.getOriginBitmap()
        set(value) = state.setOriginBitmap(value)

    var cropped: Boolean?
        get() = state.getCropped()
        set(value) = state.setCropped(value)

    var mirrored: Boolean
        get() = state.isMirrored()
        set(value) = state.setMirrored(value)

    fun prepare() = state.init()

    fun reset() = state.reset()
}
