/*
 * Lets the user choose a background colour for a photo and builds the recoloured result. A loaded
 * bitmap is scaled so each side is at most 1280 px and stored in PhotoCache. A photo spec is then
 * fetched and its backdrops fill colorListView. The first colour pick uploads the image and
 * requests a background change, downloads the returned back image and mask into PhotoCache, and
 * composes origin, alpha mask and backdrop into processedImage; while processedImage is set, later
 * picks only recompose from the cache. selectedId indexes spec.backdrops and stays -1 until a
 * colour is chosen, which gates save, edit and onResume, while touch moves from the mask editor
 * drive a magnified, rounded crop that slides away from the finger.
 */
package com.cymezo.HuandisePhoto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateInterpolator
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

import com.cymezo.idphotolite.bean.ChangeBackgroundRequest
import com.cymezo.idphotolite.bean.ImageQQResult
import com.cymezo.idphotolite.bean.Urls
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.bean.photo.SingleSpecResult
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.base.ProcessActivity
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.ui.dialog.PayMoreDialog
import com.cymezo.idphotolite.ui.view.maskEdit.OnMoveListener
import com.cymezo.idphotolite.util.Action
import com.cymezo.idphotolite.util.Analytics
import com.cymezo.idphotolite.util.AppUtil
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.PhotoCache
import com.cymezo.idphotolite.util.applySmoothing
import com.cymezo.idphotolite.util.ToastUtil

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_change_background.*

import kotlin.math.max
import kotlin.math.min

class ChangeBackgroundActivity : ProcessActivity(), OnMoveListener {
    /**
     * Fixed spec id sent with both the spec request and the background change request.
     */
    private val specID = 537
    private var alikey: String? = null
    /**
     * Brush size from the slider; displayPicture applies it to the mask editor again each time it
     * runs.
     */
    private var size = 10
    private var spec: PhotoSpec? = null
    /**
     * After refreshBackdrop this holds only the selected backdrop; it is what option 0 of the pay
     * dialog orders.
     */
    private var backdrops = mutableListOf<Backdrop>()
    /**
     * -1 means no colour chosen; otherwise an index into spec.backdrops, so it is only set from
     * the colour list built from spec.
     */
    private var selectedId = -1
    private var hasAnalysed = false
    /**
     * Assigned in onImageLoaded; reading it before then throws, which showOrigin catches.
     */
    private lateinit var origin: Bitmap
    private var originKey: String? = null
    /**
     * Half-side of the square sampled from the mask result before dividing by the zoom ratio;
     * computed once in initMagnifier.
     */
    private var magnifierRadius = 0
    private val MAGNIFIER_SIZE = 100f
    /**
     * Zoom factor, used both to shrink the sampled area and to enlarge the centre circle in
     * setBrushSize.
     */
    private val MAGNIFIER_SCALE = 2
    private val ROUND_SIZE = AppUtil.dip2px(10f)


    override fun initView() {
        super.initView()
        magnifierRegion.visibility = View.GONE
        seek.initStatus("画笔大小", 0, 10, 50) {
            size = it
            setBrushSize(size)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("证照换底")
        Analytics.logEvent("020")
        save.setOnClickListener {
            // processedImage exists only after a background change has reached loadImage, and the
            // dialog indexes backdrops by selectedId, so both must be set.
            if (processedImage == null || selectedId == -1) {
                ToastUtil.show("请选择背景")
            } else {
                showBackdropDialog()
                Analytics.logEvent("021")
            }
        }

        reset.setOnClickListener {
            //重置
            reset.setBackgroundResource(R.drawable.corner_gray_8dp)
            resetimg.setImageResource(R.drawable.icon_reset)
            resettxt.setTextColor(Color.parseColor("#33303133"))
            // With the cache, selection and processedImage cleared, the next colour pick runs the
            // full upload again.
            PhotoCache.reset()
            selectedId = -1
            processedImage = null
            colorListView.select(selectedId)
            showOrigin()
        }
        edit.setOnClickListener {
            //编辑
            if (processedImage == null || selectedId == -1) {
                ToastUtil.show("请选择背景")
            } else {
                reset.setBackgroundResource(R.drawable.corner_e5e5e5_line)
                resetimg.setImageResource(R.drawable.icon_reset_yes)
                resettxt.setTextColor(Color.parseColor("#303133"))
                // spec is non-null here because selectedId can only be set from the colour list
                // built from spec.
                val intent = Intent(this, PreviewEditActivity::class.java)
                    .putExtra("BACKDROP", spec!!.backdrops[selectedId])
                start(intent)
            }
        }
    }
    override fun onDestroy() {
        // Stops touch tracking in the mask editor before the activity is torn down.
        maskEditView.setEnableMoving(false)
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()
        // Recomposes from PhotoCache on every return to the foreground, so whatever origin and
        // mask the cache holds now are shown with the selected backdrop.
        if (processedImage != null && selectedId != -1) {
            refreshBackdrop()
        }
    }


    override fun setAllListener() {
        super.setAllListener()
        // Cancel and OK run identical steps: both stop mask editing and swap bottom2 back to
        // bottom; neither touches the strokes.
        cancel.setOnClickListener {
            maskEditView.setEnableMoving(false)
            bottom.visibility = View.VISIBLE
            bottom2.visibility = View.GONE
        }
        ok.setOnClickListener {
            maskEditView.setEnableMoving(false)
            bottom.visibility = View.VISIBLE
            bottom2.visibility = View.GONE
        }

        conCancel.setOnClickListener {
            // Unlike cancel, this stays in edit mode and only asks the mask editor to undo.
            maskEditView.undo()
        }

        conBrush.setOnClickListener {
            imgBrush.setImageResource(R.drawable.icon_brush_yes)
            txtBrush.setTextColor(Color.parseColor("#4B00A4"))
            imgEraser.setImageResource(R.drawable.icon_eraser_no)
            txtEraser.setTextColor(Color.parseColor("#ff2a292e"))
            // Alpha 255 makes the pen a brush; the eraser uses 0, which is also what
            // displayPicture starts with.
            maskEditView.setPenAlpha(255)
        }
        conEraser.setOnClickListener {
            imgEraser.setImageResource(R.drawable.icon_eraser_yes)
            txtEraser.setTextColor(Color.parseColor("#4B00A4"))
            imgBrush.setImageResource(R.drawable.icon_brush_no)
            txtBrush.setTextColor(Color.parseColor("#ff2a292e"))
            maskEditView.setPenAlpha(0)
        }
    }

    override fun getContentViewId(): Int = R.layout.activity_change_background

    private var backdropDialog: PayMoreDialog? = null

    private fun showBackdropDialog() {
        // The dialog is built once and reused; later calls only register the listener again and
        // show it.
        backdropDialog = (backdropDialog ?: let {
            PayMoreDialog(this).apply {
                setBackdrops(spec?.backdrops!!)
                build()
            }
        })
        backdropDialog?.setOnSelectListener { which ->
            run {
                // All the non-null assertions rely on a finished background change: alikey and
                // originKey come from its response, and the back image and mask from
                // showBitmapRequest.
                postChangeOrder(
                    spec?.specId!!,
                    when (which) {
                        // Option 0 orders just the selected backdrop; any other option orders
                        // every backdrop in the spec.
                        0 -> backdrops
                        else -> spec?.backdrops!!
                    },
                    alikey!!, originKey!!, PhotoCache.getBackImage()!!, BitmapUtils.convert(
                        PhotoCache.getAlphaMask()!!
                    )
                )
            }

        }
        backdropDialog?.show()
    }

    private var processedImage: Bitmap? = null

    private var hasDialog = false

    private fun requestChangeBackground(imageString: String): Observable<Urls> =
        networkService.changeBackground(ChangeBackgroundRequest(specId = specID, image = imageString))
            .map(OrderResultMapper())
            .compose(HttpTransformers.applySchedulers())

    /**
     * The bitmap is kept only for the retry path, where the dialog reruns onImageLoaded with it
     * and so repeats compression, the token load and this request.
     */
    private fun requestSpec(bitmap: Bitmap): Observable<SingleSpecResult> =
        networkService.getSpecWithId(specID)
            .map(OrderResultMapper())
            .compose(HttpTransformers.applySchedulers())
            .doOnSubscribe {
                specLoadView.visibility = View.VISIBLE
                specLoadView.startLoading()
            }
            .doOnError {
                showRetryDialog(it.localizedMessage ?: "") {
                    onImageLoaded(bitmap)
                }
            }

    override fun onImageLoaded(bitmap: Bitmap) {
        // Each side is capped at 1280: a 3000x2000 input is passed target 1280x1280, while an
        // 800x600 one keeps 800x600.
        origin = BitmapUtils.instance.compress(min(1280, bitmap.width), min(1280, bitmap.height), bitmap)
        PhotoCache.setOrigin(origin)
        // Reset so a failure in this new run can show its own retry dialog.
        hasDialog = false
        // The spec request starts only after the token loader finishes.
        tokenLoader.get().load {
            startSegment()
        }.start(getDisposables())
    }

    /**
     * Fetches upload credentials, uploads the bitmap to get a string reference, and requests the
     * background change with it; the loading view shows on subscribe and hides on completion or
     * error.
     */
    private fun uploadAndChangeBackground(bitmap: Bitmap) {
        getDisposables().add(
            networkService.ossUpload()
                .map(OrderResultMapper())
                .map { it.upload(bitmap) }
                .compose(HttpTransformers.applySchedulers())
                .doOnError {
                    showErrorDialog(it)
                }
                .doOnSubscribe {
                    showImageLoading(R.drawable.making, "证件照制作中")
                }
                .concatMap {
                    requestChangeBackground(it)
                }
                .doOnTerminate {
                    hideLoading()
                }
                .subscribe(
                    {
                        // Keys kept for postChangeOrder when the pay dialog is used.
                        originKey = it.originKey
                        alikey = it.alikey
                        showImages(it.imageUrls, it.backUrl, it.maskUrl, bitmap)
                    },
                    {
                        // errors before the upload finished were already shown by showErrorDialog
                        if (!hasDialog) {
                            showRetryDialog(it.localizedMessage ?: "") {
                                uploadAndChangeBackground(bitmap)
                            }
                        }
                    }
                )
        )
    }

    private var magnifierAnimator: ViewPropertyAnimator? = null
    private fun setBrushSize(size: Int) {
        maskEditView.setPenSize(size)
        // Centre circle diameter is twice the brush size times the zoom, with a floor of 4: size
        // 10 gives 40 px, size 2 gives 16 px.
        val s = 2 * max(size, 4) * MAGNIFIER_SCALE
        val lp = RelativeLayout.LayoutParams(s, s)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        magnifierCenterCircle.layoutParams = lp
    }

    private fun showOrigin() {
        try {
            // setImageBitmap throws if origin was never assigned; the catch leaves the image
            // unchanged.
            image.setImageBitmap(origin)
        } catch (e: Exception) {
            // origin may not be loaded yet
        }
    }

    private var working = false

    /**
     * Called by the mask editor when a touch ends.
     */
    override fun onEnd() {
        magnifierRegion.visibility = View.GONE
    }


    /**
     * Each flag lets the animator start once per side change, so repeated moves on the same half
     * do nothing.
     */
    private var shouldMoveLeft = true
    private var shouldMoveRight = true

    private var magnifierSrc: Rect? = null
    private var magnifierDst: RectF? = null
    private var magnifierImage: Bitmap? = null
    private var magnifierPaint: Paint? = null
    private var magnifierCanvas: Canvas? = null
    /**
     * Drawing objects for the magnifier, created together on the first move by initMagnifier and
     * reused after that.
     */
    private var srcIn: PorterDuffXfermode? = null

    private fun displayPicture(bitmap: Bitmap?) {
        bitmap ?: return

        maskEditView.setEnableMoving(true)
        maskEditView.setOnMoveListener(this)
        // Starts in eraser mode, matching the alpha that conEraser sets.
        maskEditView.setPenAlpha(0)
        setBrushSize(size)
        // Needs spec and a valid selectedId, since it indexes spec.backdrops.
        applyBackdropColor()
        hasAnalysed = false
    }

    private fun applyBackdropColor() {
        val backdrop = spec!!.backdrops[selectedId]
        maskEditView.setBackdropColor(
            backdrop.startColor!!,
            backdrop.endColor!!
        )
        // Tints the centre circle with the inverse of the start colour and forces it opaque: a
        // white start of 0xFFFFFFFF becomes 0xFF000000, black.
        magnifierCenterCircle.setColorFilter((backdrop.startColor!!.inv() or 0xff000000.toInt()))
    }

    private fun showErrorDialog(e: Throwable) {
        // Marks the error as shown, so the subscriber's error handler skips its own retry dialog.
        hasDialog = true
        AlertDialog.Builder(this)
            .setMessage(e.localizedMessage)
            .setPositiveButton("重试") { _, _ ->
                onBackPressed()
            }
            .create()
            .show()
    }

    override fun onMove(x: Float, y: Float, ratio: Float) {
        // ratio divides the sample half-side in drawMagnifier, so a zero ratio is skipped.
        if (ratio == 0F) {
            return
        }
        if (!working) {
            working = true
        }
        magnifierRegion.visibility = View.VISIBLE
        initMagnifier()
        drawMagnifier(x, y, ratio)
        animateMagnifier(x, y, getPendingBitmap().width)
    }

    private fun animateMagnifier(x: Float, y: Float, width: Int) {
        magnifierAnimator = magnifierAnimator ?: let {
            magnifierRegion
                .animate()
                .setInterpolator(AccelerateInterpolator())
                .setDuration(200)
        }

        // Side of the magnifier box in px: the 100 dp image plus the rounded padding on both
        // sides.
        val region = AppUtil.dip2px(MAGNIFIER_SIZE) +
                this.resources.getDimension(R.dimen.rounded_padding).toInt() * 2

        // check to change magnifier
        val screenWidth = AppUtil.getDeviceWH(this)[0]
        // Only a touch near the top, within the box height plus 10 px, can overlap the magnifier;
        // lower touches leave it where it is.
        if (y > region + 10)
            return
        // A finger on the right half sends the magnifier to the left edge at 0, and a finger on
        // the left half sends it to screenWidth - region.
        val isRight = x > width / 2f
        if (isRight && shouldMoveRight) {
            magnifierAnimator?.translationX(0f)?.start()
            shouldMoveRight = false
            shouldMoveLeft = true
        }
        if (!isRight && shouldMoveLeft) {
            magnifierAnimator?.translationX((screenWidth - region).toFloat())
                ?.start()
            shouldMoveRight = true
            shouldMoveLeft = false
        }
    }

    private fun drawMagnifier(centerX: Float, centerY: Float, ratio: Float) {
        if (maskEditView.getResult() == null)
            return

        // Square centred on the touch with half-side magnifierRadius / ratio; with a 200 px box
        // the radius is 50, so at ratio 1 a 100x100 patch fills 200 px, which is a 2x zoom.
        magnifierSrc?.set(
            (centerX - magnifierRadius / ratio).toInt(),
            (centerY - magnifierRadius / ratio).toInt(),
            (centerX + magnifierRadius / ratio).toInt(),
            (centerY + magnifierRadius / ratio).toInt()
        )
        // draw result onto the magnifier
        magnifierPaint?.xfermode = null
        magnifierCanvas?.drawColor(Color.TRANSPARENT)
        // The white rounded rect is drawn first with no xfermode and becomes the shape that SRC_IN
        // keeps.
        magnifierDst?.let {
            magnifierPaint?.let { paint ->
                magnifierCanvas
                    ?.drawRoundRect(
                        it,
                        ROUND_SIZE.toFloat(),
                        ROUND_SIZE.toFloat(),
                        paint
                    )
            }
        }

        // SRC_IN draws the sampled result only where the rounded rect has pixels, which gives the
        // magnified view rounded corners.
        magnifierPaint?.xfermode = srcIn
        magnifierDst?.let {
            magnifierCanvas?.drawBitmap(
                maskEditView.getResult()!!,
                magnifierSrc,
                it,
                magnifierPaint
            )
        }

        magnifier.setImageBitmap(magnifierImage)
    }

    private fun initMagnifier() {
        if (magnifierImage == null) {
            val magnifierSize = AppUtil.dip2px(MAGNIFIER_SIZE)

            // For a 200 px box this gives 200 / 2 / 2 = 50.
            magnifierRadius = magnifierSize / 2 / MAGNIFIER_SCALE
            magnifierDst =
                RectF(0f, 0f, magnifierSize.toFloat(), magnifierSize.toFloat())
            magnifierSrc = Rect(0, 0, 1, 1)
            magnifierImage =
                Bitmap.createBitmap(magnifierSize, magnifierSize, Bitmap.Config.ARGB_8888)
            magnifierCanvas = Canvas(magnifierImage!!)
            magnifierPaint = Paint()
            magnifierPaint!!.applySmoothing()
            magnifierPaint?.color = Color.WHITE
            srcIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }
    }

    private fun showImages(
        imageUrls: List<String>?,
        back_url: String?,
        mask_url: String?,
        bitmap: Bitmap
    ) {
        showBitmapRequest(back_url, mask_url, bitmap)
    }

    private fun showBitmapRequest(back_url: String?, mask_url: String?, bitmap: Bitmap) {
        // Cleared so a failure while loading can show a retry dialog.
        hasDialog = false
        getDisposables().add(
            Observable.fromCallable { ImageQQResult.load(back_url, mask_url) }
                .compose(HttpTransformers.applySchedulers())
                .subscribe({ it ->
                    run {
                        // The cache is cleared before the new back image and mask are stored, and
                        // the selected colour is then redrawn.
                        PhotoCache.clear()
                        PhotoCache.setBack(it.back)
                        PhotoCache.setMask(it.mask)
                        colorListView.select(selectedId)
                        refreshBackdrop()
                    }
                }, {
                    // Retry reruns the whole upload and change request, not just this download.
                    showRetryDialog(it.localizedMessage ?: "") {
                        uploadAndChangeBackground(bitmap)
                    }
                })
        )
    }

    /**
     * The negative button leaves the screen, so declining a retry exits the activity.
     */
    private fun showRetryDialog(message: String, action: Action) {
        ConfirmDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("重试") {
                action()
            }
            .setNegativeButton(null) {
                onBackPressed()
            }
            .create()
            .show()
    }

    private fun loadImage(backdrop: Backdrop) {
        // Composes from the cache, so PhotoCache must already hold an origin and an alpha mask.
        processedImage = BitmapUtils.compose(
            PhotoCache.getOrigin()!!,
            PhotoCache.getAlphaMask()!!,
            backdrop
        )
        image.setImageBitmap(processedImage)
    }

    private fun startSegment() {
        getDisposables().add(
            requestSpec(origin)
                .subscribe({
                    colorListView.visibility = View.VISIBLE
                    specLoadView.visibility = View.GONE
                    spec = it.spec
                    // The first pick, made while processedImage is null, runs the full upload;
                    // later picks recompose locally.
                    colorListView.setBackdrops(spec!!.backdrops) {
                        reset.setBackgroundResource(R.drawable.corner_e5e5e5_line)
                        resetimg.setImageResource(R.drawable.icon_reset_yes)
                        resettxt.setTextColor(Color.parseColor("#303133"))
                        selectedId = it
                        if (processedImage == null) {
                            // origin is compressed again with the same 1280 caps before it is
                            // uploaded.
                            uploadAndChangeBackground(
                                BitmapUtils.instance.compress(
                                    min(1280, origin.width),
                                    min(1280, origin.height),
                                    origin
                                )
                            )
                        } else {
                            refreshBackdrop()
                        }
                    }
                }, {
                    // requestSpec's retry dialog has shown the error
                })
        )
    }

    private fun refreshBackdrop() {
        loadImage(spec!!.backdrops[selectedId])
        // After this call the list holds exactly one entry, the current pick.
        backdrops.clear()
        backdrops.add(spec!!.backdrops[selectedId])
    }

    private fun loadOrigin() {
        hasAnalysed = true
        maskEditView.post {
            displayPicture(getPendingBitmap())
        }
    }

    /**
     * The mask being edited, read from PhotoCache; animateMagnifier splits its width into halves.
     */
    private fun getPendingBitmap() = PhotoCache.getEditMask()
}
