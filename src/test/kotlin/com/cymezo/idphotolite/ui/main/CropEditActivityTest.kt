/*
 * Runs the crop screen against the stub backend through a local HTTP proxy. The proxy forwards
 * every call and records the JSON body of each cut/order post. The test feeds a 900x1200 photo,
 * red on its left half and white on the right, picks spec rows, toggles the mirror and saves. It
 * checks the recorded bodies and the images fetched back from the stub's files path. Screen state
 * is read directly from CropState.instance and the adapter's index. tearDown stops both servers
 * and restores the app name the test changes.
 */
package com.cymezo.idphotolite.ui.main

import android.content.Intent
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.dialog.InputNewDialog
import com.cymezo.idphotolite.ui.view.CustomSpecView
import com.cymezo.idphotolite.ui.waitFor
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.stub.StubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.net.*

/** J2: photo → spec → the server's cut at the spec's size → mirror → order; then a custom spec. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropEditActivityTest {
    private val stub = StubServer()
    // Port 0 lets the system choose a free port, which is read back from proxy.address.
    private val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val posted = mutableListOf<JsonObject>()

    @After
    fun tearDown() {
        stub.stop()
        proxy.stop(0)
        // AppConfig.appName is global, so the default is put back for later tests.
        AppConfig.appName = "idphotolite"
    }

    /** Passes the app's calls on to the stub, keeping the orders it posts. */
    private fun startProxy(target: String): String {
        proxy.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            if (ex.requestURI.path.endsWith("cut/order")) posted.add(JsonParser.parseString(String(body)).asJsonObject)
            // target ends with "/", so the leading slash of the request path is dropped.
            val c = URL(target + ex.requestURI.path.substring(1)).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            // GET requests are forwarded without a body.
            if (ex.requestMethod != "GET") {
                c.doOutput = true
                c.outputStream.use { it.write(body) }
            }
            val out = c.inputStream.readBytes()
            // The status and body are copied back; other response headers are not.
            ex.sendResponseHeaders(c.responseCode, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        proxy.start()
        return "http://127.0.0.1:${proxy.address.port}/"
    }

    private lateinit var base: String

    // Decodes an image that the stub stores under the given key, read directly rather than through
    // the proxy.
    private fun stored(key: String) = URL(base + "files/$key").openStream().use { BitmapFactory.decodeStream(it) }

    @Test
    fun cutsToTheSpecAndPostsTheOrder() {
        stub.loginVersion = "1" // from version 1 on the server wants a user name
        AppConfig.appName = "vivo"
        base = stub.start()
        // The app talks to the proxy, while stored() reads from the stub directly.
        Prefs.put("host", startProxy(base))
        val photo = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawRect(0f, 0f, 450f, 1200f, Paint().apply { color = Color.RED })
        }
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "me.png")
        file.outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = Robolectric.buildActivity(CropEditActivity::class.java, Intent().putExtra("path", file.path)).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.recylist)
        fun click(id: Int) = a.findViewById<View>(id).performClick()
        // Row clicks go through the item view of a laid-out holder, which is why the wait below
        // also needs row 1 to exist.
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.item).performClick()
        // Until the app has the answer and opens the next screen, a new save is ignored.
        fun ordered(n: Int) = waitFor { posted.size == n && shadowOf(a).nextStartedActivity != null }
        // Waits for the source bitmap, for row 1's holder and for isConstraintLogin to be true.
        waitFor { CropState.instance.getOriginBitmap() != null && list.findViewHolderForAdapterPosition(1) != null && a.isConstraintLogin() }
        click(R.id.save)
        // Saving with no spec chosen only shows a toast.
        assertEquals("请选择裁剪大小", ShadowToast.getTextOfLatestToast())

        row(1) // 一寸: 295 × 413 px
        waitFor { CropState.instance.getCropped() == true }
        val cut = (a.findViewById<ImageView>(R.id.preimg).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(295, 413), listOf(cut.width, cut.height))
        // A pixel near the left edge. The first mirror must change it and the second must restore
        // it.
        val left = cut.getPixel(5, 200)
        click(R.id.edit)
        assertNotEquals(left, CropState.instance.getCropBitmap()!!.getPixel(5, 200))
        click(R.id.edit)
        assertEquals(left, CropState.instance.getCropBitmap()!!.getPixel(5, 200))
        // A third click leaves the picture mirrored, so the order carries rotate true.
        click(R.id.edit)

        click(R.id.save)
        // With no Userid in Prefs, saving opens InputNewDialog instead of ordering; storing one
        // lets the next save go through.
        assertTrue(ShadowDialog.getLatestDialog() is InputNewDialog)
        Prefs.put("Userid", "登录me")
        click(R.id.save)
        ordered(1)
        val order = posted[0]
        assertEquals(1, order["specId"].asInt)
        assertTrue(order["rotate"].asBoolean)
        // key holds the 295 px wide cut, and alikey holds the full 1200 px tall source.
        assertEquals(295, stored(order["key"].asString).width)
        assertEquals(1200, stored(order["alikey"].asString).height)

        row(0) // 自定义
        val custom = ShadowDialog.getLatestDialog() as CustomSpecView
        custom.findViewById<EditText>(R.id.widthSize).setText("300")
        custom.findViewById<EditText>(R.id.heightSize).setText("400")
        custom.findViewById<View>(R.id.choose).performClick()
        // Choosing 300x400 starts a new cut, which is done once the crop is 300 wide.
        waitFor { CropState.instance.getCropBitmap()!!.width == 300 }
        click(R.id.save)
        ordered(2)
        // A custom spec is posted as a spec object in place of specId.
        assertFalse(posted[1].has("specId"))
        assertEquals(400, posted[1]["spec"].asJsonObject["heightPixel"].asInt)

        row(0) // 自定义, closed with × without a size: the crop screen's reset row greys, the spec cut before stays
        (ShadowDialog.getLatestDialog() as CustomSpecView).findViewById<View>(R.id.cancel).performClick()
        assertEquals(Color.parseColor("#33303133"), a.findViewById<TextView>(R.id.resettxt).currentTextColor)
        // Nothing is selected (-1), yet the next save still orders the earlier 300x400 cut.
        assertEquals(-1, (list.adapter as CropSpecAdapter).index)
        click(R.id.save)
        ordered(3)
        assertEquals(400, posted[2]["spec"].asJsonObject["heightPixel"].asInt)

        click(R.id.reset)
        // Reset restores the 900 px wide source and clears the chosen spec, so saving shows the
        // toast again.
        assertEquals(900, CropState.instance.getOriginBitmap()!!.width)
        click(R.id.save)
        assertEquals("请选择裁剪大小", ShadowToast.getTextOfLatestToast())
        row(1) // after reset the photo is unmirrored again, and so is the next order
        waitFor { CropState.instance.getCropped() == true }
        click(R.id.save)
        ordered(4)
        assertFalse(posted[3]["rotate"].asBoolean)
    }
}
