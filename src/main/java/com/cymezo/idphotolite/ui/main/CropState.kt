/*
 * Plain getters and setters over one lazily made instance, shared by ui.main and the Crop object.
 * init and reset are the only methods that change several fields at once.
 */
package com.cymezo.idphotolite.ui.main

import android.graphics.Bitmap

/**
 * Bitmaps of the crop screen: cropBitmap is the server's cut, originBitmap the source photo.
 * cropped is true once cropBitmap holds a cut; mirrored is true once the picture has been mirrored.
 */
class CropState private constructor() {

    private var cropBitmap: Bitmap? = null
    private var originBitmap: Bitmap? = null
    /**
     * This is null until init or reset runs, and false after that until a cut is stored.
     */
    private var cropped: Boolean? = null
    private var mirrored = false

    fun getCropBitmap(): Bitmap? = cropBitmap

    fun setCropBitmap(cropBitmap: Bitmap?) {
        this.cropBitmap = cropBitmap
    }

    fun getOriginBitmap(): Bitmap? = originBitmap

    fun setOriginBitmap(originBitmap: Bitmap?) {
        this.originBitmap = originBitmap
    }

    fun getCropped(): Boolean? = cropped

    fun setCropped(cropped: Boolean?) {
        this.cropped = cropped
    }

    fun isMirrored(): Boolean = mirrored

    fun setMirrored(mirrored: Boolean) {
        this.mirrored = mirrored
    }

    /**
     * Fresh state for a new photo.
     */
    fun init() {
        reset()
        // init differs from reset only in that it also clears mirrored.
        mirrored = false
    }

    /**
     * Drops both bitmaps and the cut; the mirror flag stays, as the reset button keeps it.
     */
    fun reset() {
        cropBitmap = null
        originBitmap = null
        // cropped becomes false, not null, so after any reset the flag has a known value.
        cropped = false
    }

    companion object {
        /**
         * by lazy makes the single instance on first access, with synchronised initialisation, so
         * two threads still get the same object.
         */
        val instance: CropState by lazy { CropState() }
    }
}
