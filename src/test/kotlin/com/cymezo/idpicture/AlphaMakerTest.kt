/*
 * Robolectric test, with native graphics, of AlphaMaker's undo and redo on a 20×20 mask. Two
 * horizontal lines are drawn, then undone and redone, and the mask pixel at x 10 on each line
 * shows which lines are present. The listeners' recorded values check when undo and redo become
 * available.
 */
package com.cymezo.idpicture.view.maskEdit

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Path
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlphaMakerTest {
    private val maker = AlphaMaker(Bitmap.createBitmap(20, 20, Bitmap.Config.ALPHA_8), 20, 20, Rect(0, 0, 20, 20))

    private fun stroke(path: Path) {
        maker.keepLastLine()
        maker.addPath(path)
        maker.removeUselessPath()
        maker.drawNormally()
    }

    private fun line(y: Float) = Path().apply { moveTo(2f, y); lineTo(18f, y) }

    /** Whether the mask covers (10, y); a line's feather softens its edge. */
    private fun at(y: Int) = Color.alpha(maker.alpha().getPixel(10, y)) > 128

    @Test
    fun undoAndRedoMoveLinesBetweenTheLists() {
        val canUndo = mutableListOf<Boolean>()
        val canRedo = mutableListOf<Boolean>()
        maker.setCanRevokeChangeListener { canUndo += it }
        maker.setCanRedoChangeListener { canRedo += it }
        maker.setAlpha(255)
        maker.setSize(4f)
        maker.setFeather(Float.NaN)
        maker.redraw()
        stroke(line(5f))
        stroke(line(15f))
        assertEquals(listOf(true, true), listOf(at(5), at(15)))

        maker.undo()
        assertEquals(listOf(true, false), listOf(at(5), at(15)))
        maker.undo()
        assertEquals(listOf(false, false), listOf(at(5), at(15)))
        maker.redo()
        assertEquals(listOf(true, false), listOf(at(5), at(15)))
        // There is one entry per change. canUndo is true after each stroke and after the first
        // undo, false once both lines are undone, and true after redo. canRedo turns true at the
        // first undo.
        assertEquals(listOf(true, true, true, false, true), canUndo)
        assertEquals(listOf(false, false, true, true, true), canRedo)

        // a tap without length is no step to undo
        stroke(Path().apply { moveTo(1f, 1f) })
        // Only the redone line at y 5 remains in the path list.
        assertEquals(1, maker.getPath().size)
    }
}
