/*
 * Non-cancelable dialog that plays an animated GIF above a message. showAnimation calls show
 * first, so onCreate has inflated the views it then fills.
 */
package com.cymezo.idphotolite.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.cymezo.idphotolite.R
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class LoadingDialog(context: Context) : Dialog(context, R.style.normal_dialog) {
  override fun onCreate(savedInstanceState: Bundle?) {
    setContentView(R.layout.image_dialog)
    setCancelable(false)
  }

  fun showAnimation(imageRes: Int, message: String) {
    show()
    findViewById<GifImageView>(R.id.image).setImageResource(imageRes)
    (findViewById<GifImageView>(R.id.image).drawable as GifDrawable).start()
    findViewById<TextView>(R.id.text).text = message
  }
}
