/*
 * A process-wide singleton that holds bitmaps between screens, so what one activity sets the next
 * one reads. setMask derives the ALPHA_8 mask once; getAlphaMask prefers the saved edit over it;
 * saveEditResult stores the edit only after setChanged(true). The getters with !! throw when
 * called before their setter or after clear.
 */
package com.cymezo.idphotolite.util

import android.graphics.Bitmap
import com.cymezo.idphotolite.bean.photo.Backdrop

/**
 * The photo being given a new background, shared by ChangeBackgroundActivity and
 * PreviewEditActivity: the loaded photo, the server's back and mask images, and the mask that the
 * edit screen saved. The composite is always made from getAlphaMask().
 */
object PhotoCache {
    private var origin: Bitmap? = null
    private var back: Bitmap? = null
    private var mask: Bitmap? = null
    private var alphaMask: Bitmap? = null
    private var editMask: Bitmap? = null
    /**
     * Set by the edit screen; saveEditResult reads it, and clear sets it back to false.
     */
    private var changed = false

    fun setOrigin(bitmap: Bitmap) {
        origin = bitmap
    }

    fun getOrigin(): Bitmap? = origin

    fun setBack(bitmap: Bitmap?) {
        back = bitmap
    }

    fun getBackImage(): Bitmap? = back

    /**
     * The server's mask image; its ALPHA_8 form is made once, here.
     */
    fun setMask(bitmap: Bitmap?) {
        mask = bitmap
        // A null bitmap clears the derived mask too.
        alphaMask = bitmap?.let { BitmapUtils.extractMask(it) }
    }

    /**
     * The edited mask once one was saved, else the server's, as ALPHA_8.
     */
    fun getAlphaMask(): Bitmap? = editMask ?: alphaMask

    /**
     * The mask an edit starts from.
     */
    fun getEditMask(): Bitmap = getAlphaMask()!!

    // 编辑页面

    fun getSourceBitmap(): Bitmap = back!!

    /**
     * The server's mask image, from which the edit screen takes its mask.
     */
    fun getPhotoBitmap(): Bitmap? = mask

    /**
     * The image shown through the mask on the given backdrop: the back image, one for every backdrop.
     */
    fun getBackdropImage(backdrop: Backdrop): Bitmap = back!!

    fun getSavedMask(): Bitmap? = editMask

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    /**
     * Only a changed edit ("ok") replaces the saved mask; after setChanged(false) ("cancel") the
     * earlier one stays. The result image is not kept: the composite is remade from the mask.
     */
    fun saveEditResult(result: Bitmap?, mask: Bitmap?) {
        if (!changed) return
        editMask = mask
    }

    /**
     * Drops the server's images and the edits, keeping the loaded photo.
     */
    fun clear() {
        // origin is left as it is, so a new server round can start from the same photo.
        back = null
        mask = null
        alphaMask = null
        editMask = null
        changed = false
    }

    /**
     * Same as clear, so origin is kept here too.
     */
    fun reset() {
        clear()
    }
}
