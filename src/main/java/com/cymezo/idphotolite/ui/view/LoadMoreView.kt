/*
 * Shows a spinner and a text side by side, centred. startLoading and showError switch between the
 * two states by the spinner's visibility and the text. A tap in the error state first returns the
 * row to loading and then calls the retry listener, so the caller only calls showError again when
 * the retry fails.
 */
package com.cymezo.idphotolite.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A list row that shows either a spinner while loading or an error text whose tap retries.
 */
class LoadMoreView(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val progress = ProgressBar(context)
    private val message = TextView(context)
    /**
     * Null until setRetryListener is called. A tap then still switches to loading but calls
     * nothing.
     */
    private var retryListener: (() -> Unit)? = null

    init {
        gravity = Gravity.CENTER
        orientation = HORIZONTAL
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener {
            // Only the error state retries; taps while loading are ignored.
            if (progress.visibility != View.VISIBLE) {
                // Switching before the callback puts a second tap in the loading state, where it
                // is ignored, so one tap gives exactly one retry.
                startLoading()
                retryListener?.invoke()
            }
        }
    }

    fun startLoading() {
        progress.visibility = View.VISIBLE
        message.text = "加载中…"
    }

    fun showError() {
        progress.visibility = View.GONE
        message.text = "加载失败，点击重试"
    }

    fun setRetryListener(listener: () -> Unit) {
        retryListener = listener
    }
}
