/*
 * Keeps an ALPHA_8 mask made from a cropped, scaled region of an origin mask, with user strokes
 * painted over it and undo/redo stacks for those strokes. redraw rebuilds the backup bitmap from
 * the origin and every stored line, then copies it into the visible alpha bitmap. drawNormally
 * shows backup with only the newest line on top, so it relies on backup already holding every
 * earlier line; keepLastLine bakes that newest line into backup. undo, redo, removeUselessPath and
 * clearPath report the state of the two stacks through the optional listeners.
 */
package com.cymezo.idpicture.view.maskEdit

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import java.util.LinkedList

/**
 * Construction throws IllegalArgumentException unless origin is ALPHA_8; width and height size
 * both working bitmaps.
 */
class AlphaMaker(private val origin: Bitmap,
                 private val width: Int, private val height: Int, private val drawRegion: Rect) {

    /**
     * Full-size destination for redraw, so drawRegion of origin is stretched to fit, e.g. a
     * 200x200 drawRegion with width 100 is halved.
     */
    private val showRegion: Rect
    private lateinit var alpha: Bitmap
    private lateinit var alphaCanvas: Canvas

    /**
     * Holds origin plus committed lines, letting alpha be restored by one bitmap copy instead of
     * replaying every path.
     */
    private lateinit var backup: Bitmap
    private lateinit var backupCanvas: Canvas

    private lateinit var pathPaint: Paint
    lateinit var copyPaint: Paint
    lateinit var clearPaint: Paint


    private lateinit var pathMeasure: PathMeasure

    private lateinit var lines: LinkedList<Line>
    private lateinit var redoLines: LinkedList<Line>

    private var canRevokeChangeListener: ((Boolean) -> Unit)? = null
    private var canRedoChangeListener: ((Boolean) -> Unit)? = null

    private var currentSize: Float = 0.0f
    private var currentAlpha: Int = 0
    private var currentFeather: Float = 0.0f



    init {
        if (origin.config != Bitmap.Config.ALPHA_8) {
            throw IllegalArgumentException("bitmap config ")
        }
        showRegion = Rect(0, 0, width, height)
        init()
    }

    private fun init() {
        alpha = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        alphaCanvas = Canvas(alpha)
        backup = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8)
        backupCanvas = Canvas(backup)


        pathPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        with(pathPaint) {
            isFilterBitmap = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            // SRC makes the stroke replace the destination alpha instead of blending, so a line
            // with low alpha lowers mask coverage under it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }


        copyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        with(this.copyPaint) {
            isFilterBitmap = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
        }
        clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        with(this.clearPaint) {
            isFilterBitmap = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }


        lines = LinkedList()
        redoLines = LinkedList()
        pathMeasure = PathMeasure()


    }

    private fun invokeListener() {

        this.canRevokeChangeListener?.invoke(hasPath())
    }

    private fun invokeRedoListener() {
        this.canRedoChangeListener?.invoke(hasRedoPath())
    }

    /**
     * 在alpha图像上绘制backup图像，再叠加最后一条线条
     */
    internal fun drawNormally() {
        if (lines.isEmpty()) return
        // Clearing and recopying backup discards the previous frame of the in-progress last line
        // before it is drawn again.
        alphaCanvas.drawPaint(clearPaint)
        alphaCanvas.drawBitmap(backup, 0f, 0f, copyPaint)
        drawLine(alphaCanvas, lines.peekLast())
    }


    internal fun getCanRevokeChangeListener(): ((Boolean) -> Unit)? {
        return canRevokeChangeListener
    }

    /**
     *  撤销
     */
    internal fun undo() {
        // An empty stack is a silent no-op, with no listener calls.
        if (lines.isEmpty()) return

        // The removed line goes on top of the redo stack, and redo takes peekLast, so lines return
        // in reverse order of undoing.
        this.redoLines.add(this.lines.peekLast())
        this.lines.removeLast()

        redraw()
        invokeRedoListener()
        invokeListener()

    }
    /**
     * 对于最后一条线条的处理可以在backup图像上直接叠加处理，而不用清楚backup图像
     */
    internal fun keepLastLine(){
        // Draws onto backup without clearing it, so each call adds the last line once more.
        if (lines.isEmpty()) return
        drawLine(backupCanvas,lines.peekLast())
    }

    internal fun getCanRedoChangeListener(): ((Boolean) -> Unit)? {
        return canRedoChangeListener
    }



    internal fun getPath(): LinkedList<Line> {
        return lines
    }

    fun alpha(): Bitmap {
        return alpha
    }

    /**
     * 重做
     */
    internal fun redo() {
        if (redoLines.isEmpty()) return

        this.lines.add(this.redoLines.peekLast())
        this.redoLines.removeLast()

        redraw()
        invokeRedoListener()
        invokeListener()


    }


    /**
     * 判断是否需要清楚无效的path
     *
     */
    internal fun removeUselessPath() {
        if (lines.isEmpty())
            return
        // A path holding only a moveTo, such as a tap with no drag, measures 0 and is dropped so
        // it never counts as an undoable stroke.
        pathMeasure.setPath(lines.peekLast()?.path, false)

        if (pathMeasure.length == 0f) {
            lines.removeLast()

        } else {
            // A new stroke ends the redo history.
            redoLines.clear()
        }

        invokeRedoListener()
        invokeListener()

    }


    /**
     * 带重绘
     */
    internal fun redraw() {

        // Order matters: origin first, then lines oldest to newest, since SRC strokes overwrite
        // what lies beneath them.
        alphaCanvas.drawPaint(clearPaint)
        backupCanvas.drawPaint(clearPaint)
        backupCanvas.drawBitmap(origin, drawRegion, showRegion, copyPaint)
        for (line in lines) {
            drawLine(backupCanvas, line)
        }
        alphaCanvas.drawBitmap(backup, 0f, 0f, copyPaint)
    }

    fun hasPath(): Boolean {
        return !lines.isEmpty()
    }

    fun hasRedoPath(): Boolean {
        return !redoLines.isEmpty()
    }

    internal fun setCanRevokeChangeListener(l: ((Boolean) -> Unit)?) {
        this.canRevokeChangeListener = l
    }

    internal fun setCanRedoChangeListener(l: ((Boolean) -> Unit)?) {
        this.canRedoChangeListener = l
    }


    private fun drawLine(canvas: Canvas, line: Line?) {

        if(line !=null){
            pathPaint.alpha = line.alpha
            pathPaint.strokeWidth = line.size
            // INNER blurs only inside the stroke, softening its edge by the feather radius.
            pathPaint.maskFilter = BlurMaskFilter(line.feather, BlurMaskFilter.Blur.INNER)
            canvas.drawPath(line.path, pathPaint)

        }


    }

    internal fun clearPath() {
        // Only the line list is emptied; neither bitmap changes until redraw runs.
        lines.clear()
        invokeListener()
        invokeRedoListener()


    }


    internal fun setAlpha(alpha: Int) {
        this.currentAlpha = alpha
    }

    internal fun setPath(paths: LinkedList<Line>) {
        // The given list is stored as is, so later addPath, undo and redo calls mutate the
        // caller's list.
        this.lines = paths
    }

    internal fun addPath(path: Path) {
        // Each line captures the current size, feather and alpha, so later setter calls leave
        // existing lines unchanged.
        lines.add(Line(path, currentSize, currentFeather, currentAlpha))
    }

    internal fun setFeather(feather: Float) {
        // A non-finite feather falls back to 1 so the blur radius stays usable.
        if (feather.isInfinite() or feather.isNaN()) {
            this.currentFeather = 1f
        } else {
            this.currentFeather = feather
        }

    }

    internal fun setSize(size: Float) {
        this.currentSize = size
    }

    /**
     * Stroke settings are fixed at creation; path is shared, so changing that Path object changes
     * the stored line.
     */
    class Line ( val path : Path , val size :Float, val feather: Float , val alpha :Int )


}
