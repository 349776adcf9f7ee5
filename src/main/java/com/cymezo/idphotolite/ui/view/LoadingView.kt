/*
 * Inflates its own layout and starts an animated GIF as soon as it is built; callers can swap the
 * GIF or set the message text.
 */
package com.cymezo.idphotolite.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.cymezo.idphotolite.R
import kotlinx.android.synthetic.main.loading_layout.view.*
import pl.droidsonroids.gif.GifDrawable

class LoadingView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {
    init {
        View.inflate(context, R.layout.loading_layout, this)
        loadGif(R.drawable.loading)
    }

    fun showMessage(text: String) {
        message.text = text
    }

    fun loadGif(name: Int) {
        // The resource must load as a GifDrawable, or the cast below throws.
        gifHolder.setImageResource(name)
        (gifHolder.drawable as GifDrawable).start()
    }
}
