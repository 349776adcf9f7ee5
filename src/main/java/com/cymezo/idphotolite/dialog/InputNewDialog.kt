/*
 * An AlertDialog with a single-line EditText as its view. Its buttons are registered in init with
 * the system labels, and setTexts can relabel them once the dialog is shown.
 */
package com.cymezo.idphotolite.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * Asks for one line of text: a title, an input with a hint, cancel and OK. OK hands the text to
 * the listener and closes; cancel only closes.
 */
class InputNewDialog(context: Context) : AlertDialog(context) {

  interface InputListener {
    fun onInput(text: String?)
  }

  private var listener: InputListener? = null
  private val input = EditText(context)

  init {
    input.setSingleLine()
    setView(input)
    // The handler is empty because AlertDialog closes itself after any button, so nothing more is
    // needed.
    setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
    // The text comes from toString, so an empty field reaches the listener as an empty string and
    // never as null.
    setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
      listener?.onInput(input.text.toString())
    }
  }

  /** Read when OK is tapped, so it can be replaced at any time. */
  fun setListener(listener: InputListener?) {
    this.listener = listener
  }

  /** The title and the two buttons' texts; call after show(), when the buttons exist. */
  fun setTexts(title: String, cancel: String, ok: String) {
    setTitle(title)
    // getButton returns null before show(), so these safe calls leave the labels unchanged at that
    // point.
    getButton(DialogInterface.BUTTON_NEGATIVE)?.text = cancel
    getButton(DialogInterface.BUTTON_POSITIVE)?.text = ok
  }

  fun setHint(hint: String) {
    input.hint = hint
  }
}
