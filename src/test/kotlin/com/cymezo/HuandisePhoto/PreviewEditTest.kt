/*
 * Drives the mask editor end to end under Robolectric against a stub backend that is started
 * before each test, with its address stored under "host" in Prefs, and stopped after it. The first
 * screen comes from pickBlue, and its edit button opens the editor. A brush stroke is dispatched
 * across row 8 of the photo. Undo and redo are then checked against both a mask pixel and their
 * buttons' enabled state. Confirming finishes the editor, and the first screen's preview pixels
 * are sampled.
 */
package com.cymezo.HuandisePhoto

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.cymezo.idphotolite.ui.view.maskEdit.MaskEditView
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewEditTest {
    private val stub = StubServer()

    @Before
    fun start() = Prefs.put("host", stub.start())

    @After
    fun stop() = stub.stop()

    @Test
    fun brushOverTheGroundJoinsTheFigureOnReturn() {
        val controller = pickBlue()
        val a = controller.get()
        a.findViewById<View>(R.id.edit).performClick()
        // The editor is built from the intent the first screen started, so it receives exactly the
        // extras that screen put in.
        val edit = Robolectric.buildActivity(PreviewEditActivity::class.java, shadowOf(a).nextStartedActivity)
            .setup().get()
        // Runs the work posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = edit.findViewById<MaskEditView>(R.id.maskEditView)
        val undo = edit.findViewById<ImageView>(R.id.conCancel)
        val redo = edit.findViewById<ImageView>(R.id.redo)
        // Pairs as [undo enabled, redo enabled].
        fun state() = listOf(undo.isEnabled, redo.isEnabled)
        // A mask pixel counts as set when its alpha is above 128, about half of 255.
        fun mask() = Color.alpha(view.getMask()!!.getPixel(30, 8)) > 128
        assertEquals(listOf(false, false), state())

        edit.findViewById<View>(R.id.conBrush).performClick()
        // along row 8 of the 60x80 photo, over the ground above the figure
        val s = min(view.width / 60f, view.height / 80f)
        // The photo is fitted inside the view and centred. For a 600x1000 view, s = min(10, 12.5)
        // = 10, left = 0 and y = (1000 - 800) / 2 + 80 = 180.
        val left = (view.width - 60 * s) / 2
        val y = (view.height - 80 * s) / 2 + 8 * s
        fun touch(action: Int, x: Int) =
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, left + x * s, y, 0))
        touch(MotionEvent.ACTION_DOWN, 5)
        // Moves every 5 photo pixels from 5 to 55, so the stroke passes over column 30, which
        // mask() samples.
        for (x in 5..55 step 5) touch(MotionEvent.ACTION_MOVE, x)
        touch(MotionEvent.ACTION_UP, 55)
        assertTrue(mask())
        // A stroke enables undo and leaves redo off.
        assertEquals(listOf(true, false), state())

        undo.performClick()
        assertFalse(mask())
        assertEquals(listOf(false, true), state())
        redo.performClick()
        assertTrue(mask())
        assertEquals(listOf(true, false), state())

        edit.findViewById<View>(R.id.ok).performClick()
        assertTrue(edit.isFinishing)
        // Cycles the first screen through pause and resume before its preview is read.
        controller.pause().resume()
        // the stroked ground shows the photo (light), no longer the blue backdrop (red 0x43)
        assertTrue(Color.red(shown(a)!!.getPixel(30, 8)) > 0xE0)
        // Row 2 lies six rows above the stroke and must still show the exact backdrop colour.
        assertEquals(BLUE, shown(a)!!.getPixel(30, 2))
    }
}
