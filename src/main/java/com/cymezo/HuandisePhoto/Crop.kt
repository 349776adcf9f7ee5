package com.cymezo.HuandisePhoto

import android.graphics.Bitmap
import com.cymezo.idphotolite.ui.main.CropState

/**
 * This version's names for the crop state that ui.main keeps in CropState.instance: cropBitmap is
 * the server's cut (origin), originBitmap the source photo (origin2), cropped the cut channel and
 * mirrored the mirror flag.
 */
object Crop {
    private val state: CropState
        get() = CropState.instance

    var cropBitmap: Bitmap?
        get() = state.getOrigin()
        set(value) = state.setOrigin(value)

    var originBitmap: Bitmap?
        get() = state.getOrigin2()
        set(value) = state.setOrigin2(value)

    var cropped: Boolean?
        get() = state.getChannel()
        set(value) = state.setChannel(value)

    var mirrored: Boolean
        get() = state.isFlag()
        set(value) = state.setFlag(value)

    fun prepare() = state.init()

    fun reset() = state.reset()
}
