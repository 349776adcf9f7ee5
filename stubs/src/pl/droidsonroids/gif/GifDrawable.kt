// Stand-in for android-gif-drawable (pl.droidsonroids.gif): the real library is served, but its
// native decoder cannot load on the JVM. This one shows the first frame and does not animate.
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable

/** The first frame of the GIF resource [id]; start and stop only set isRunning. */
class GifDrawable(res: Resources, id: Int) :
    BitmapDrawable(res, BitmapFactory.decodeResource(res, id)), Animatable {
    private var running = false

    override fun start() {
        running = true
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running
}
