/*
 * Lets the user cut a loaded photo to a chosen ID-photo spec, turn it, and place an order for the
 * result. onImageLoaded compresses the source into origin and, once the token loader succeeds,
 * stores it in the shared CropState singleton; hotSpec fills the horizontal spec list with a
 * custom entry at index 0. Picking a spec runs checkAndMake, which gets an upload target, uploads
 * origin unless an earlier cut already gave a storage key, asks the server for the cut, decodes
 * the Base64 reply and stores it as CropState's cropBitmap. The edit button turns the stored
 * bitmaps and counts the turns, and the parity of that count becomes the order's rotate flag.
 * spec, preSpec, count, alikey and originKey must all agree before showPayDialog will order.
 */
package com.cymezo.idphotolite.ui.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Base64
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.order.CropCutResult
import com.cymezo.idphotolite.bean.order.CutResult
import com.cymezo.idphotolite.bean.order.StorageChangeCropOrder
import com.cymezo.idphotolite.bean.order.StorageChangeCut
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.bean.photo.PhotoPaper
import com.cymezo.idphotolite.bean.photo.PhotoPaperSlot
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.base.ProcessActivity
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.ui.view.CustomSpecView
import com.cymezo.idphotolite.util.Action
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.ImageStore
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.idphotolite.util.Rotate3dAnimation
import com.cymezo.idphotolite.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotlinx.android.synthetic.main.activity_crop_edit.*
import java.util.concurrent.Callable
import kotlin.math.min

class CropEditActivity : ProcessActivity() {

    override fun getContentViewId() = R.layout.activity_crop_edit

    override fun setAllListener() {
        edit.setOnClickListener {
            // Switches the reset button to its active style; reset, the custom popup's onDismiss
            // and the retry dialog's cancel switch it back to the grey style.
            reset.setBackgroundResource(R.drawable.corner_e5e5e5_line)
            resetimg.setImageResource(R.drawable.icon_reset_yes)
            resettxt.setTextColor(Color.parseColor("#303133"))
            // The main image gets the bitmap as it stands before this turn, while the preview
            // further down gets the freshly turned one.
            showImage(if (CropState.instance.isMirrored()){
                if(CropState.instance.getCropped() == true){
                    CropState.instance.getCropBitmap()!!
                }else
                {
                    CropState.instance.getOriginBitmap()!!
                }
            }else{
                if(CropState.instance.getCropped() == true){
                    CropState.instance.getCropBitmap()!!
                }else
                {
                    CropState.instance.getOriginBitmap()!!
                }
            })
            // After a cut both bitmaps are rotated so cropBitmap and originBitmap stay in the same
            // orientation. Otherwise only originBitmap exists to rotate.
            if(CropState.instance.getCropped() == true){
            CropState.instance.setCropBitmap(BitmapUtils.instance.rotate(CropState.instance.getCropBitmap()!!))
            CropState.instance.setOriginBitmap(BitmapUtils.instance.rotate(CropState.instance.getOriginBitmap()!!))}
            else
            {
                CropState.instance.setOriginBitmap(BitmapUtils.instance.rotate(CropState.instance.getOriginBitmap()!!))
            }
            // Must stay in step with the rotations above, because showPayDialog and
            // loadCutImage read the rotation from count % 2.
            count += 1
            // Stays set on every later click, and onActivityResult and loadCutImage read it to
            // decide whether the main image is rotated.
            CropState.instance.setMirrored(true)
            showPre(if(CropState.instance.getCropped() == true){
                CropState.instance.getCropBitmap()!!
            }else
            {
                CropState.instance.getOriginBitmap()!!
            })
        }
        reset.setOnClickListener {
            reset.setBackgroundResource(R.drawable.corner_gray_8dp)
            resetimg.setImageResource(R.drawable.icon_reset)
            resettxt.setTextColor(Color.parseColor("#33303133"))
            // With spec null, showPayDialog refuses to order until a new spec is picked and cut.
            spec= null
            // The photo is back to unmirrored, so the next cut is neither turned nor ordered rotated.
            count = 0
            CropState.instance.reset()
            // originBitmap is restored to the compressed source photo, dropping any cut result.
            CropState.instance.setOriginBitmap(origin)
            // Rotates the shown source only if the crop state still reports mirrored after its
            // reset call.
            showImage(if (CropState.instance.isMirrored()) {
                BitmapUtils.instance.rotate(origin)
            } else {
                origin
            })
            showPre(CropState.instance.getOriginBitmap()!!)
            // Clears the list highlight so no spec looks chosen after the reset.
            specListAdapter.selectNothing()
        }
        save.setOnClickListener {
            // Reads the cut bitmap after a cut, else the source; a missing one stops here before any order
            // dialog.
            val bitmap = if (CropState.instance.getCropped() == true) {
                CropState.instance.getCropBitmap()
            } else {
                CropState.instance.getOriginBitmap()
            }
            if (bitmap == null) {
                ToastUtil.show("图片获取失败，请重试")
                return@setOnClickListener
            }
            showPayDialog()
        }

    }

    /**
     * Compressed copy of the loaded photo, set in onImageLoaded; every cut request, retry and
     * reset works from it.
     */
    private lateinit var origin: Bitmap
    private lateinit var specListAdapter: CropSpecAdapter
    /**
     * Storage key returned with the last cut; while it is non-null checkAndMake skips the upload
     * and reuses it, and the order sends it.
     */
    private var alikey: String? = null
    /**
     * Key of the last cut result; together with alikey it must be non-empty before showPayDialog
     * orders.
     */
    private var originKey: String? = null
    /**
     * Spec currently chosen by the user; null means nothing is chosen and ordering is blocked.
     */
    private var spec: PhotoSpec? = null
    /**
     * Number of edit turns since the last reset; only its parity is read.
     */
    private var count: Int = 0
    private var customSpecView : CustomSpecView? = null
    /**
     * Spec of the last successful cut, or the spec saved when the custom popup opened; cancel
     * paths fall back to it, and onMoreClick compares it with spec.
     */
    private var preSpec : PhotoSpec? = null
    /**
     * Specs shown in the list; after a successful load index 0 is the custom template and server
     * specs follow.
     */
    private var hotSpecs = mutableListOf<PhotoSpec>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("证照裁剪")
        initList()
        customSpecView = CustomSpecView(this).apply {
            // Shown once with no listener yet, so checkPpi below finds its views.
            setShowSoft(false)
            showAndDismiss()
            setCustomSpecListener(object : CustomSpecView.CustomSpecListener {
                // A custom spec has no server id, so checkAndMake passes it whole and requestCut
                // sends the full spec.
                override fun onCustomSpecCreated(spec: PhotoSpec) {
                    this@CropEditActivity.spec = spec
                    this@CropEditActivity.checkAndMake(origin, spec = spec)
                }

                override fun onPpiHelp() {
                    showOneButtonDialog(getString(R.string.ppiTitle), Html.fromHtml(getString(R.string.ppiHint)))
                }

                // Restores spec from the list selection: a selected entry with non-zero pixel
                // width and height is used as is, an entry with a zero size falls back to preSpec,
                // and no selection gives null.
                override fun onDismiss() {

                    this@CropEditActivity.spec = if (specListAdapter.index != -1) {
                        if (hotSpecs[specListAdapter.index].widthPixel != 0 && hotSpecs[specListAdapter.index].heightPixel != 0) {
                            hotSpecs[specListAdapter.index]
                        } else {
                            preSpec
                        }
                    } else {
                        null
                    }
                    specListAdapter.selectNothing()
                    this@CropEditActivity.reset.setBackgroundResource(R.drawable.corner_gray_8dp)
                    this@CropEditActivity.resetimg.setImageResource(R.drawable.icon_reset)
                    this@CropEditActivity.resettxt.setTextColor(Color.parseColor("#33303133"))
                }
            })
            checkPpi()
        }
        // Starts the spec list load; the adapter shows its loading state until getHotSpecsDone or
        // getSpecsError runs.
        hotSpec()
        CropState.instance.init()

    }

    /**
     * Passed unchanged into every template that createCustomSpec builds.
     */
    private val RATIOS_SMALLER_TO_0_6 = listOf(
        2.49,
        1.64,
        2.1,
        1.64,
        0.5,
        0.7,
        0.5,
        0.72,
        0.05,
        0.25
    )

    /**
     * Builds a new template on every call, so list entry 0 and the custom popup never share an
     * instance; px2mm(0, 300) is 0 * 25.4 / 300, which is 0 mm.
     */
    private fun createCustomSpec(): PhotoSpec {
        return PhotoSpec(
            null,
            listOf<Backdrop>(),
            px2mm(px = 0, ppi = 300),
            px2mm(px = 0, ppi = 300),
            0,
            0,
            0,
            0,
            "自定义",
            PhotoPaper(102, 152, 1205, 1795, listOf(PhotoPaperSlot(100, 100, 0))),
            RATIOS_SMALLER_TO_0_6,
            "暂不支持冲印",
            null,
            300,
            null,
            1,
            false,
            false,
            0,
            0,
            0,
            null
        )
    }

    fun initList() {
        specListAdapter = CropSpecAdapter(this)
                .setListener(object : CropSpecAdapter.OnSpecClickListener {
                    override fun onSpecClick(position: Int) {
                        // Position 0 is the custom entry; the others index hotSpecs directly.
                        if (position == 0) onMoreClick() else onItemClick(hotSpecs[position])
                    }

                    override fun onRetry() {
                        hotSpec()
                    }

                    // The popup starts from a fresh template when nothing is chosen or spec
                    // differs from preSpec; after a successful custom cut spec equals preSpec, so
                    // it reopens with that spec. preSpec is then saved so onDismiss can restore
                    // it.
                    fun onMoreClick() {
                        customSpecView!!.setPpi(if (spec == null || preSpec != spec) createCustomSpec() else spec!!)
                        preSpec = spec
                        customSpecView!!.showPopupWindow(recylist)
                    }

                    // Choosing a listed spec starts a cut at once with the spec object, not its
                    // id.
                    fun onItemClick(data: PhotoSpec) {
                        reset.setBackgroundResource(R.drawable.corner_e5e5e5_line)
                        resetimg.setImageResource(R.drawable.icon_reset_yes)
                        resettxt.setTextColor(Color.parseColor("#303133"))
                        spec = data
                        checkAndMake(origin, spec = spec)
                    }

                })
        recylist.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        recylist.adapter = specListAdapter
    }

    /**
     * Fills the small preview view; showImage below fills the main view.
     */
    fun showPre(bitmap: Bitmap) {
        preimg.setImageBitmap(bitmap)
    }

    fun showImage(bitmap: Bitmap) {
        image.setImageBitmap(bitmap)
    }

    override fun onImageLoaded(bitmap: Bitmap) {
        // Caps each side at 1280 before compress: a 3000×800 photo passes 1280 and 800.
        val w = min(1280, bitmap.width)
        val h = min(1280, bitmap.height)
        origin = BitmapUtils.instance.compress(w, h, bitmap)

        // The listener runs only once the token loader succeeds, which is when CropState first
        // receives origin.
        tokenLoader
                .get()
                .load(ImageLoadedListener(this, bitmap))
                .start(getDisposables())

    }

    /**
     * Flips the main image in 3D from start to end degrees around its centre over 500 ms, keeping
     * the end pose through fillAfter.
     */
    private fun applyRotation(position: Int, start: Float, end: Float) {
        val centerX = image.width / 2.0f
        val centerY = image.height / 2.0f

        val flipAnimation = Rotate3dAnimation(start, end, centerX, centerY, 310.0f, true)
        flipAnimation.duration = 500L
        flipAnimation.fillAfter = true
        flipAnimation.interpolator = AccelerateInterpolator()
        flipAnimation.setAnimationListener(RotateListener(this, position))
        image.startAnimation(flipAnimation)
    }

    /**
     * 25.4 mm per inch; 600 px at 300 ppi gives 600 * 25.4 / 300 = 50.8, truncated to 50 by toInt.
     */
    private fun px2mm(px: Int, ppi: Int): Int {
        return (px * 25.4f / ppi).toInt()
    }

    private fun checkAndMake(bitmap: Bitmap, specid: Int? = null,
                             spec: PhotoSpec? = null) {
        // Chain: get an upload target, pick the storage key, request the cut, then decode and show
        // it; any failure goes to ErrorListener, which offers a rerun with the same arguments.
        getDisposables().add(networkService
                .ossUpload()
                .map(OrderResultMapper())
                .map {
                    // The upload inside this map runs synchronously on the stream's thread, so the
                    // cut request only starts once it has returned.
                    if (alikey != null) {
                        alikey
                    } else {
                        // upload the original photo first and use its storage key
                        ImageStore.upload(it.oss.url!!, BitmapEncoder.encode(bitmap))
                        it.oss.key
                    }
                }
                .doOnSubscribe { showImageLoading(R.drawable.making, "证件照制作中") }
                .concatMap { requestCut(specid, spec, it!!, bitmap) }
                .compose(HttpTransformers.applySchedulers())
                .subscribe({
                    showImages(it, bitmap, specid, spec)
                }, ErrorListener(this, bitmap, specid, spec)))
    }

    private fun hotSpec() {
        getDisposables().add(networkService
                .getHotSpecs()
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .doOnSubscribe {
                    // Marks the list as loading before the request leaves, so the adapter can show
                    // a loading row.
                    specListAdapter.isLoadingSpec = true
                    specListAdapter.notifyDataSetChanged()
                }
                .subscribe(
                        { t -> getHotSpecsDone(t.specs) },
                        { t -> getSpecsError() }
                ))
    }

    fun getSpecsError() {
        // Returns early when the list view is no longer found, so late callbacks touch nothing.
        if (recylist == null) return
        specListAdapter.errorInLoad = true
        specListAdapter.isLoadingSpec = false
        hotSpecs.clear()
        specListAdapter.setData(hotSpecs)
        specListAdapter.notifyDataSetChanged()
    }

    private fun showImages(result: CutResult,
                           bitmap: Bitmap,
                           specid: Int? = null,
                           spec: PhotoSpec? = null) {
        loadCutImage(result, bitmap, specid, spec)
    }

    private fun loadCutImage(result: CutResult,
                                bitmap: Bitmap,
                                specid: Int? = null,
                                spec: PhotoSpec? = null) {
        // Decodes on the scheduler set by applySchedulers; keys, preSpec and views change only
        // after a successful decode.
        getDisposables().add(Observable.fromCallable(LoadImageCallable(result))
                .compose(HttpTransformers.applySchedulers())
                .subscribe({
                    preSpec = spec
                    originKey = result.key
                    alikey = result.alikey
                    hideLoading()
                    // cropped marks that cropBitmap now holds the cut result; edit, save and
                    // onActivityResult pick cropBitmap over originBitmap by this flag.
                    CropState.instance.setCropped(true)
                    // The cut comes back unturned, so the preview re-applies an odd number of
                    // turns: count 1 turns it once, count 2 leaves it as decoded.
                    val pre = if (count % 2 != 0) {
                        BitmapUtils.instance.rotate(it)
                    } else {
                        it
                    }
                    // The main image is rotated on even counts only while mirrored is set, so it
                    // lands opposite to the preview.
                    val shown = if (CropState.instance.isMirrored() && count % 2 == 0) {
                        BitmapUtils.instance.rotate(it)
                    } else {
                        it
                    }
                    // Stores the preview version, so later edit turns continue from what the
                    // preview shows.
                    CropState.instance.setCropBitmap(pre)
                    showImage(shown)
                    showPre(pre)

                }, LoadErrorListener(this, bitmap, specid, spec)))
    }

    fun getHotSpecsDone(hotSpecs: List<PhotoSpec>) {
        if (recylist == null) return
        this.hotSpecs.clear()
        this.hotSpecs.addAll(hotSpecs)
        specListAdapter.errorInLoad = false
        specListAdapter.isLoadingSpec = false
        // The custom template goes in after the server specs, pushing server spec i to position i
        // + 1 to match onSpecClick.
        this.hotSpecs.add(0, createCustomSpec())
        specListAdapter.setData(this.hotSpecs)
        specListAdapter.notifyDataSetChanged()

    }

    private fun doOnCheckError(it: Throwable) {
        // Its single button only closes the dialog, since RetryClick does nothing on click.
        AlertDialog.Builder(this)
                .setMessage(it.localizedMessage)
                .setPositiveButton("重试", RetryClick())
                .create()
                .show()
    }

    /**
     * Confirm reruns the given action; cancel restores the previous list selection and the spec
     * that goes with it.
     */
    private fun showRetryDialog(message: String, action: Action) {
        ConfirmDialog.Builder(this).setMessage(message)
                .setPositiveButton("重试", RetryListener(action))
                .setNegativeButton(null) {
                    // Greys the reset button when nothing or only the custom entry is selected.
                    if (specListAdapter.index == -1 || specListAdapter.index == 0) {
                        reset.setBackgroundResource(R.drawable.corner_gray_8dp)
                        resetimg.setImageResource(R.drawable.icon_reset)
                        resettxt.setTextColor(Color.parseColor("#33303133"))
                    }
                    specListAdapter.setPrePosition()
                    // Same rule as onDismiss: a selected entry with a non-zero pixel size,
                    // otherwise preSpec, or null with no selection.
                    spec = if (specListAdapter.index != -1) {
                        if (hotSpecs[specListAdapter.index].widthPixel != 0 && hotSpecs[specListAdapter.index].heightPixel != 0) {
                            hotSpecs[specListAdapter.index]
                        } else {
                            preSpec
                        }
                    } else {
                        null
                    }
                }
                .create()
                .show()
    }

    private fun showPayDialog() {
        // spec plus both keys exist only after a cut has succeeded and no reset has followed.
        if (spec != null && !originKey.isNullOrEmpty() && !alikey.isNullOrEmpty()) {
            // Under constraint login, a Userid that lacks that text goes to showInputDialog
            // instead of ordering.
            if (isConstraintLogin() && !Prefs.get("Userid").contains("登录")) {
                showInputDialog()
            } else {
                // A listed spec with a non-zero id is ordered by id; a custom spec is sent whole.
                // rotate is count parity, so count 3 sends true.
                postChangeCropOrder(if (spec?.specId != null && spec?.specId != 0) {
                    StorageChangeCropOrder(specId = spec!!.specId, key = originKey, rotate = count % 2 != 0, alikey = alikey)
                } else {
                    StorageChangeCropOrder(spec = spec, key = originKey, rotate = count % 2 != 0, alikey = alikey)
                })
            }
            return
        }
        ToastUtil.show("请选择裁剪大小")
    }

    private fun requestCut(specid: Int? = null,
                          spec: PhotoSpec? = null,
                          key: String,
                          bitmap: Bitmap): Observable<CutResult> {
        // The "bg-changer" app always uses changeCropCut with only a spec id; the others send the
        // id when given and otherwise the full spec.
        return (if (AppConfig.appName == "bg-changer") {
            networkService.changeCropCut(StorageChangeCut(specId = specid, key = key))
        } else {
            networkService.cropCut(if (specid == null) {
                StorageChangeCut(key = key, spec = spec)
            } else {
                StorageChangeCut(specId = specid, key = key)
            })

        })
                .map(OrderResultMapper())
                .map(CropRequestMapper())
                .compose(HttpTransformers.applySchedulers())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only when both request and result code are 99.
        if (resultCode == 99 && requestCode == 99) {
            if (data != null && data.extras != null) {
                // The main image is turned once more while mirrored, whereas the preview gets the
                // stored bitmap unturned.
                val b: Bitmap = if (CropState.instance.isMirrored()) {
                    if (CropState.instance.getCropped() == true) {
                        BitmapUtils.instance.rotate(CropState.instance.getCropBitmap()!!)
                    } else {
                        BitmapUtils.instance.rotate(CropState.instance.getOriginBitmap()!!)
                    }
                } else {
                    if (CropState.instance.getCropped() == true) {
                        CropState.instance.getCropBitmap()!!
                    } else {
                        CropState.instance.getOriginBitmap()!!
                    }
                }
                spec = data.getParcelableExtra("spec")
                showImage(b)
                showPre(if(CropState.instance.getCropped() == true){
                    CropState.instance.getCropBitmap()!!
                }else
                {
                    CropState.instance.getOriginBitmap()!!
                })
            }else
            {
                // A result without extras leaves spec as it is and only clears the list highlight.
                specListAdapter.selectNothing()
            }
        }
    }

    /**
     * The photo has passed the token check: the source becomes the crop state's photo and both
     * views show it as loaded.
     */
    class ImageLoadedListener(private val activity: CropEditActivity, private val bitmap: Bitmap) : () -> Unit {
        override fun invoke() {
            // CropState keeps the compressed origin, while both views show the uncompressed
            // bitmap.
            CropState.instance.setOriginBitmap(activity.origin)
            activity.showImage(bitmap)
            activity.showPre(bitmap)
        }
    }

    /**
     * A failed upload or cut offers to rerun the whole chain with the same photo and spec.
     */
    open class ErrorListener(private val activity: CropEditActivity,
                             private val bitmap: Bitmap,
                             private val specid: Int?,
                             private val spec: PhotoSpec?) : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            activity.hideLoading()
            // A null message is replaced by an empty string for the dialog.
            activity.showRetryDialog(it.localizedMessage ?: "") {
                activity.checkAndMake(bitmap, specid, spec)
            }
        }
    }

    /**
     * The cut image could not be decoded: same retry as a failed cut.
     */
    class LoadErrorListener(activity: CropEditActivity, bitmap: Bitmap, specid: Int?, spec: PhotoSpec?) :
            ErrorListener(activity, bitmap, specid, spec)

    /**
     * Decodes the cut that the server sends as Base64.
     */
    class LoadImageCallable(private val result: CutResult) : Callable<Bitmap> {
        override fun call(): Bitmap {
            // Base64 or image decoding that fails ends in the error path, which LoadErrorListener
            // turns into the retry dialog.
            val bytes = Base64.decode(result.image, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    class CropRequestMapper : Function<CropCutResult, CutResult> {
        /**
         * Unwraps the inner cut result so the rest of the chain sees only CutResult.
         */
        override fun apply(it: CropCutResult): CutResult = it.result
    }

    class RetryListener(private val action: Action) : () -> Unit {
        /**
         * Runs the retry action given to showRetryDialog when its confirm button is pressed.
         */
        override fun invoke() {
            action()
        }
    }

    class RetryClick : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * Attached to each flip started by applyRotation; its callbacks take no action.
     */
    class RotateListener(private val activity: CropEditActivity, private val position: Int) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {}

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationEnd(animation: Animation?) {}
    }
}
