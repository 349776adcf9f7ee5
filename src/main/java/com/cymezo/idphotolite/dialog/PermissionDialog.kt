/*
 * Two-button prompt with an optional title and centered tips text. onCreate inflates the layout
 * and then wires the buttons: cancel only dismisses, and confirm notifies the listener before
 * dismissing. The text setters look views up in that layout, so they need onCreate to have run
 * first.
 */
package com.cymezo.idphotolite.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.cymezo.idphotolite.R

//权限提醒
class PermissionDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {
    /**
     * When null, confirm just dismisses.
     */
    private var listener: InputDialogListener? = null

    //权限提醒
    constructor(context: Context) : this(context, R.style.trans_dialog)

    /**
     * Must run after setContentView, since the buttons exist only in the inflated layout.
     */
    private fun init() {
        findViewById<Button>(R.id.dialog_button_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.dialog_button_confirm).setOnClickListener {
            listener?.onConfirm()
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.dialog_new_permission)
        init()
    }

    override fun show() {
        super.show()
    }


    /**
     * Makes the title visible even when titleText is null, which shows an empty title.
     */
    fun showTitle(titleText: String?) {
        findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title).text = titleText

    }

    fun setListener(listener: InputDialogListener?) {
        this.listener = listener
    }

    /**
     * Left text goes to the cancel button and right text to the confirm button.
     */
    fun setShowText(btnLeft: String?, btnRight: String?) {
        findViewById<Button>(R.id.dialog_button_cancel).text = btnLeft
        findViewById<Button>(R.id.dialog_button_confirm).text = btnRight
    }

    /**
     * 显示放在中间的文本，如果没有设定，则隐藏此控件
     */
    fun showContent(titleText: String) {
        // Only the empty string hides the tips, so whitespace such as " " still shows.
        if (titleText.length == 0) {
            findViewById<TextView>(R.id.et_dialog_tips).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.et_dialog_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.et_dialog_tips).text = titleText
        }
    }

    fun hideTitle() {
        findViewById<TextView>(R.id.title).visibility = View.GONE
    }

    private fun hideInput() = Unit

    interface InputDialogListener {
        fun onConfirm()
    }

}
