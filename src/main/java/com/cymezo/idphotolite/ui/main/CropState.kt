package com.cymezo.idphotolite.ui.main

import android.graphics.Bitmap

/**
 * Bitmaps of the crop screen: origin is the server's cut, origin2 the source photo. channel is
 * true once origin holds a cut; flag is true once the picture has been mirrored.
 */
class CropState private constructor() {

    private var origin: Bitmap? = null
    private var origin2: Bitmap? = null
    private var channel: Boolean? = null
    private var flag = false

    fun getOrigin(): Bitmap? = origin

    fun setOrigin(origin: Bitmap?) {
        this.origin = origin
    }

    fun getOrigin2(): Bitmap? = origin2

    fun setOrigin2(origin2: Bitmap?) {
        this.origin2 = origin2
    }

    fun getChannel(): Boolean? = channel

    fun setChannel(channel: Boolean?) {
        this.channel = channel
    }

    fun isFlag(): Boolean = flag

    fun setFlag(flag: Boolean) {
        this.flag = flag
    }

    /**
     * Fresh state for a new photo.
     */
    fun init() {
        reset()
        flag = false
    }

    /**
     * Drops both bitmaps and the cut; the mirror flag stays, as the reset button keeps it.
     */
    fun reset() {
        origin = null
        origin2 = null
        channel = false
    }

    companion object {
        val instance: CropState by lazy { CropState() }
    }
}
