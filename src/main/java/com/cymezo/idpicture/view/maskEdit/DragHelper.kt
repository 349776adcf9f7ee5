/*
 * Turns touch events on a MaskEditView into either strokes on the mask kept by AlphaMaker or pan
 * and pinch changes to a view transform, chosen by mode. matrix maps image coordinates to the
 * view, and invertMatrix is its inverse, refreshed by refreshDrawParams. getPointOnAlpha uses that
 * inverse with imageRegion and scaleRatio to turn a screen point into mask coordinates for the
 * stroke paths. setImageRegion, setImageSize and setScale must run before the first touch, since
 * imageRegion is lateinit and scaleRatio is a divisor. When a pinch ends, scaleAndMoveBack builds
 * a target matrix and MatrixAnimation plays from lastMatrix to endMatrix, refreshing the view on
 * each update.
 */
package com.cymezo.idpicture.view.maskEdit

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import com.cymezo.idphotolite.ui.view.maskEdit.MaskEditView
import com.cymezo.idphotolite.ui.view.maskEdit.MatrixAnimation
import com.cymezo.idphotolite.ui.view.maskEdit.OnMoveListener
import com.cymezo.idphotolite.util.calculateDistance
import com.cymezo.idphotolite.util.center
import com.cymezo.idphotolite.util.clamp
import com.cymezo.idphotolite.util.getMatrixValue
import com.cymezo.idphotolite.util.squared
import kotlin.math.abs

class DragHelper(private val view: MaskEditView, private val alphaMaker: AlphaMaker) {
    private val matrix = Matrix()
    /**
     * Inverse of matrix; only as current as the last refreshDrawParams call, and getPointOnAlpha
     * reads it.
     */
    private val invertMatrix = Matrix()
    // 0: draw, 1: move and scale, 2: draw with one finger, move and scale with two
    private var mode: Long = 2L

    /**
     * Scratch buffer for getMatrixValue, reused so that reading the matrix allocates nothing.
     */
    private val positionValues = FloatArray(9)
    private val imageRegionForShow = RectF()
    /**
     * Cached MSCALE_X of matrix, valid only after updateCurrentScaleRatio; scaling here is always
     * uniform, so one axis is enough.
     */
    private var currentScaleRatio = 1f

    private lateinit var imageRegion: RectF
    /**
     * Divisor in getPointOnAlpha; at its default of 0 the mask coordinates would be infinite or
     * NaN.
     */
    private var scaleRatio: Float = 0f
    private var scaleMin: Float = 0f
    private var scaleMax: Float = 0f
    private var imageWidth: Float = 0f
    private var imageHeight: Float = 0f

    /**
     * Start and end of the next matrix animation, filled by resize or scaleAndMoveBack.
     */
    private val lastMatrix = Matrix()
    private val endMatrix = Matrix()
    /**
     * Pivot of the most recent applied pinch step, reused by scaleAndMoveBack when it scales back
     * into range.
     */
    private var lastPivotY: Float = 0f
    private var lastPivotX: Float = 0f
    /**
     * Last pointer position seen by moveEvent, so each move applies only the step since the
     * previous event.
     */
    private var startX: Float = 0f
    private var startY: Float = 0f
    private var touchDistance: Double = 0.0
    private var inTouch: Boolean = false
    private var startScaling: Boolean = false
    private var hasUndone: Boolean = false
    /**
     * secondFingerTouching lasts from a second pointer going down to the final ACTION_UP;
     * secondFingerHasTouched is set once a pinch passes the 5% dead zone and cleared on
     * ACTION_POINTER_UP.
     */
    private var secondFingerTouching: Boolean = false
    private var secondFingerHasTouched: Boolean = false
    var onMoveListener: OnMoveListener? = null
    /**
     * The open stroke, or null between strokes; startDrawPath uses it to start only once per
     * stroke.
     */
    private var drawingPath: Path? = null
    /**
     * Both hold mask coordinates: previousPoint is the newest sample and currentPoint the last
     * point the path reached.
     */
    private var currentPoint = FloatArray(2)
    private var previousPoint = FloatArray(2)
    private val eventPoint = FloatArray(2)

    /**
     * Each update recomputes the scale, inverts the matrix, refreshes the view's matrix and
     * redraws.
     */
    private val matrixAnimation = MatrixAnimation()
            .setMatrix(matrix)
            .setOnUpdate {
                updateCurrentScaleRatio()
                refreshDrawParams()
                view.invalidate()
            }

    fun updateCurrentScaleRatio() {
        currentScaleRatio = getMatrixValue(matrix, positionValues, Matrix.MSCALE_X)
    }

    /**
     * Returns the live instance, so callers see each later change.
     */
    fun getMatrix(): Matrix {
        return matrix
    }

    fun refreshDrawParams() {
        matrix.invert(invertMatrix)
        view.refreshMatrix()
    }

    /**
     * Only sets a flag: the next stroke skips keepLastLine, and drawNormally is withheld until
     * drawEvent adds a segment.
     */
    fun undo() {
        this.hasUndone = true
    }

    /**
     * Acts when the scale is outside scaleMin..scaleMax or at most 1. At or below 1 it recenters
     * via resize; above scaleMax it scales back around the last pivot. Example: scale 5 with
     * scaleMax 4 gives a post-scale of 0.8.
     */
    private fun scaleAndMoveBack() {
        val move = scaleMin > currentScaleRatio || currentScaleRatio > scaleMax
        if (move || currentScaleRatio <= 1) {
            val moveRatio = if (currentScaleRatio > scaleMax)
                scaleMax
            else scaleMin
            val moveScaleRatio = moveRatio / currentScaleRatio
            if (currentScaleRatio <= 1) {
                // Even when the scale is in range, resize recenters the image at its current
                // scale.
                resize(if (move) moveRatio else currentScaleRatio, imageWidth, imageHeight)
            } else {
                // matrix jumps straight to the target; lastMatrix keeps the start for the
                // animation.
                lastMatrix.set(matrix)
                matrix.postScale(moveScaleRatio, moveScaleRatio, lastPivotX, lastPivotY)
                endMatrix.set(this.matrix)
            }
            startAnimator()
            if (move) this.currentScaleRatio = moveRatio
        }
    }

    private fun endAnimator() {
        matrixAnimation.stop()
    }


    private fun startDrawPath() {
        if (drawingPath != null) {
            return
        }

        // Right after undo, keepLastLine is skipped for the next stroke; drawEvent clears hasUndone.
        if (!hasUndone) {
            alphaMaker.keepLastLine()
        }

        // The first point of a stroke comes from eventPoint, the latest screen position, mapped
        // into mask coordinates.
        currentPoint = getPointOnAlpha(eventPoint, currentPoint)
        drawingPath = Path().also {
            alphaMaker.addPath(it)
            it.moveTo(currentPoint[0], currentPoint[1])
        }
    }

    private fun drawEvent() {
        drawingPath?.run {
            hasUndone = false
            previousPoint = getPointOnAlpha(eventPoint, previousPoint)
            // Segments shorter than the threshold are skipped. The squared distance is compared
            // with 1 / scale, so at scale 4 a point must move 0.5 mask units.
            if (squared(currentPoint[0] - previousPoint[0]) + squared(currentPoint[1] - previousPoint[1]) >= 1 / currentScaleRatio) {
                val dx = (currentPoint[0] + previousPoint[0]) / 2
                val dy = (currentPoint[1] + previousPoint[1]) / 2
                // The previous point serves as the control point and the midpoint as the end,
                // which smooths the stroke.
                quadTo(currentPoint[0], currentPoint[1], dx, dy)
                currentPoint[0] = previousPoint[0]
                currentPoint[1] = previousPoint[1]
                onMoveListener?.onMove(previousPoint[0], previousPoint[1], currentScaleRatio * scaleRatio)
            }
        }
    }

    /**
     * Runs in mode 1 and only moves or scales; it does not touch drawingPath.
     */
    private fun handleTouchDraw(event: MotionEvent) {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                endAnimator()
                startScaling = false
                inTouch = true
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                endAnimator()
                inTouch = true
                startScaling = true
                touchDistance = event.calculateDistance()
            }
            // inTouch becomes false, so the remaining finger's moves and its final ACTION_UP are
            // ignored and scaleAndMoveBack runs only once.
            MotionEvent.ACTION_POINTER_UP -> {
                inTouch = false
                startScaling = false
                scaleAndMoveBack()
            }
            MotionEvent.ACTION_UP -> {
                if (!inTouch) {
                    return
                }
                inTouch = false
                scaleAndMoveBack()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!inTouch) {
                    return
                }
                if (startScaling) {
                    scaleEvent(event)
                } else {
                    moveEvent(event)
                }
                view.invalidate()
            }
        }
        // The early returns above skip this refresh.
        refreshDrawParams()
    }

    private fun endDrawPath() {
        // Adds the last pending segment before the path is closed with a line to the newest point.
        drawEvent()
        drawingPath?.let {
            it.lineTo(previousPoint[0], previousPoint[1])
            drawingPath = null
            alphaMaker.removeUselessPath()
            onMoveListener?.onEnd()
        }
    }

    /**
     * Any open stroke is finished first so that it does not continue under the new mode.
     */
    fun setMode(mode: Long): DragHelper {
        this.mode = mode
        endDrawPath()
        return this
    }

    fun setImageRegion(imageRegion: RectF): DragHelper {
        this.imageRegion = imageRegion
        return this
    }

    fun setImageSize(width: Float, height: Float): DragHelper {
        this.imageWidth = width
        this.imageHeight = height
        return this
    }

    /**
     * Writes into toPoint and returns it. Example: if the inverse gives (150, 80), with region
     * left 50, top 30 and scaleRatio 2, the result is (50, 25).
     */
    private fun getPointOnAlpha(fromPoint: FloatArray, toPoint: FloatArray): FloatArray {
        invertMatrix.mapPoints(toPoint, fromPoint)
        toPoint[0] -= imageRegion.left
        toPoint[0] /= scaleRatio
        toPoint[1] -= imageRegion.top
        toPoint[1] /= scaleRatio
        return toPoint
    }

    /**
     * Builds a matrix that scales by scaleRatio and centers width by height inside imageRegion;
     * lastMatrix holds the old matrix for the animation.
     */
    fun resize(scaleRatio: Float, width: Float, height: Float) {
        lastMatrix.set(matrix)
        // This places the scaled content's left edge at left + (regionWidth - width * scaleRatio) /
        // 2. With region width 400, left 0, width 200 and scale 1, it lands at 100.
        val translateX = (imageRegion.width() - width * scaleRatio) / 2 + (1 - scaleRatio) * imageRegion.left
        val translateY = (imageRegion.height() - height * scaleRatio) / 2 + (1 - scaleRatio) * imageRegion.top
        matrix.reset()
        matrix.postScale(scaleRatio, scaleRatio)
        matrix.postTranslate(translateX, translateY)
        this.endMatrix.set(matrix)
    }

    /**
     * Returns true for every event; a mode other than 0, 1 or 2 does nothing.
     */
    fun dispatchTouch(event: MotionEvent): Boolean {
        when (mode) {
            0L -> handleSingleTouch(event)
            1L -> {
                handleTouchDraw(event)
            }
            2L -> {
                handleMultiTouch(event)
            }
        }
        return true
    }

    private fun handleSingleTouch(event: MotionEvent) {
        eventPoint[0] = event.x
        eventPoint[1] = event.y
        // The action is compared unmasked, so second-pointer down and up events match no branch
        // but still redraw below.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startDrawPath()
            }
            MotionEvent.ACTION_MOVE -> drawEvent()
            MotionEvent.ACTION_UP -> {
                endDrawPath()
            }
        }

        // While an undo is showing, drawNormally is withheld until a new segment clears hasUndone.
        if (!hasUndone) {
            alphaMaker.drawNormally()
        }
        view.invalidate()
    }

    private fun scaleEvent(event: MotionEvent) {
        val newDistance = event.calculateDistance()
        val newRatio = (newDistance / touchDistance).toFloat()
        // touchDistance is updated before the dead-zone check, so each ratio compares with the
        // previous event only.
        touchDistance = newDistance
        val deltaRatio = newRatio * currentScaleRatio / currentScaleRatio
        // Until a pinch starts, a step under 5% is ignored: 200 to 206 pixels (1.03) is dropped,
        // while 200 to 220 (1.1) is applied.
        if (abs(deltaRatio - 1) < 0.05 && !secondFingerHasTouched) {
            return
        }
        secondFingerHasTouched = true
        val midPoint = event.center()
        var pivotX = midPoint.x
        var pivotY = midPoint.y
        matrix.mapRect(imageRegionForShow, imageRegion)
        // keep the pivot on the border of the shown image
        if (!imageRegionForShow.contains(pivotX, pivotY)) {
            // Each coordinate becomes the nearer of its two edges, so the pivot lands on a corner
            // of the shown rectangle.
            pivotX = if (abs(pivotX - imageRegionForShow.left) < abs(pivotX - imageRegionForShow.right)) imageRegionForShow.left else imageRegionForShow.right
            pivotY = if (abs(pivotY - imageRegionForShow.top) < abs(pivotY - imageRegionForShow.bottom)) imageRegionForShow.top else imageRegionForShow.bottom
        }
        matrix.postScale(deltaRatio, deltaRatio, pivotX, pivotY)
        lastPivotX = pivotX
        lastPivotY = pivotY
        updateCurrentScaleRatio()
    }

    fun setScale(showScaleRatio: Float, scaleMin: Float, scaleMax: Float) {
        this.scaleRatio = showScaleRatio
        this.scaleMin = scaleMin
        this.scaleMax = scaleMax
    }

    /**
     * In mode 2 the pan follows the two-finger midpoint; otherwise it follows the primary pointer.
     */
    private fun moveEvent(event: MotionEvent) {
        val pivotX: Float
        val pivotY: Float
        if (mode == 2L) {
            val midPoint = event.center()
            pivotX = midPoint.x
            pivotY = midPoint.y
        } else {
            pivotX = event.x
            pivotY = event.y
        }
        val scaleMatrix = getMatrixValue(matrix, positionValues, Matrix.MSCALE_X)
        val dxLimit = pivotX - startX
        startX = pivotX
        val left = getMatrixValue(matrix, positionValues, Matrix.MTRANS_X)
        // The bounds are the translations at which the shown right edge reaches x 0 and the shown
        // left edge reaches the view width. Example: scale 2, region 50..250, view width 400 gives
        // -500..300, so translation 280 plus a step of 40 becomes 300, and deltaX is 20.
        val deltaX = clamp(
            imageRegion.right * -scaleMatrix,
            view.width - imageRegion.left * scaleMatrix,
            dxLimit + left
        ) - left

        val dyLimit = pivotY - startY
        startY = pivotY
        val top = getMatrixValue(matrix, positionValues, Matrix.MTRANS_Y)
        val deltaY = clamp(
            imageRegion.bottom * -scaleMatrix,
            view.height - imageRegion.top * scaleMatrix,
            dyLimit + top
        ) - top
        matrix.postTranslate(deltaX, deltaY)
    }

    /**
     * Runs in mode 2: one finger draws and two fingers pinch and pan, with the pinch ending any
     * stroke the first finger started.
     */
    private fun handleMultiTouch(event: MotionEvent) {
        eventPoint[0] = event.x
        eventPoint[1] = event.y
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                startScaling = false
                inTouch = true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                endAnimator()
                inTouch = true
                startScaling = true
                secondFingerTouching = true
                val midPoint = event.center()
                startX = midPoint.x
                startY = midPoint.y
                touchDistance = event.calculateDistance()
                if (drawingPath != null) {
                    endDrawPath()
                }
            }
            // A stroke is finished only if no second finger came down during this gesture.
            MotionEvent.ACTION_UP -> {
                inTouch = false
                if (!secondFingerTouching) {
                    endDrawPath()
                }
                secondFingerTouching = false
            }
            MotionEvent.ACTION_POINTER_UP -> {
                inTouch = false
                startScaling = false
                secondFingerHasTouched = false
                scaleAndMoveBack()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!inTouch) {
                    return
                }
                if (startScaling) {
                    scaleEvent(event)
                    moveEvent(event)
                } else if (!secondFingerTouching) {
                    // Strokes begin on the first ACTION_MOVE, not on ACTION_DOWN, so a tap without
                    // movement draws nothing.
                    startDrawPath()
                    drawEvent()
                }
            }
        }
        // The inverse is refreshed only while scaling; in drawing mode it stays as it was.
        if (startScaling) {
            refreshDrawParams()
        } else if (!hasUndone) {
            alphaMaker.drawNormally()
        }
        view.invalidate()
    }

    /**
     * Plays from lastMatrix to endMatrix, so resize or scaleAndMoveBack must have set both first.
     */
    fun startAnimator() {
        matrixAnimation.animate(lastMatrix, endMatrix)
    }

    fun getCurrentScaleRatio(): Float {
        return currentScaleRatio
    }
}
