// Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif): the real library is
// served, but its native decoder cannot load on the JVM. An ImageView whose image resources
// (setImageResource and android:src) become a GifDrawable showing the first frame.
package pl.droidsonroids.gif

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView

class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    init {
        val src = attrs?.getAttributeResourceValue(ANDROID_NS, "src", 0) ?: 0
        if (src != 0) setImageResource(src)
    }

    /** A resource that does not decode as an image is shown as ImageView shows it. */
    override fun setImageResource(resId: Int) {
        // Any image that decodes, PNG or JPEG included, becomes a GifDrawable here; the real view
        // wraps only GIF data.
        if (BitmapFactory.decodeResource(resources, resId) == null) {
            super.setImageResource(resId)
        } else {
            setImageDrawable(GifDrawable(resources, resId))
        }
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
