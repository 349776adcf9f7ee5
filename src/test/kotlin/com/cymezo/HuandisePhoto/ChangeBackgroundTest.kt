/*
 * Robolectric tests, with native graphics, of ChangeBackgroundActivity against a StubServer whose
 * address goes into Prefs under host before each test. openPhoto writes a synthetic photo to the
 * cache dir and starts the activity on its path; pickBlue then waits for the color list and picks
 * the first color. The tests check that a second pick reuses the cached result, that reset forces
 * a new round, that each save choice orders the expected backdrops, that failed loads end in
 * dialogs with no stray Rx errors, and that BitmapUtils.compose mixes photo, mask and gradient.
 */
package com.cymezo.HuandisePhoto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.ui.view.ColorListView
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.stub.StubServer
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import com.cymezo.idphotolite.ui.payScreenOrder
import com.cymezo.idphotolite.ui.waitFor
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Pixel colors the tests compare against: the first pick's backdrop, the photo's ground and its
 * figure.
 */
const val BLUE = 0xFF438EDB.toInt()
const val GROUND = 0xFFEBEBEB.toInt()
const val FIGURE = 0xFF1E1E1E.toInt()

/**
 * Null when the image view holds no bitmap drawable, so waitFor checks can poll it before anything
 * is shown.
 */
fun shown(a: ChangeBackgroundActivity): Bitmap? =
    (a.findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap

/** J6 opened on a dark figure (x 20..40, y 20..70) on a light 60x80 ground. */
fun openPhoto(): ActivityController<ChangeBackgroundActivity> {
    val photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)
    photo.eraseColor(GROUND)
    Canvas(photo).drawRect(20f, 20f, 40f, 70f, Paint().apply { color = FIGURE })
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "me.png")
    // PNG is lossless, so the activity decodes exactly these pixels.
    file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Robolectric.buildActivity(
        ChangeBackgroundActivity::class.java, Intent().putExtra("path", file.path)
    ).setup()
}

fun colors(a: ChangeBackgroundActivity): ColorListView = a.findViewById(R.id.colorListView)

/** J6 up to the first pick: the figure on blue. */
fun pickBlue(): ActivityController<ChangeBackgroundActivity> {
    val controller = openPhoto()
    val a = controller.get()
    waitFor { colors(a).childCount == 6 }
    colors(a).getChildAt(0).performClick()
    // (5,5) lies outside the figure, so it shows the backdrop rather than the photo.
    waitFor { shown(a)?.getPixel(5, 5) == BLUE }
    return controller
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChangeBackgroundTest {
    private val stub = StubServer()

    @Before
    fun start() = Prefs.put("host", stub.start())

    @After
    fun stop() = stub.stop()

    @Test
    fun picksRecomposeAndBothChoicesOrder() {
        val a = pickBlue().get()
        // (30,40) lies inside the figure, which the mask keeps over any backdrop.
        assertEquals(FIGURE, shown(a)!!.getPixel(30, 40))
        // the second pick is composed at once, from the cache, with no new upload
        a.findViewById<ColorListView>(R.id.colorListView).getChildAt(1).performClick()
        assertEquals(Color.WHITE, shown(a)!!.getPixel(5, 5))
        assertEquals(FIGURE, shown(a)!!.getPixel(30, 40))
        // after reset the next pick uploads and composes anew
        a.findViewById<android.view.View>(R.id.reset).performClick()
        colors(a).getChildAt(1).performClick()
        waitFor { shown(a)?.getPixel(5, 5) == Color.WHITE }
        assertEquals(FIGURE, shown(a)!!.getPixel(30, 40))

        // Pairs of save-dialog item and the backdrop count expected in the order.
        for ((choice, count) in listOf(0 to 1, 1 to 6)) {
            a.findViewById<android.view.View>(R.id.save).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, 0)
            val order = payScreenOrder(a)
            assertEquals(count, order.photo.backdrops.size)
            if (choice == 0) assertEquals(0xFFFFFF, order.photo.backdrops[0].startColor)
        }
    }

    @Test
    fun failedLoadsShowTheirDialogs() {
        // the upload fails: its error dialog, on the main thread
        val a = openPhoto().get()
        waitFor { colors(a).childCount == 6 }
        // Stopped after the colors arrive, so only the upload for the pick fails.
        stub.stop()
        colors(a).getChildAt(0).performClick()
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Not a ConfirmDialog, which would be the retry dialog.
        assertTrue(ShadowDialog.getLatestDialog() !is ConfirmDialog)
        // the spec fails: the retry dialog, and no error left unhandled (on a device, a crash)
        val unhandled = mutableListOf<Throwable>()
        // Collects errors that reach RxJava's global handler instead of its default handling.
        RxJavaPlugins.setErrorHandler { unhandled += it }
        openPhoto()
        waitFor { ShadowDialog.getLatestDialog() is ConfirmDialog }
        // Runs queued main-thread work so that late errors arrive before the handler is reset.
        shadowOf(Looper.getMainLooper()).idle()
        RxJavaPlugins.reset()
        assertEquals(emptyList<Throwable>(), unhandled)
    }

    @Test
    fun composeKeepsTheMaskedPhotoOverTheBackdropGradient() {
        val photo = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val mask = Bitmap.createBitmap(2, 3, Bitmap.Config.ALPHA_8)
        // Only (1,1) is opaque in the mask, so only there does the photo's red show.
        mask.setPixel(1, 1, Color.argb(255, 0, 0, 0))
        val out = BitmapUtils.compose(photo, mask, Backdrop(0x000000, 0x0000FF, "g"))
        assertEquals(Color.RED, out.getPixel(1, 1))
        // Elsewhere the backdrop shows, with the gradient going from black at the top row to blue
        // at the bottom row.
        assertEquals(Color.BLACK, out.getPixel(0, 0))
        assertEquals(Color.BLUE, out.getPixel(0, 2))
    }
}
