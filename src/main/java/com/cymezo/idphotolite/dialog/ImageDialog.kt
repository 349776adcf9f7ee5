/*
 * Dialog showing an image, a name and description, a close icon and an optional text button.
 * onCreate inflates the layout and wires the clicks: close dismisses, the image runs action, and
 * the button logs an analytics event before running onButton. The setters look views up in that
 * layout, so they work only after onCreate has run, for example after show.
 */
package com.cymezo.idphotolite.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.util.Analytics
import com.cymezo.idphotolite.util.getColorCompat

class ImageDialog(context: Context) : Dialog(context, R.style.normal_dialog) {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.dialog_image)

    findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }
    findViewById<ImageView>(R.id.image).setOnClickListener { action?.invoke() }
    findViewById<TextView>(R.id.textView).setOnClickListener {
      Analytics.logEvent("026")
      onButton?.invoke()
    }

    // Called with no arguments, text is null, so the button region starts hidden until setButton
    // gets text.
    setButton()
  }

  fun hideClose() { findViewById<ImageView>(R.id.close).visibility = View.GONE }

  fun setButton(
    text: String? = null,
    color: Int = context.getColorCompat(R.color.White),
    background: Drawable? = null
  ) {
    // Blank text such as "  " hides the region. Otherwise background replaces the button's
    // background, so passing null clears it.
    if (text == null || text.isBlank()) findViewById<FrameLayout>(R.id.textRegion).visibility = View.GONE
    else {
      findViewById<FrameLayout>(R.id.textRegion).visibility = View.VISIBLE
      findViewById<TextView>(R.id.textView).text = text

      findViewById<TextView>(R.id.textView).background = background
      findViewById<TextView>(R.id.textView).setTextColor(color)
    }
  }

  fun setInfo(name: String, desc: String) {
    findViewById<TextView>(R.id.name).text = name
    findViewById<TextView>(R.id.desc).text = desc
  }

  fun setImage(drawable: Drawable) = findViewById<ImageView>(R.id.image).setImageDrawable(drawable)

  /**
   * Here and in the two setters below, null leaves the current image unchanged.
   */
  fun setImage(bitmap: Bitmap?) { bitmap?.let {findViewById<ImageView>(R.id.image).setImageBitmap(it)} }

  fun setCloseImage(id: Int?) { id?.let{ findViewById<ImageView>(R.id.close).setImageResource(it)} }

  fun setImage(id: Int?) { id?.let {findViewById<ImageView>(R.id.image).setImageResource(it)} }

  /**
   * When null, a tap on the image does nothing, and the same holds for onButton and the button.
   */
  var action: (() -> Unit)? = null

  var onButton: (() -> Unit)? = null
}
