/*
 * Shows a bitmap behind a fixed crop frame whose size in output pixels is set with setTarget, lets
 * the user pan it with one finger and pinch-zoom it with two, and renders the framed part into a
 * bitmap of exactly that size. The view fits the frame inside its bounds minus padding, which
 * gives resultScale view pixels per output pixel and the rectangle imageRegion. transMatrix maps
 * bitmap pixels to view pixels and is the one state that drawing, touch handling and croppedImage
 * share. Nothing is laid out until both a view size and a target size exist, and setImage defers
 * its matrix set-up with post. While the frame has a non-zero scale, each pan or zoom rebuilds the
 * matrix so the image keeps covering the frame.
 */
package com.cymezo.HuandisePhoto

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.cymezo.idphotolite.util.AppUtil
import com.cymezo.idphotolite.util.applySmoothing
import com.cymezo.idphotolite.util.calculateDistance
import com.cymezo.idphotolite.util.center
import com.cymezo.idphotolite.util.clamp
import com.cymezo.idphotolite.util.getColorCompat
import com.cymezo.idphotolite.util.getMatrixValue
import kotlin.math.max
import kotlin.math.min

/**
 * Scales use two units: a zoom of 1 means one bitmap pixel per output pixel, and actualScale
 * converts output pixels to view pixels. initMatrix multiplies the two.
 */
internal class ImageCropView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {
	// Bitmap shown under the frame; it is drawn only once resultScale is non-zero.
	private var image: Bitmap? = null

	// Maps bitmap pixels to view pixels with scale first and then translate, so MTRANS_X/Y give
	// the bitmap's top-left corner in view coordinates.
	private lateinit var transMatrix: Matrix
	private lateinit var imagePaint: Paint
	/**
	 * 遮罩颜色画笔
	 */
	private lateinit var maskColorPaint: Paint

	/**
	 * 触摸模式
	 */
	private var inTouch: Boolean = false
	// Chooses zoom over pan for ACTION_MOVE. A second finger going down sets it; a new ACTION_DOWN
	// or a lifted non-last finger clears it.
	private var secondFingerTouched: Boolean = false

	// Bitmap size in pixels, used to derive scaleMin and to measure how far the scaled image
	// reaches.
	private var imageHeight: Int = 0
	private var imageWidth: Int = 0
	/**
	 * 画布高度
	 */
	private var viewHeight: Int = 0
	/**
	 * 画布宽度
	 */
	private var viewWidth: Int = 0
	/**
	 * 已选中区域长度
	 */
	private var targetHeight: Int = 0
	/**
	 * 已选中区域宽度
	 */
	private var targetWidth: Int = 0
	/**
	 * 目标图片矩阵
	 */
	private lateinit var values: FloatArray
	/**
	 * 目标图片最小缩放比例
	 */
	private var scaleMin: Float = MIN_SCALE
	/**
	 * 目标图片默认缩放比例
	 */
	private var defaultScale: Float = 1.0F
	/**
	 * 结果图片长度缩放倍数(px级别，与imageWidth无关)
	 */
	private var resultScale: Float = 0F
	/**
	 * 默认缩放比例
	 */
	private var defaultRatio: Float = 1F
	/**
	 * 缩放比例
	 */
	private var scaleRatio: Float = 1F
	/**
	 * 目标图片缩放比例
	 */
	private var targetScaleRatio: Float = 0F
	/**
	 * 目标图片X轴方向偏移
	 */
	private var offsetX: Float = 0F
	/**
	 * 目标图片Y轴方向偏移
	 */
	private var offsetY: Float = 0F
	/**
	 * 触碰起始位置（手指）
	 */
	private var startX: Float = 0F
	// Last seen finger position. move replaces it after each event, so every delta is measured
	// from the previous move, not from the gesture start.
	private var startY: Float = 0F
	/**
	 * 第二根手指触碰点之间距离
	 */
	private var touchDistance: Double = 0.0
	/**
	 * 裁剪框
	 */
	private var maskPath: Path
	/**
	 * 背景填充颜色
	 */
	private var fillColor: Int = 0
	/**
	 * 图片显示区域外边距
	 */
	private var padding: Float = 0F
	// Paint for the frame corners. Its style is set before each use because it is not fixed at
	// creation.
	private val whitePaint: Paint = Paint()
	/**
	 * 图片区域
	 */
	private var imageRegion: RectF
	/**
	 * 图片 X 轴方向偏移
	 */
	private fun getOffsetX(): Float =
		getMatrixValue(transMatrix, values, Matrix.MTRANS_X) - imageRegion.left

	/**
	 * 图片 Y 轴方向偏移
	 */
	private fun getOffsetY(): Float =
		getMatrixValue(transMatrix, values, Matrix.MTRANS_Y) - imageRegion.top

	private val distanceToSide: Int = AppUtil.dip2px(15F)

	/**
	 * 当前缩放比例
	 */
	private val scale: Float
		get() = getMatrixValue(transMatrix, values, Matrix.MSCALE_X) / actualScale

	/**
	 * 当前实际缩放比例
	 */
	private val actualScale: Float
		get() = if (resultScale == 0F) defaultScale else resultScale

	// Receives imageRegion itself, not a copy, each time the frame is laid out. It runs before the
	// check that may collapse the region to the view centre, so a listener that keeps the
	// reference sees later changes.
	var onPaddingCalculated: ((RectF) -> Unit)? = null

	// Attribute defaults apply when the layout omits them. The TypedArray is recycled right after
	// reading, so every attribute must be read before recycle.
	init {
		val a = context.obtainStyledAttributes(attrs, R.styleable.ImageCropView)
		val maskColor: Int = a.getColor(R.styleable.ImageCropView_maskColor, 0x66000000)
		padding = a.getDimension(R.styleable.ImageCropView_padding, 0F)
		fillColor = a.getColor(R.styleable.ImageCropView_fillColor, 0xFF7F7F7F.toInt())

		a.recycle()
		maskColorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
		maskColorPaint.isFilterBitmap = true
		maskColorPaint.color = maskColor
		maskPath = Path()

		imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
		imagePaint.isFilterBitmap = true

		transMatrix = Matrix()
		values = FloatArray(9)
		imageRegion = RectF()

		whitePaint.applySmoothing()
		whitePaint.color = context.getColorCompat(R.color.White)
		whitePaint.strokeWidth = AppUtil.dip2px(2F).toFloat()
		whitePaint.textSize = AppUtil.dip2px(13f).toFloat()
	}

	// Order matters: the image is drawn under the saved matrix, restore drops that matrix, and
	// then the mask and corners are drawn on top in plain view coordinates. The image is skipped
	// while resultScale is 0.
	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		canvas.drawColor(fillColor)
		canvas.save()

		if (image != null && resultScale != 0F) {
			canvas.concat(transMatrix)
			canvas.drawBitmap(image!!, 0F, 0F, imagePaint)
		}

		canvas.restore()
		canvas.drawPath(maskPath, maskColorPaint)
		drawWhiteRect(canvas)
	}

	/************override************/

	override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
		// A new size changes the fitted frame, so the layout is rebuilt, and applyOffsets resets
		// pan and zoom from offsetX, offsetY and scaleRatio.
		super.onSizeChanged(w, h, oldw, oldh)
		viewWidth = w
		viewHeight = h

		resetPadding(false)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent): Boolean {
		// Masking the action lets POINTER_DOWN and POINTER_UP be recognised for any finger index.
		when (event.action and MotionEvent.ACTION_MASK) {
			MotionEvent.ACTION_DOWN -> {
				secondFingerTouched = false
				inTouch = true
				startX = event.x
				startY = event.y
			}

			MotionEvent.ACTION_MOVE -> {
				if (!inTouch) {
					return true
				}

				if (secondFingerTouched) {
					zoom(event)
				} else {
					move(event)
				}

				invalidate()
			}

			// Records the finger distance that the first zoom step divides by.
			MotionEvent.ACTION_POINTER_DOWN -> {
				inTouch = true
				secondFingerTouched = true
				touchDistance = event.calculateDistance()
			}

			MotionEvent.ACTION_POINTER_UP -> {
				// Pan and zoom stop until a new ACTION_DOWN. The remaining finger's startX/startY
				// would be stale, so moving on would make the image jump.
				inTouch = false
				secondFingerTouched = false
			}

			MotionEvent.ACTION_UP -> {
				inTouch = false
			}

			else -> return super.onTouchEvent(event)
		}

		return true
	}

	/************initialize************/

	/**
	 * 设置目标图片
	 *
	 * @param image    目标图片
	 */
	internal fun setImage(image: Bitmap) {
		// Example: a 600x800 target and a 1200x1200 bitmap give scaleMin max(0.5, 0.667) = 0.667.
		// The image then shows at 800x800 output pixels and covers the frame.
		this.image = image
		this.imageWidth = image.width
		this.imageHeight = image.height

		// 最小缩放比例必须保证图片宽高能够完全覆盖结果区域
		this.scaleMin = max(targetWidth * 1f / imageWidth, targetHeight * 1f / imageHeight)

		// Runs later on the UI thread, so imageRegion and actualScale are read when the runnable
		// runs. The image starts at the frame's top-left corner at the minimum zoom.
		post {
			offsetX = (imageRegion.width() - imageWidth * actualScale) / 2

			offsetY = (imageRegion.height() - imageHeight * actualScale) / 2

			targetScaleRatio = scaleMin
			initMatrix(scaleMin, 0F, 0F)
			invalidate()
		}
	}

	/**
	 * 重置显示区域,包括画布大小和目标范围变化都会触发
	 */
	private fun calculateMaskBounds() {
		// Keeps the last non-zero scale in defaultScale, so actualScale still has a value if the
		// frame collapses below.
		if (resultScale != 0f) {
			defaultScale = resultScale
		}

		// Fits the frame inside the padded view. Example: a 1080x1600 view, padding 40 and a
		// 600x800 target give min(1000/600, 1520/800) = 1.667, so the frame is 1000x1333 view
		// pixels at left 40, top 133.
		resultScale = min((viewWidth.toFloat() - padding * 2) * 1f / targetWidth,

			(viewHeight.toFloat() - padding * 2) * 1f / targetHeight)

		val w: Float = targetWidth * resultScale
		val h: Float = targetHeight * resultScale
		val left: Float = (viewWidth.toFloat() - w) / 2
		val top: Float = (viewHeight.toFloat() - h) / 2

		imageRegion.set(left, top, left + w, top + h)
		onPaddingCalculated?.invoke(imageRegion)

		// When the padding alone fills a dimension, the frame becomes a point at the view centre
		// and resultScale 0 marks that there is no room. onDraw, move and zoom each check for that
		// case.
		if (padding * 2 >= viewHeight || padding * 2 >= viewWidth) {
			imageRegion.set((viewWidth / 2).toFloat(), (viewHeight / 2).toFloat(), (viewWidth / 2).toFloat(), (viewHeight / 2).toFloat())
			resultScale = 0F
		}
	}

	/**
	 * 初始化Path遮罩
	 */
	private fun initMask() {
		// An even-odd fill of the frame rectangle inside the full view rectangle leaves the frame
		// hollow, so the mask darkens only what lies outside it.
		maskPath.reset()
		maskPath.addRect(imageRegion, Path.Direction.CW)
		maskPath.addRect(0F, 0F, viewWidth.toFloat(), viewHeight.toFloat(), Path.Direction.CCW)
		maskPath.fillType = Path.FillType.EVEN_ODD
	}

	private fun drawWhiteRectAndText(canvas: Canvas) {
		whitePaint.style = Paint.Style.STROKE
		canvas.drawRect(imageRegion, whitePaint)
		whitePaint.style = Paint.Style.FILL
		val textCenterOffset = distanceToSide + (whitePaint.descent() + whitePaint.ascent()) / 2
		canvas.drawText("${targetWidth} px", imageRegion.centerX(), imageRegion.top - textCenterOffset, whitePaint)
		canvas.rotate(90F, imageRegion.right + textCenterOffset, imageRegion.centerY())
		canvas.drawText("${targetHeight} px", imageRegion.right + textCenterOffset, imageRegion.centerY(), whitePaint)
	}

	private fun drawWhiteRect(canvas: Canvas) {

		// Eight 16dp strokes form corner brackets 2dp outside the frame, and a separate 1dp paint
		// then outlines the frame itself.
		whitePaint.style = Paint.Style.STROKE

		canvas.drawLine(imageRegion.left - AppUtil.dip2px(3F), imageRegion.top - AppUtil.dip2px(2F),
			imageRegion.left + AppUtil.dip2px(16F), imageRegion.top - AppUtil.dip2px(2F), whitePaint)

		canvas.drawLine(imageRegion.right - AppUtil.dip2px(16F), imageRegion.top - AppUtil.dip2px(2F),
			imageRegion.right + AppUtil.dip2px(3F), imageRegion.top - AppUtil.dip2px(2F), whitePaint)

		canvas.drawLine(imageRegion.left - AppUtil.dip2px(3F), imageRegion.bottom + AppUtil.dip2px(2F),
			imageRegion.left + AppUtil.dip2px(16F), imageRegion.bottom + AppUtil.dip2px(2F), whitePaint)

		canvas.drawLine(imageRegion.right - AppUtil.dip2px(16F), imageRegion.bottom + AppUtil.dip2px(2F),
			imageRegion.right + AppUtil.dip2px(3F), imageRegion.bottom + AppUtil.dip2px(2F), whitePaint)




		canvas.drawLine(imageRegion.left - AppUtil.dip2px(2F), imageRegion.top - AppUtil.dip2px(1F),
			imageRegion.left - AppUtil.dip2px(2F), imageRegion.top + AppUtil.dip2px(16F), whitePaint)

		canvas.drawLine(imageRegion.left - AppUtil.dip2px(2F), imageRegion.bottom - AppUtil.dip2px(16F),
			imageRegion.left - AppUtil.dip2px(2F), imageRegion.bottom + AppUtil.dip2px(1F), whitePaint)

		canvas.drawLine(imageRegion.right + AppUtil.dip2px(2F), imageRegion.top - AppUtil.dip2px(1F),
			imageRegion.right + AppUtil.dip2px(2F), imageRegion.top + AppUtil.dip2px(16F), whitePaint)

		canvas.drawLine(imageRegion.right + AppUtil.dip2px(2F), imageRegion.bottom - AppUtil.dip2px(16F),
			imageRegion.right + AppUtil.dip2px(2F), imageRegion.bottom + AppUtil.dip2px(1F), whitePaint)

		val paint = Paint()
		paint.applySmoothing()
		paint.color = context.getColorCompat(R.color.White)
		paint.strokeWidth = AppUtil.dip2px(1F).toFloat()
		paint.style = Paint.Style.STROKE
		canvas.drawRect(imageRegion, paint)
	}

	/************views************/

	/**
	 * 裁剪触及边缘
	 */
	private fun centerImage() {
		// Offsets are the bitmap's top-left relative to the frame. They are bounded by 0 and by
		// frame size minus scaled image size, so no gap opens inside the frame.
		val touchOffsetX = getOffsetX()
		val touchOffsetY = getOffsetY()
		val currentScale = scale

		// Example: a frame 1000 wide and an image 1200 view pixels wide give -200, so the x offset
		// is bounded to -200..0.
		val horizontalDistance = imageRegion.width() - imageWidth * resultScale * currentScale

		val matrixOffsetX = clamp(horizontalDistance, 0F, touchOffsetX)

		val verticalDistance = imageRegion.height() - imageHeight * resultScale * currentScale

		val matrixOffsetY = clamp(verticalDistance, 0F, touchOffsetY)

		initMatrix(currentScale, matrixOffsetX, matrixOffsetY)
	}

	/**
	 * 移动图片
	 *
	 * @param event 点击事件
	 */
	private fun move(event: MotionEvent) {
		val dx = event.x - startX
		val dy = event.y - startY
		startX = event.x
		startY = event.y
		// The translation is applied first and then re-bounded, so dragging past an edge stops the
		// image at that edge.
		transMatrix.postTranslate(dx, dy)

		if (resultScale == 0F) {
			adjustOffset(dx, dy)
		} else {
			centerImage()
		}
	}

	/**
	 * 缩放图片
	 *
	 * @param event 点击事件
	 */
	private fun zoom(event: MotionEvent) {
		if (resultScale == 0F) {
			return
		}

		val distance = event.calculateDistance()
		val center = event.center()
		// The ratio is taken against the previous event, which is stored back as the new baseline,
		// so each step scales incrementally.
		var scale: Float = (distance / touchDistance).toFloat()
		touchDistance = distance

		// 控制缩放范围
		scale = clamp(scaleMin, MAX_SCALE, scale * this.scale)
		// The total zoom is clamped to scaleMin..MAX_SCALE and then turned back into a step
		// factor. Example: at zoom 8, a step of 1.5 would give 12, which is clamped to 10, so the
		// factor applied is 1.25.
		scale /= this.scale

		targetScaleRatio = scale

		// Scaling about the finger midpoint keeps that point fixed before centerImage bounds the
		// offsets.
		transMatrix.postScale(scale, scale, center.x, center.y)

		centerImage()
	}

	/**
	 * 调整偏移量
	 *
	 * @param dx 水平移动距离
	 * @param dy 垂直移动距离
	 */
	private fun adjustOffset(dx: Float, dy: Float) {
		// Reached from move only while resultScale is 0. Each non-zero direction snaps its axis
		// offset to a fixed value in output pixels, which defaultScale converts to view pixels.
		val touchOffsetX = getOffsetX()
		val touchOffsetY = getOffsetY()

		var matrixOffsetX = touchOffsetX

		if (dx < 0) {
			matrixOffsetX = -imageWidth * scaleRatio
		}

		var matrixOffsetY = touchOffsetY

		if (dy < 0) {
			matrixOffsetY = -imageHeight * scaleRatio
		}

		if (dx > 0) {
			matrixOffsetX = targetWidth.toFloat()
		}

		if (dy > 0) {
			matrixOffsetY = targetHeight.toFloat()
		}

		initMatrix(scaleRatio, matrixOffsetX * defaultScale, matrixOffsetY * defaultScale)
	}

	/**
	 * 初始化/重置偏移量
	 */
	private fun applyOffsets(isZoom: Boolean) {
		// When isZoom is true, offsetX/offsetY are treated as output pixels and converted with
		// actualScale; when it is false, they are used as view pixels.
		if (isZoom) {
			initMatrix(scaleRatio, offsetX * actualScale, offsetY * actualScale)
		} else {
			initMatrix(scaleRatio, offsetX, offsetY)
		}
	}

	/**
	 * 初始化目标区域参数
	 */
	internal fun setTarget(tWidth: Int, tHeight: Int) {
		this.targetWidth = tWidth
		this.targetHeight = tHeight
		// The minimum zoom depends on the target too, so an image set before it is covered.
		if (image != null) scaleMin = max(targetWidth * 1f / imageWidth, targetHeight * 1f / imageHeight)
		resetPadding(false)
		invalidate()
	}

	/**
	 * 重置变换边距
	 */
	private fun resetPadding(isZoom: Boolean) {
		// The frame cannot be fitted without both sizes, and a zero target would make the float
		// divisions in calculateMaskBounds infinite.
		if (viewHeight == 0 || viewWidth == 0 || targetWidth == 0 || targetHeight == 0) {
			return
		}
		// Order matters: the bounds step sets imageRegion and resultScale, which initMatrix and
		// initMask then read.
		calculateMaskBounds()
		applyOffsets(isZoom)
		initMask()
		invalidate()
	}

	/**
	 * 裁剪图片至指定尺寸
	 */
	internal fun croppedImage(img: Bitmap): Bitmap {

		// Bitmap.createBitmap rejects non-positive sizes, so a target must be set first. Pixels
		// the image does not cover stay transparent.
		val croppedImg: Bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
		val croppedCanvas: Canvas = Canvas(croppedImg)
		val matrix: Matrix = Matrix()
		matrix.set(transMatrix)

		// Moving the frame corner to the origin and dividing by actualScale turns view pixels into
		// output pixels. Example: with frame left 40 and actualScale 1.667, view x 1040 maps to
		// 600, the frame's right edge.
		matrix.postTranslate(-imageRegion.left, -imageRegion.top)
		matrix.postScale(1F / actualScale, 1F / actualScale)
		croppedCanvas.drawBitmap(img, matrix, imagePaint)

		return croppedImg
	}

	/************auxs************/

	companion object {
		private const val MIN_SCALE = 0.01F
		/**
		 * Bounds on the zoom in output pixels per bitmap pixel. zoom clamps to scaleMin, and
		 * MIN_SCALE only seeds scaleMin.
		 */
		private const val MAX_SCALE = 10F
	}

	/**
	 * 初始化矩阵
	 *
	 * @param scale   缩放比例
	 * @param offsetX X轴方向偏移
	 * @param offsetY Y轴方向偏移
	 */
	private fun initMatrix(scale: Float, offsetX: Float, offsetY: Float) {
		// Scale comes before translate, so the translation stays in view pixels. Example: zoom
		// 0.667 with actualScale 1.667 draws 1.111 view pixels per bitmap pixel.
		transMatrix.reset()
		transMatrix.postScale(scale * actualScale, scale * actualScale)
		transMatrix.postTranslate(imageRegion.left + offsetX, imageRegion.top + offsetY)
	}
}
