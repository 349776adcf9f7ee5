/*
 * Holds the editing session for one photo. setImageSize and initMatrix are chained first; then
 * setBitmaps builds the AlphaMaker from the mask, the full-size result bitmap and the DragHelper,
 * and only from then on does the view draw. Every frame recomposes the result at image size from
 * the backdrop gradient, the current mask and the image, then draws it into the fitted region
 * under DragHelper's matrix. Pen size and feather are kept in mask pixels and recomputed when the
 * zoom or the pen changes. Undo and redo state flows from AlphaMaker through the two callbacks and
 * controllers to the screen's listeners.
 */
package com.cymezo.idphotolite.ui.view.maskEdit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idpicture.view.maskEdit.AlphaMaker
import com.cymezo.idpicture.view.maskEdit.DragHelper
import kotlin.math.min

/**
 * Shows the image on the backdrop through a mask that the finger edits: AlphaMaker keeps the mask
 * and its strokes, DragHelper turns touches into strokes or pan and zoom.
 */
class MaskEditView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * There are two controllers, so undo and redo can have different listeners. They exist before
     * setBitmaps, so listeners may be set early.
     */
    private val undoController = MaskEditController()
    private val redoController = MaskEditController()
    private var alphaMaker: AlphaMaker? = null
    private var dragHelper: DragHelper? = null
    /**
     * Also kept here, so a listener set before setBitmaps reaches the DragHelper made there.
     */
    private var onMoveListener: OnMoveListener? = null

    private var image: Bitmap? = null
    /**
     * Target of image size that is reused: getResult redraws it and returns this same object each
     * time.
     */
    private var result: Bitmap? = null
    private var resultCanvas: Canvas? = null
    private var imageWidth = 0
    private var imageHeight = 0
    private val initialMatrix = Matrix()
    private val imageRegion = RectF()
    // view pixels per image pixel at zoom 1
    private var showScale = 1f

    private var startColor = Color.WHITE
    private var endColor = Color.WHITE
    private var penSize = 10
    /**
     * Starts at 0. setPenAlpha's value is applied to every AlphaMaker made after it.
     */
    private var penAlpha = 0
    private var enableMoving = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val composePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Keeps the image only where the destination, the mask drawn just before it, has alpha.
     */
    private val srcIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    fun setImageSize(width: Int, height: Int): MaskEditView {
        imageWidth = width
        imageHeight = height
        return this
    }

    fun initMatrix(matrix: Matrix): MaskEditView {
        initialMatrix.set(matrix)
        return this
    }

    fun setBackdrop(backdrop: Backdrop): MaskEditView {
        setBackdropColor(backdrop.startColor!!, backdrop.endColor!!)
        return this
    }

    /**
     * Backdrop colours come as RGB; they are drawn opaque.
     */
    fun setBackdropColor(startColor: Int, endColor: Int) {
        this.startColor = startColor or 0xff000000.toInt()
        this.endColor = endColor or 0xff000000.toInt()
        invalidate()
    }

    /**
     * The mask to edit is the saved one when there is one, else mask; both are ALPHA_8.
     */
    fun setBitmaps(image: Bitmap, mask: Bitmap, savedMask: Bitmap?) {
        this.image = image
        val start = savedMask ?: mask
        // The pen works in imageWidth x imageHeight, so setImageSize must come before this call.
        // The whole start mask is the source rect.
        val maker = AlphaMaker(start, imageWidth, imageHeight, Rect(0, 0, start.width, start.height))
        maker.setCanRevokeChangeListener(MaskEditViewUndoCallback(undoController))
        maker.setCanRedoChangeListener(MaskEditViewRedoCallback(redoController))
        maker.setAlpha(penAlpha)
        // AlphaMaker starts empty: this draws the starting mask into it.
        maker.redraw()
        alphaMaker = maker
        // Made at image size on each setBitmaps. setImageSize must have set positive sizes, or
        // createBitmap throws.
        result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        resultCanvas = Canvas(result!!)
        dragHelper = DragHelper(this, maker).also {
            it.onMoveListener = onMoveListener
            // The helper starts from initMatrix's copy, so initMatrix must be called before
            // setBitmaps to take effect.
            it.getMatrix().set(initialMatrix)
        }
        // Lays the image out now in case the view already has its size; otherwise onSizeChanged
        // does it.
        layoutImage()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    /**
     * Fits the image into the view, centred, and hands that region to DragHelper.
     */
    private fun layoutImage() {
        val helper = dragHelper ?: return
        // Before measurement there is nothing to fit; onSizeChanged calls this again once sizes
        // exist.
        if (width == 0 || height == 0) return
        // The smaller ratio fits the whole image. A 600x800 image in a 1080x1920 view gives
        // min(1.8, 2.4) = 1.8, so 1080x1440, placed 240 px from the top.
        showScale = min(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val w = imageWidth * showScale
        val h = imageHeight * showScale
        imageRegion.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        helper.setImageRegion(imageRegion).setImageSize(w, h).setScale(showScale, 1f, 4f)
        helper.updateCurrentScaleRatio()
        helper.refreshDrawParams()
    }

    /**
     * Called by DragHelper whenever its matrix changes. The pen keeps its size on screen, so its
     * size in mask pixels follows the zoom.
     */
    fun refreshMatrix() {
        updatePen()
        invalidate()
    }

    private fun updatePen() {
        // View pixels per mask pixel at the present zoom, or showScale alone when there is no
        // helper yet.
        val ratio = (dragHelper?.getCurrentScaleRatio() ?: 1f) * showScale
        // penSize is a size on screen, so the stroke width in mask pixels shrinks as the user
        // zooms in: pen 10 gives 10 mask pixels at ratio 2 and 5 at ratio 4.
        alphaMaker?.setSize(2 * penSize / ratio)
        // A feather one screen pixel wide, expressed in mask pixels.
        alphaMaker?.setFeather(1 / ratio)
    }

    fun setPenSize(size: Int) {
        penSize = size
        // With no AlphaMaker yet, only penSize is stored and updatePen does nothing. The size
        // reaches AlphaMaker on the next refreshMatrix or setPenSize.
        updatePen()
    }

    /**
     * 255 paints the mask, 0 erases it.
     */
    fun setPenAlpha(alpha: Int) {
        penAlpha = alpha
        alphaMaker?.setAlpha(alpha)
    }

    fun setEnableMoving(enable: Boolean) {
        // When false, touches go to the base View, so neither strokes nor pan and zoom happen.
        enableMoving = enable
    }

    fun setOnMoveListener(listener: OnMoveListener?) {
        onMoveListener = listener
        dragHelper?.onMoveListener = listener
    }

    /**
     * The listener is told the present state at once, then on every change.
     */
    fun setRevokeListener(listener: RevokeListener) {
        undoController.listener = listener
        // Before setBitmaps there is no maker, so the listener hears false.
        listener.onStateChanged(alphaMaker?.hasPath() == true)
    }

    fun setRedoListener(listener: RevokeListener) {
        redoController.listener = listener
        listener.onStateChanged(alphaMaker?.hasRedoPath() == true)
    }

    fun undo() {
        val maker = alphaMaker ?: return
        // An empty history returns without touching the helper or redrawing.
        if (!maker.hasPath()) return
        maker.undo()
        // the mask was redrawn with every remaining line
        dragHelper?.undo()
        invalidate()
    }

    fun redo() {
        val maker = alphaMaker ?: return
        if (!maker.hasRedoPath()) return
        maker.redo()
        dragHelper?.undo()
        invalidate()
    }

    /**
     * The image on the backdrop through the present mask, at the image's size.
     */
    fun getResult(): Bitmap? {
        val maker = alphaMaker ?: return null
        // result and resultCanvas exist whenever alphaMaker does, since setBitmaps sets all three.
        val out = result!!
        val canvas = resultCanvas!!
        val w = out.width.toFloat()
        val h = out.height.toFloat()
        // the backdrop from its start colour at the top to its end colour at the bottom, as
        // BitmapUtils.compose draws it
        composePaint.shader = LinearGradient(0f, 0f, 0f, h, startColor, endColor, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, composePaint)
        composePaint.shader = null
        // then the image where the mask covers it
        val layer = canvas.saveLayer(0f, 0f, w, h, null)
        // Drawing the ALPHA_8 mask puts its alpha into the layer. SRC_IN then takes the image's
        // colour with that alpha, and restoreToCount blends the layer over the gradient.
        canvas.drawBitmap(maker.alpha(), 0f, 0f, composePaint)
        composePaint.xfermode = srcIn
        // The image is stretched to the result's size, so it lines up with the mask even if its
        // own size differs.
        canvas.drawBitmap(image!!, null, RectF(0f, 0f, w, h), composePaint)
        // Cleared so the next gradient rect is drawn normally.
        composePaint.xfermode = null
        canvas.restoreToCount(layer)
        return out
    }

    /**
     * getResult hands out the shared buffer, which the next frame overwrites. This copy stays
     * fixed.
     */
    fun exportResult(): Bitmap? = getResult()?.copy(Bitmap.Config.ARGB_8888, false)

    /**
     * A copy, so later strokes do not change the returned mask.
     */
    fun getMask(): Bitmap? = alphaMaker?.alpha()?.copy(Bitmap.Config.ALPHA_8, false)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until setBitmaps.
        val shown = getResult() ?: return
        canvas.save()
        canvas.concat(dragHelper!!.getMatrix())
        canvas.drawBitmap(shown, null, imageRegion, paint)
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val helper = dragHelper
        if (!enableMoving || helper == null) return super.onTouchEvent(event)
        // Every touch goes to the helper, and its return value says whether the event was used.
        return helper.dispatchTouch(event)
    }
}
