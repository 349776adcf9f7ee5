/*
 * Wraps a list AlertDialog. setBackdrops must come before build, whose second item counts the
 * backdrops, and show does nothing until build has run.
 */
package com.cymezo.idphotolite.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.cymezo.idphotolite.bean.photo.Backdrop

/**
 * Asks what to save: choice 0 is the chosen backdrop only, choice 1 every backdrop of the spec.
 */
class PayMoreDialog(private val context: Context) {
    private var backdrops: List<Backdrop> = listOf()
    private var dialog: AlertDialog? = null
    private var onSelect: ((Int) -> Unit)? = null

    fun setBackdrops(backdrops: List<Backdrop>) {
        this.backdrops = backdrops
    }

    /**
     * The count is fixed when build runs: 4 backdrops make the second item end in （4种）, and a
     * later setBackdrops does not change it.
     */
    fun build() {
        dialog = AlertDialog.Builder(context)
            .setTitle("保存证件照")
            .setItems(arrayOf("保存当前背景", "保存全部背景（${backdrops.size}种）")) { _, which ->
                onSelect?.invoke(which)
            }
            .create()
    }

    fun setOnSelectListener(listener: (Int) -> Unit) {
        onSelect = listener
    }

    fun show() {
        dialog?.show()
    }
}
