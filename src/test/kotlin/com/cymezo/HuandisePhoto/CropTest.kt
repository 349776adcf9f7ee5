/*
 * Robolectric tests of cropping. cutMirrorOrderAndReset drives CropEditActivity against a
 * StubServer through choosing a size, mirroring, ordering, a failed cut and reset, and checks the
 * shared Crop state and the photo the order points to. The other tests launch ImgCropActivity with
 * a 3:4 PhotoSpec through the crop helper, or drive ImageCropView directly, and check the size and
 * content of the cropped bitmap. halves makes two-color bitmaps, so isBlue can tell which part of
 * the source ended up where.
 */
package com.cymezo.HuandisePhoto

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.cymezo.idphotolite.ui.payScreenOrder
import com.cymezo.idphotolite.ui.waitFor
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** Red on the left half (vertical) or the top half, blue on the other. */
private fun halves(w: Int, h: Int, vertical: Boolean): Bitmap {
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    b.eraseColor(Color.BLUE)
    // For halves(200, 300, true), red covers x below 100; otherwise red covers y below h/2 across
    // the full width.
    val right = if (vertical) w / 2f else w.toFloat()
    Canvas(b).drawRect(0f, 0f, right, if (vertical) h.toFloat() else h / 2f, Paint().apply { color = Color.RED })
    return b
}

/**
 * Thresholds rather than equality, so pixels blended by scaling still count.
 */
private fun isBlue(p: Int) = Color.blue(p) > 180 && Color.red(p) < 80

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropTest {

    @Test
    fun cutMirrorOrderAndReset() {
        // ServerSocket(0) takes a free port and use closes it again, leaving the port for the
        // stub.
        val stub = StubServer(ServerSocket(0).use { it.localPort })
        Prefs.put("host", stub.start())
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "me.png")
        file.outputStream().use { halves(200, 300, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = Robolectric.buildActivity(CropEditActivity::class.java, Intent().putExtra("path", file.path))
            .setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recylist)
        // Row 1 must be bound before its item view can be clicked below.
        waitFor { Crop.originBitmap != null && list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(5, list.adapter!!.itemCount)

        a.findViewById<View>(R.id.save).performClick()
        // Saving before any size is chosen only shows a toast.
        assertEquals("请选择裁剪大小", ShadowToast.getTextOfLatestToast())

        // 一寸: the server's cut is its pixel size
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item).performClick()
        waitFor { Crop.cropped == true }
        assertEquals(295, Crop.cropBitmap!!.width)
        assertEquals(413, Crop.cropBitmap!!.height)
        // (5,200) is at the left edge, which is red in this photo, so before mirroring it must not
        // be blue.
        assertTrue(!isBlue(Crop.cropBitmap!!.getPixel(5, 200)))

        a.findViewById<View>(R.id.edit).performClick()
        // Mirroring swaps the halves, so the same pixel turns blue.
        assertTrue(Crop.mirrored && isBlue(Crop.cropBitmap!!.getPixel(5, 200)))

        a.findViewById<View>(R.id.save).performClick()
        val order = payScreenOrder(a)
        assertTrue(order.price > 0)
        // ordered mirrored, as shown
        val photo = URL(order.photo.url).openStream().use { BitmapFactory.decodeStream(it) }
        assertTrue(isBlue(photo.getPixel(5, photo.height / 2)))

        // 二寸 can't be cut (no server), its retry dialog is closed: the order is still the 一寸 cut (990)
        stub.stop()
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.item).performClick()
        waitFor { ShadowDialog.getLatestDialog() is ConfirmDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Lets the dialog's dismissal and any follow-up on the main thread finish before the stub
        // restarts.
        shadowOf(Looper.getMainLooper()).idle()
        stub.start()
        a.findViewById<View>(R.id.save).performClick()
        assertEquals(990, payScreenOrder(a).price)

        a.findViewById<View>(R.id.reset).performClick()
        assertEquals(false, Crop.cropped)
        // Reset brings back the 200-pixel-wide original.
        assertEquals(200, Crop.originBitmap!!.width)
        a.findViewById<View>(R.id.save).performClick()
        assertEquals("请选择裁剪大小", ShadowToast.getTextOfLatestToast())
        // after reset a new cut is ordered as the photo now is, not mirrored
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item).performClick()
        waitFor { Crop.cropped == true }
        a.findViewById<View>(R.id.save).performClick()
        val again = URL(payScreenOrder(a).photo.url).openStream().use { BitmapFactory.decodeStream(it) }
        assertTrue(!isBlue(again.getPixel(5, again.height / 2)))
        stub.stop()
    }

    /**
     * A 300 by 400 spec, so crops are 3:4, width to height.
     */
    private val spec = PhotoSpec(
        specId = 1, backdrops = emptyList(), height = 400, width = 300, heightPixel = 0, widthPixel = 0,
        maxSize = null, minSize = null, name = "s", paper = null, ratios = emptyList(), printHint = null,
        sizeText = null, ppi = 300, format = null, count = 1, isHot = false, needCheck = false, price = 0,
        printPrice = 0, sort = 0, description = null
    )

    private fun crop(bitmap: Bitmap, confirm: Boolean): ImgCropActivity {
        CropHolder.holder.setBitmap(bitmap)
        val a = Robolectric.buildActivity(ImgCropActivity::class.java, Intent().putExtra("spec", spec))
            .setup().get()
        // Lets the view lay out before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<View>(if (confirm) R.id.confirm else R.id.cancel).performClick()
        assertTrue(a.isFinishing)
        // Confirm and cancel both end with result code 99; only confirm leaves a result intent.
        assertEquals(99, shadowOf(a).resultCode)
        return a
    }

    @Test
    fun confirmHandsBackTheBoxAndTheSpec() {
        val a = crop(halves(1000, 2000, false), true)
        val out = CropHolder.holder.getCroppedBitmap()!!
        assertEquals(1000, out.width)
        // The full width of 1000 sets the box: 1000 × 400 / 300 = 1333.3, kept as 1333.
        assertEquals(1333, out.height)
        // The crop holds both the red top and the blue bottom of the source.
        assertTrue(!isBlue(out.getPixel(500, 100)) && isBlue(out.getPixel(500, 1300)))
        assertEquals(spec, shadowOf(a).resultIntent.getParcelableExtra<PhotoSpec>("spec"))
    }

    @Test
    fun imageSetBeforeItsTargetCoversTheBox() {
        val image = halves(1000, 2000, false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = ImageCropView(activity, Robolectric.buildAttributeSet().build())
        view.setImage(image)
        // setImage comes before setTarget and before the view is attached, which is the order this
        // test covers.
        view.setTarget(1000, 1333)
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        val out = view.croppedImage(image)
        // Opaque red at the top shows the image reaches the box's edge there.
        assertTrue(!isBlue(out.getPixel(500, 100)) && Color.alpha(out.getPixel(500, 100)) == 255 && isBlue(out.getPixel(500, 1300)))
    }

    @Test
    fun boxFitsWideAndTallBitmaps() {
        crop(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888), true)
        // A 2000×1000 source is limited by its height: 1000 × 300 / 400 = 750 wide.
        assertEquals(750, CropHolder.holder.getCroppedBitmap()!!.width)
        assertEquals(1000, CropHolder.holder.getCroppedBitmap()!!.height)
        crop(Bitmap.createBitmap(900, 3000, Bitmap.Config.ARGB_8888), true)
        // A 900×3000 source is limited by its width: 900 × 400 / 300 = 1200 tall.
        assertEquals(900, CropHolder.holder.getCroppedBitmap()!!.width)
        assertEquals(1200, CropHolder.holder.getCroppedBitmap()!!.height)
        // cancel gives no data
        assertNull(shadowOf(crop(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), false)).resultIntent)
    }
}
