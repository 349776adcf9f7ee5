/*
 * Lets the user touch up a photo's cut-out mask over a chosen backdrop, with a brush, an eraser,
 * undo and redo, and a magnifier that follows the finger. initView starts the work: maskBitmap
 * posts mask extraction to the MaskEditView, and the result goes to displayPicture, which loads
 * the backdrop, the images and any saved mask into the editor and wires its listeners. While the
 * user drags, MaskEditView calls onMove, which lazily builds the magnifier buffers, draws a
 * zoomed, rounded crop of the editor's result and slides the magnifier away from the finger. The
 * ok and cancel buttons write the outcome to PhotoCache before leaving.
 */
package com.cymezo.HuandisePhoto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cymezo.idphotolite.base.ActionBarActivity
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.ui.view.maskEdit.MaskEditView
import com.cymezo.idphotolite.ui.view.maskEdit.RevokeListener
import com.cymezo.idphotolite.ui.view.maskEdit.OnMoveListener
import com.cymezo.idphotolite.util.AppUtil
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.PhotoCache
import com.cymezo.idphotolite.util.ToastUtil
import com.cymezo.idphotolite.util.applySmoothing
import com.cymezo.idpicture.view.SeekLayout

class PreviewEditActivity : ActionBarActivity(), OnMoveListener{

    /**
     * Zoom factor of the magnifier; it halves the sampled radius and doubles the brush hint
     * circle.
     */
    private val MAGNIFIER_SCALE = 2

    /**
     * Half-side, in result-bitmap pixels at view scale 1, of the square the magnifier samples;
     * e.g. a 300 px magnifier gives 300 / 2 / 2 = 75.
     */
    private var magnifierRadius: Int = 0
    private var magnifierPaint: Paint? = null
    private var magnifierDst: RectF? = null
    private var magnifierImage: Bitmap? = null
    private var magnifierSrc: Rect? = null
    private var magnifierCanvas: Canvas? = null
    /**
     * These two flags latch which side the magnifier last moved to, so each animation starts only
     * once per side change rather than on every move event.
     */
    private var shouldMoveLeft: Boolean = true
    private var shouldMoveRight: Boolean = true
    private var magnifierAnimator: ViewPropertyAnimator? = null
    private var working: Boolean = false
    private var backdrop: Backdrop? = null
    /**
     * Guards initView against starting a second extraction while one is pending; displayPicture
     * clears it once the editor is loaded.
     */
    private var hasAnalysed = false
    private val ROUND_SIZE = AppUtil.dip2px(10f)
    private val MAGNIFIER_SIZE = 100f
    private var srcIn: PorterDuffXfermode? = null
    /**
     * Current brush size, set by the seek bar and reapplied in displayPicture once the editor has
     * its images.
     */
    private var size = 10

    override fun getContentViewId(): Int {
        return R.layout.activity_preview_edit
    }

    /**
     * Builds the magnifier buffers only on the first call, using magnifierImage as the marker; the
     * 1x1 source rect is a placeholder that drawMagnifier overwrites each time.
     */
    private fun initMagnifier() {
        if (magnifierImage == null) {
            val wh = AppUtil.dip2px(MAGNIFIER_SIZE)
            magnifierRadius = wh / 2 / MAGNIFIER_SCALE
            magnifierDst = RectF(0f, 0f, wh.toFloat(), wh.toFloat())
            magnifierSrc = Rect(0, 0, 1, 1)
            magnifierImage = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888)
            magnifierCanvas = Canvas(magnifierImage!!)

            magnifierPaint = Paint()
            magnifierPaint!!.applySmoothing()
            magnifierPaint?.color = Color.WHITE
            // SRC_IN keeps the photo only where the white rounded rectangle is already opaque,
            // which gives the magnifier rounded corners.
            srcIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
    }

    private fun getSourceBitmap(): Bitmap
            = PhotoCache.getSourceBitmap()

    /**
     * Besides the pen size, this resizes the hint circle in the magnifier to max(size, 4) * 2 * 2
     * pixels, e.g. 40 for size 10 and 16 for sizes below 4, so the circle never collapses to
     * nothing.
     */
    private fun setBrushSize(size: Int) {
        findViewById<MaskEditView>(R.id.maskEditView).setPenSize(size)
        val hintSize = maxOf(size, 4) * 2 * MAGNIFIER_SCALE
        val params = RelativeLayout.LayoutParams(
            hintSize, hintSize
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        findViewById<ImageView>(R.id.magnifierCenterCircle).layoutParams = params
    }

    /**
     * The extraction is posted to the editor's message queue rather than run inline; without a
     * cached photo the user is told and the screen closes.
     */
    private fun maskBitmap() {
        hasAnalysed = true
        findViewById<MaskEditView>(R.id.maskEditView)?.post {

            if (PhotoCache.getPhotoBitmap() != null) {
                displayPicture(
                    BitmapUtils.extractMask(PhotoCache.getPhotoBitmap()!!)
                )
            } else {
                ToastUtil.show("图片出现问题")
                onBackPressed()
            }
        }
    }

    private fun setBackgroundColor() {
        // Requires displayPicture to have read the backdrop first, and both backdrop colours must
        // be non-null.
        val backdrop = backdrop!!
        findViewById<MaskEditView>(R.id.maskEditView).setBackdropColor(
            backdrop.startColor!!, backdrop.endColor!!
        )
        // inverted backdrop color, fully opaque
        val color = backdrop.startColor!!.inv() or 0xff000000.toInt()
        findViewById<ImageView>(R.id.magnifierCenterCircle).setColorFilter(color)
    }

    override fun initView() {
        super.initView()
        //分析图像最终mask
        if (!hasAnalysed) {
            maskBitmap()
        }
        findViewById<RelativeLayout>(R.id.magnifierRegion).visibility = View.GONE
        // The callback stores the chosen value so displayPicture can reapply it later, and it
        // updates the pen and hint circle right away.
        findViewById<SeekLayout>(R.id.seek).initStatus("画笔大小", 0, 10, 50) {
            size = it
            setBrushSize(size)
        }
    }

    override fun setAllListener() {
        super.setAllListener()

        // Cancel marks the photo unchanged and saves no result image, but it still saves the
        // current mask.
        findViewById<ImageView>(R.id.cancel).setOnClickListener {
            PhotoCache.setChanged(false)
            PhotoCache.saveEditResult(
                null,
                findViewById<MaskEditView>(R.id.maskEditView).getMask()
            )
            onBackPressed()
        }
        findViewById<ImageView>(R.id.ok).setOnClickListener {
            // exportResult is called once as a check and again for the value that is saved; if it
            // is null, nothing is saved and the screen simply closes.
            if (findViewById<MaskEditView>(R.id.maskEditView).exportResult() != null) {
                PhotoCache.setChanged(true)
                PhotoCache.saveEditResult(
                    findViewById<MaskEditView>(R.id.maskEditView).exportResult(),
                    findViewById<MaskEditView>(R.id.maskEditView).getMask()
                )
            }
            onBackPressed()
        }

        findViewById<ImageView>(R.id.conCancel).setOnClickListener {
            findViewById<MaskEditView>(R.id.maskEditView).undo()
        }
        findViewById<ImageView>(R.id.redo).setOnClickListener {
            findViewById<MaskEditView>(R.id.maskEditView).redo()
        }
        findViewById<LinearLayout>(R.id.conBrush).setOnClickListener {
            findViewById<ImageView>(R.id.imgBrush).setImageResource(R.drawable.icon_brush_yes)
            findViewById<TextView>(R.id.txtBrush)
                .setTextColor(Color.parseColor("#303133"))
            findViewById<ImageView>(R.id.imgEraser).setImageResource(R.drawable.icon_eraser_no)
            findViewById<TextView>(R.id.txtEraser)
                .setTextColor(Color.parseColor("#99303133"))
            // Alpha 255 is the brush; the eraser handler below sets 0. The two handlers also swap
            // the icons, text colours and highlight background.
            findViewById<MaskEditView>(R.id.maskEditView).setPenAlpha(255)
            findViewById<LinearLayout>(R.id.conBrush)
                .setBackgroundResource(R.drawable.corner_gray_white_16dp)
            findViewById<LinearLayout>(R.id.conEraser).background = null
        }
        findViewById<LinearLayout>(R.id.conEraser).setOnClickListener {
            findViewById<ImageView>(R.id.imgEraser).setImageResource(R.drawable.icon_eraser_yes)
            findViewById<TextView>(R.id.txtEraser)
                .setTextColor(Color.parseColor("#303133"))
            findViewById<ImageView>(R.id.imgBrush).setImageResource(R.drawable.icon_brush_no)
            findViewById<TextView>(R.id.txtBrush)
                .setTextColor(Color.parseColor("#99303133"))
            findViewById<MaskEditView>(R.id.maskEditView).setPenAlpha(0)
            findViewById<LinearLayout>(R.id.conEraser)
                .setBackgroundResource(R.drawable.corner_gray_white_16dp)
            findViewById<LinearLayout>(R.id.conBrush).background = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("调整背景")
    }

    override fun onDestroy() {
        // Turns off move handling in the editor before the activity is torn down.
        findViewById<MaskEditView>(R.id.maskEditView).setEnableMoving(false)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * A null bitmap is ignored and leaves hasAnalysed set. Otherwise the backdrop must come from
     * the "BACKDROP" extra, since it is force-unwrapped here and in setBackgroundColor.
     */
    private fun displayPicture(bmp: Bitmap?) {
        if (bmp == null) {
            return
        }
        backdrop = intent.getParcelableExtra<Backdrop>("BACKDROP")
        //显示图像
        findViewById<MaskEditView>(R.id.maskEditView)
            .setImageSize(getSourceBitmap().width, getSourceBitmap().height).initMatrix(Matrix()).setBackdrop(backdrop!!)
            .setBitmaps(
                PhotoCache.getBackdropImage(backdrop!!),
                bmp,
                PhotoCache.getSavedMask()
            )
        // The undo and redo buttons follow the editor's state: each listener swaps its icon and
        // enables or disables the button together.
        findViewById<MaskEditView>(R.id.maskEditView).setRevokeListener(object : RevokeListener{
            override fun onStateChanged(enable: Boolean) {
                if (enable) {
                    findViewById<ImageView>(R.id.conCancel).setImageResource(R.drawable.icon_nextdo_yes)
                } else {
                    findViewById<ImageView>(R.id.conCancel).setImageResource(R.drawable.icon_undo)
                }
                findViewById<ImageView>(R.id.conCancel).isEnabled = enable
            }
        })
        findViewById<MaskEditView>(R.id.maskEditView).setRedoListener(object : RevokeListener{
            override fun onStateChanged(enable: Boolean) {
                if (enable) {
                    findViewById<ImageView>(R.id.redo).setImageResource(R.drawable.icon_do_yes)
                } else {
                    findViewById<ImageView>(R.id.redo).setImageResource(R.drawable.icon_redo)
                }
                findViewById<ImageView>(R.id.redo).isEnabled = enable
            }
        })
        findViewById<MaskEditView>(R.id.maskEditView).setEnableMoving(true)
        findViewById<MaskEditView>(R.id.maskEditView)
            .setOnMoveListener(this)
        // The pen starts at alpha 0, the same value the eraser button sets.
        findViewById<MaskEditView>(R.id.maskEditView).setPenAlpha(0)
        setBrushSize(size)
        setBackgroundColor()
        // Clearing the flag lets a later initView run a fresh extraction.
        hasAnalysed = false //可以再次mask了
    }

    override fun onMove(
        cx: Float,
        cy: Float,
        scale: Float
    ) {
        // A zero scale would divide by zero when drawMagnifier sizes its source square, so such
        // events are dropped.
        if (scale == 0f) {
            return
        }

        if (!working) {
            working = true
        }
        findViewById<RelativeLayout>(R.id.magnifierRegion).visibility = View.VISIBLE
        initMagnifier()
        drawMagnifier(cx, cy, scale)
        // The source bitmap's width is the width whose half decides which side the magnifier goes
        // to.
        slideMagnifier(cx, cy, getSourceBitmap().width)
    }

    override fun onEnd() {
        findViewById<RelativeLayout>(R.id.magnifierRegion).visibility = View.GONE
    }

    /**
     * Moves the magnifier only when the touch is in a top band about as tall as the magnifier. A
     * touch in the right half sends it to translationX 0; a touch in the left half sends it to
     * screenWidth - magnifierWidth. For example, with width 1000, cx 700 sends it left.
     */
    private fun slideMagnifier(
        cx: Float,
        cy: Float,
        viewWidth: Int
    ) {
        // The animator is created once and reused, so every slide has the same 200 ms accelerating
        // motion.
        if (magnifierAnimator == null) {
            magnifierAnimator =
                findViewById<RelativeLayout>(R.id.magnifierRegion).
            animate()
                    .setInterpolator(AccelerateInterpolator())
                    .setDuration(200)
        }

        // Full magnifier width in pixels: the bitmap side plus the rounded padding on both sides.
        val magnifierWidth = AppUtil.dip2px(MAGNIFIER_SIZE) + resources.getDimension(R.dimen.rounded_padding).toInt() * 2
        val screenWidth = AppUtil.getDeviceWH(this)[0]

        if (cy > magnifierWidth + 10) {
            return
        }

        val shouldLeft = cx > viewWidth / 2f

        if (shouldLeft && shouldMoveLeft) {
            magnifierAnimator?.translationX(0f)?.start()
            shouldMoveLeft = false
            shouldMoveRight = true
        }

        if (!shouldLeft && shouldMoveRight) {
            magnifierAnimator?.translationX((screenWidth - magnifierWidth).toFloat())?.start()
            shouldMoveLeft = true
            shouldMoveRight = false
        }
    }

    /**
     * Samples a square of half-side magnifierRadius / scale around the touch. For example, radius
     * 75, scale 1.5 and touch (400, 300) give source (350, 250, 450, 350), which is stretched onto
     * the 300 px destination.
     */
    private fun drawMagnifier(cx: Float, cy: Float, scale: Float) {
        if (findViewById<MaskEditView>(R.id.maskEditView).getResult() == null) return

        magnifierSrc?.set(
                (cx - magnifierRadius / scale).toInt(),
                (cy - magnifierRadius / scale).toInt(),
                (cx + magnifierRadius / scale).toInt(),
                (cy + magnifierRadius / scale).toInt()
        )

        // With no transfer mode, the white rounded rectangle is painted as the shape the photo is
        // clipped to.
        magnifierPaint?.xfermode = null
        magnifierCanvas?.drawColor(Color.TRANSPARENT)
        magnifierDst?.let {
            magnifierPaint?.let { paint ->
                magnifierCanvas?.drawRoundRect(
                        it,
                        ROUND_SIZE.toFloat(),
                        ROUND_SIZE.toFloat(),
                        paint
                )
            }
        }

        // From here on, the result bitmap shows only inside that white shape.
        magnifierPaint?.xfermode = srcIn
        magnifierDst?.let {
            magnifierCanvas?.drawBitmap(findViewById<MaskEditView>(R.id.maskEditView).getResult()!!, magnifierSrc, it, magnifierPaint)
        }
        // The same bitmap object is handed to the ImageView after each redraw so it displays the
        // new content.
        findViewById<ImageView>(R.id.magnifier).setImageBitmap(magnifierImage)
    }

}
