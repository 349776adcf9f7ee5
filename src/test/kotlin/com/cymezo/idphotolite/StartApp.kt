/*
 * Starts the stub backend, points the app's "host" preference at it and launches the main
 * activity. It then prints the visible text and list sizes of the view tree and writes a PNG of
 * the window. Native graphics mode lets draw produce real pixels for the picture.
 */
package com.cymezo.idphotolite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.ui.main.MainActivity
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the stub backend on 127.0.0.1, "host"
 * pointed at it, the launcher under Robolectric; prints what the first screen shows and saves a
 * picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test
  fun start() {
    val host = StubServer().start()
    Prefs.put("host", host)
    println("stub backend: $host")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // 50 rounds of idling with 100 ms sleeps, about 5 s, let background loads post their results
    // to the main thread.
    for (i in 0 until 50) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(100)
    }
    val root = activity.window.decorView
    println("screen: ${activity.javaClass.name}, title \"${activity.title}\"")
    show(root, "  ")
    // Uses the decor view's laid-out size; createBitmap throws if either side is 0.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target/start-screen.png").absoluteFile
    // PNG is lossless, so the quality of 100 has no effect.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("picture: $file")
  }

  /**
   * Walks the tree depth first and skips invisible or gone views together with their whole
   * subtree. It prints non-empty TextViews, including Buttons, and the row count of RecyclerViews,
   * indenting each level two more spaces.
   */
  private fun show(view: View, indent: String) {
    if (view.visibility != View.VISIBLE) return
    when (view) {
      is TextView -> if (view.text.isNotEmpty()) println("$indent${view.javaClass.simpleName}: ${view.text}")
      is RecyclerView -> println("$indent${view.javaClass.simpleName}: ${view.adapter?.itemCount ?: 0} rows")
    }
    if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
  }
}
