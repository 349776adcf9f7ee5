/*
 * Drives the custom spec dialog on a plain activity. Fields are filled by id, the choose button
 * runs validation, and tick returns the error text it leaves. A valid entry reaches
 * onCustomSpecCreated and is kept in created. The shared dialog is shown and dismissed once before
 * its listener is set and it is shown again. A fresh dialog is used to check where it opens on its
 * very first show.
 */
package com.cymezo.idphotolite.ui.main

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.ui.view.CustomSpecView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J3: the custom spec dialog's checks and its PX/MM unit button. */
@RunWith(RobolectricTestRunner::class)
class CustomSpecViewTest {

    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var created: PhotoSpec? = null
    private val view = CustomSpecView(activity).apply {
        // Keeps the soft keyboard from being requested.
        setShowSoft(false)
        showAndDismiss()
        setCustomSpecListener(object : CustomSpecView.CustomSpecListener {
            override fun onDismiss() {}
            override fun onCustomSpecCreated(spec: PhotoSpec) { created = spec }
            override fun onPpiHelp() {}
        })
        show()
    }

    private fun text(id: Int) = view.findViewById<TextView>(id)

    private fun input(w: String, h: String, ppi: String = "", min: String = "", max: String = "") {
        // Every call sets all five fields, so omitted values clear whatever ppi, min and max an
        // earlier call left.
        listOf(R.id.widthSize to w, R.id.heightSize to h, R.id.ppi to ppi, R.id.min to min, R.id.max to max)
            .forEach { (id, t) -> text(id).text = t }
    }

    private fun tick(): String {
        view.findViewById<View>(R.id.choose).performClick()
        // An empty string means every check passed.
        return text(R.id.errorHint).text.toString()
    }

    @Test
    fun checksRefuseBadInputs() {
        input("", "400")
        assertEquals("照片宽度不能为空", tick())
        input("50", "400")
        assertEquals("照片宽度不能小于 70 像素", tick())
        input("300", "2100")
        assertEquals("照片高度不能大于 2000 像素", tick())
        input("500", "400")
        // Each input fixes the previous error and trips the next check: empty width, the 70 px
        // minimum, the 2000 px maximum height, then width greater than height.
        assertEquals("照片宽度不能大于高度", tick())
        input("295", "413", max = "5")
        assertEquals("最大文件大小不能小于 8 K", tick())
        // A failing max field is marked with the red-bordered background.
        assertEquals(R.drawable.corner_gray_red_line, shadowOf(text(R.id.max).background).createdFromResId)
        input("295", "413", ppi = "700")
        assertEquals("分辨率不能大于 600", tick())
        assertEquals(null, created)
        input("295", "413", ppi = "350", min = "10", max = "200")
        assertEquals("", tick())
        assertEquals(413, created!!.heightPixel)
        assertEquals(295, created!!.widthPixel)
        assertEquals(350, created!!.ppi)
        // The maximum size is entered in K and stored as bytes: 200 * 1024.
        assertEquals(200 * 1024, created!!.maxSize)
    }

    @Test
    fun opensAtTheBottomOnItsFirstShow() {
        val first = CustomSpecView(activity).apply { setShowSoft(false); show() }
        shadowOf(Looper.getMainLooper()).idle()
        // the layout that the window manager was handed, not the dialog's own attributes
        val root = View::class.java.getMethod("getViewRootImpl").invoke(first.window!!.decorView)
        val given = root.javaClass.getDeclaredField("mWindowAttributes").apply { isAccessible = true }.get(root)
        assertEquals(Gravity.BOTTOM, (given as WindowManager.LayoutParams).gravity)
    }

    @Test
    fun unitButtonTurnsPxIntoMmAndBack() {
        input("600", "800", ppi = "300")
        view.findViewById<View>(R.id.transform).performClick()
        assertEquals("MM", text(R.id.sizeunit).text.toString())
        // The values are rounded to the nearest millimetre: 600 / 300 * 25.4 = 50.8 gives 51, and
        // 800 / 300 * 25.4 = 67.7 gives 68.
        assertEquals("51", text(R.id.widthSize).text.toString())
        assertEquals("68", text(R.id.heightSize).text.toString())
        // In MM the limits are restated in millimetres: 2000 px at 300 ppi is 169 mm.
        text(R.id.heightSize).setText("200")
        assertEquals("照片高度不能大于 169 毫米", tick())
        text(R.id.heightSize).setText("68")
        view.findViewById<View>(R.id.transform).performClick()
        assertEquals("PX", text(R.id.sizeunit).text.toString())
        assertEquals("602", text(R.id.widthSize).text.toString())
        // Rounding makes the round trip drift: 51 * 300 / 25.4 = 602.4 gives 602, and 68 * 300 /
        // 25.4 = 803.1 gives 803.
        assertEquals("803", text(R.id.heightSize).text.toString())
        // millimetres become pixels at the resolution entered with them
        view.findViewById<View>(R.id.transform).performClick()
        // The unit is MM again here: 25 * 600 / 25.4 = 590.6 gives 591, and 35 * 600 / 25.4 =
        // 826.8 gives 827.
        input("25", "35", ppi = "600")
        assertEquals("", tick())
        assertEquals(listOf(591, 827, 600), listOf(created!!.widthPixel, created!!.heightPixel, created!!.ppi))
    }
}
