/*
 * Builds its views in code in onCreate, which Dialog runs once, on the first show(), and keeps
 * them in lateinit fields. Calling setTexts, setInputType or reset before that throws. OK hands
 * the text to the listener and closes the dialog. The dialog never writes Prefs itself; it only
 * reads the stored value in reset.
 */
package com.cymezo.idphotolite.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.util.Prefs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Edits the value stored under a Prefs key (set with setKey). The views exist only after show(),
 * so setTexts, setInputType and reset are called after it.
 */
class HostInputDialog(private val activity: Context) : Dialog(activity, R.style.normal_dialog) {
    private var listener: InputListener? = null
    /**
     * This is read at each reset, so setKey must come before reset to show the right value.
     */
    private var key = ""
    private lateinit var titleView: TextView
    private lateinit var inputLayout: TextInputLayout
    private lateinit var input: TextInputEditText
    private lateinit var cancelButton: Button
    private lateinit var okButton: Button

    interface InputListener {
        fun onInput(input: String?)
        fun onLayout(layout: TextInputLayout?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are made with the activity, whose app theme the material views need.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(padding, padding, padding, padding)
        titleView = TextView(activity)
        root.addView(titleView)
        inputLayout = TextInputLayout(activity)
        input = TextInputEditText(inputLayout.context)
        // Adding the edit text as a child makes it the layout's EditText, which the layout's hint
        // and error then belong to.
        inputLayout.addView(input)
        root.addView(inputLayout)
        val buttons = LinearLayout(activity)
        cancelButton = Button(activity)
        // Cancel closes the dialog without calling the listener.
        cancelButton.setOnClickListener { dismiss() }
        okButton = Button(activity)
        okButton.setOnClickListener {
            // The listener runs before dismiss, with the field's text as typed.
            listener?.onInput(input.text?.toString())
            dismiss()
        }
        buttons.addView(cancelButton)
        buttons.addView(okButton)
        root.addView(buttons)
        setContentView(root)
        // This runs after setContentView, so the listener gets a layout that is already in the
        // dialog. A listener set after the first show() misses this call, because onCreate does
        // not run again.
        listener?.onLayout(inputLayout)
    }

    fun setListener(listener: InputListener?) {
        this.listener = listener
    }

    fun setKey(key: String) {
        this.key = key
    }

    fun setTexts(title: String, negative: String, positive: String) {
        titleView.text = title
        cancelButton.text = negative
        okButton.text = positive
    }

    fun setInputType(type: Int) {
        input.inputType = type
    }

    /** Fills the input with the value now stored under the key. */
    fun reset() {
        // Clears any error that an earlier attempt left on the layout.
        inputLayout.error = null
        val value = Prefs.get(key)
        input.setText(value)
        // Moves the cursor to the end: a stored value of 20 characters puts it at index 20.
        input.setSelection(value.length)
    }
}
