/*
 * Lets the user pick a spec from a horizontal list loaded from the server, with a custom entry put
 * first, and has the server cut the loaded photo to that spec. Picking a spec uploads the
 * compressed original to storage, or reuses its earlier key, then requests a cut and decodes the
 * Base64 result into the two image views. The Crop object holds the original bitmap, the cut
 * bitmap and the cropped and mirrored flags that every handler reads. The count parity tracks
 * flips. Saving needs a spec plus both keys from the last cut, and onImageLoaded must run before
 * any spec click because origin is lateinit.
 */
package com.cymezo.HuandisePhoto

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.cymezo.idphotolite.bean.order.CutResult
import com.cymezo.idphotolite.bean.order.StorageChangeCropOrder
import com.cymezo.idphotolite.bean.order.StorageChangeCut
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.bean.photo.PhotoPaper
import com.cymezo.idphotolite.bean.photo.PhotoPaperSlot
import com.cymezo.idphotolite.bean.photo.PhotoSpec
import com.cymezo.idphotolite.base.ProcessActivity
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.ui.main.CropSpecAdapter
import com.cymezo.idphotolite.util.Action
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.ImageStore
import com.cymezo.idphotolite.util.Rotate3dAnimation
import com.cymezo.idphotolite.util.ToastUtil
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_crop_edit.*

class CropEditActivity : ProcessActivity() {

    override fun getContentViewId(): Int {
        return R.layout.activity_crop_edit
    }

    // Storage key returned with the last successful cut; save sends nothing until both this and
    // originKey are set.
    private var alikey: String? = null

    // Storage key of the uploaded original; once set, checkAndMake skips the upload and reuses it,
    // and reset leaves it in place.
    private var originKey: String? = null

    // An odd count means the image is flipped
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("证照裁剪")
        // Must run before hotSpec, since hotSpec's doOnSubscribe touches the lateinit
        // specListAdapter.
        initList()
        hotSpec()
        Crop.prepare()
    }

    override fun setAllListener() {

        // Flip: marks the reset button active, shows the current bitmap before rotating it, then
        // rotates the stored bitmaps and shows the rotated one in the preview.
        findViewById<LinearLayout>(R.id.edit).setOnClickListener{
            findViewById<LinearLayout>(R.id.reset).setBackgroundResource(R.drawable.corner_e5e5e5_line)
            findViewById<ImageView>(R.id.resetimg).setImageResource(R.drawable.icon_reset_yes)
            findViewById<TextView>(R.id.resettxt).setTextColor(Color.parseColor("#303133"))
            // The cut bitmap is picked whenever Crop.cropped is true, else the original; the
            // mirrored flag does not change the choice here.
            val bitmap = if (Crop.mirrored) {
                if (Crop.cropped == true) Crop.cropBitmap!!
                else Crop.originBitmap!!
            } else {
                if (Crop.cropped == true) {
                    Crop.cropBitmap!!
                } else {
                    Crop.originBitmap!!
                }
            }
            showImage(bitmap)
            // When a cut exists, the original is rotated along with it so both keep the same
            // orientation.
            if(Crop.cropped == true){
                Crop.cropBitmap = BitmapUtils.instance.rotate(Crop.cropBitmap!!)
                Crop.originBitmap = BitmapUtils.instance.rotate(Crop.originBitmap!!)
            }else{
                Crop.originBitmap = BitmapUtils.instance.rotate(Crop.originBitmap!!)
            }
            // Its parity becomes the rotate flag of the order: one tap gives 1 (true), a second
            // gives 2 (false).
            count+=1
            Crop.mirrored = true
            showPre(if (Crop.cropped == true)  Crop.cropBitmap!! else Crop.originBitmap!!)
        }

        // Reset: greys the button, clears the spec and flip count, and restores the compressed
        // original over any rotated copy; the two keys are kept, so save stays blocked until a
        // spec is picked again.
        findViewById<LinearLayout>(R.id.reset).setOnClickListener{
            findViewById<LinearLayout>(R.id.reset).setBackgroundResource(R.drawable.corner_gray_8dp)
            findViewById<ImageView>(R.id.resetimg).setImageResource(R.drawable.icon_reset)
            findViewById<TextView>(R.id.resettxt).setTextColor(Color.parseColor("#33303133"))
            spec = null
            count = 0
            Crop.reset()
            Crop.originBitmap = origin
            // The main view shows the rotated original only if Crop.mirrored is still true after
            // Crop.reset().
            showImage(if(Crop.mirrored) BitmapUtils.instance.rotate(origin) else origin)
            showPre(Crop.originBitmap!!)
            specListAdapter.selectNothing()
        }

        // Save first checks that a bitmap exists; showPayDialog then checks the spec and keys.
        findViewById<TextView>(R.id.save).setOnClickListener {
            val bitmap: Bitmap? = if (Crop.cropped == true) {
                Crop.cropBitmap
            } else {
                Crop.originBitmap
            }
            if (bitmap == null) {
                ToastUtil.show("图片获取失败，请重试")
                return@setOnClickListener
            }
            showPayDialog()
        }
    }

    // Returns early when the synthetic recylist lookup is null; otherwise empties the list and
    // flags the adapter as errored, and the adapter's onRetry reloads it.
    fun getSpecsError() {
        recylist ?: return
        specListAdapter.errorInLoad = true
        specListAdapter.isLoadingSpec = false
        hotSpecs.clear()
        specListAdapter.setData(hotSpecs)
        specListAdapter.notifyDataSetChanged()
    }

    private lateinit var specListAdapter: CropSpecAdapter
    // A row click stores its spec and cuts the compressed, unrotated origin; a row whose specId is
    // null only sets spec.
    fun initList(){
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recylist.layoutManager = linearLayoutManager
        specListAdapter = CropSpecAdapter(this).setListener(object : CropSpecAdapter.OnSpecClickListener {
            override fun onSpecClick(position: Int) {
            val item = hotSpecs[position]
            spec = item
            item.specId?.let { checkAndMake(origin, it) }
            }

            override fun onRetry() {
                hotSpec()
            }
        })
        recylist.adapter = specListAdapter
    }

    // Spec chosen from the list or returned from another screen; null blocks save.
    private var spec: PhotoSpec? = null

    fun showPre(bitmap: Bitmap) {
        preimg.setImageBitmap(bitmap)
    }

    fun showImage(bitmap: Bitmap) {
        image.setImageBitmap(bitmap)
    }

    private lateinit var origin: Bitmap

    // Caps each dimension at 1280 before compressing: 3000x2000 passes 1280,1280 and 800x2000
    // passes 800,1280.
    override fun onImageLoaded(bitmap: Bitmap) {
        origin = BitmapUtils.instance.compress(
            (if (bitmap.width <= 1280) {
                bitmap.width
            } else 1280),
            (if (bitmap.height <= 1280) bitmap.height else 1280),
            bitmap
        )
        // Once the loader finishes, Crop gets the compressed copy, but both views show the full
        // bitmap as received.
        tokenLoader.get().load {
            Crop.originBitmap = origin
            showImage(bitmap)
            showPre(bitmap)
        }.start(getDisposables())
    }

    // Backs the adapter; after a load, index 0 is the custom spec, so adapter positions are one
    // ahead of the server list.
    private var hotSpecs = mutableListOf<PhotoSpec>()

    private val RATIOS_SMALLER_TO_0_6 = listOf(2.49, 1.64, 2.10, 1.64, 0.50, 0.70, 0.50, 0.72,
        0.05, 0.25)

    // Loads the hot specs; the adapter shows loading on subscribe, then either the list or the
    // error state.
    private fun hotSpec() {
        getDisposables().add(
            networkService
                .getHotSpecs()
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .doOnSubscribe {
                    specListAdapter.isLoadingSpec = true
                    specListAdapter.notifyDataSetChanged()
                }
                .subscribe({
                    getHotSpecsDone(it.specs)
                }) {
                    getSpecsError()
                }
        )
    }

    // Replaces the list and clears both adapter flags before inserting the custom spec at position
    // 0.
    fun getHotSpecsDone(hotSpecs: List<PhotoSpec>) {
        recylist ?: return
        this.hotSpecs.clear()
        this.hotSpecs.addAll(hotSpecs)
        specListAdapter.errorInLoad = false
        specListAdapter.isLoadingSpec = false
        this.hotSpecs.add(0, createCustomSpec())
        specListAdapter.setData(this.hotSpecs)
        specListAdapter.notifyDataSetChanged()

    }

    // Width and height are 0, so both px2mm sizes come out as 0 mm at 300 ppi.
    private fun createCustomSpec(): PhotoSpec {
        val width = 0
        val height = 0
        return PhotoSpec(
            null, emptyList<Backdrop>(), px2mm(width, 300),
            px2mm(height, 300), 0, 0, 0, 0,
            "自定义",
            PhotoPaper(102, 152, 1205, 1795, listOf(PhotoPaperSlot(100, 100, 0))),
            RATIOS_SMALLER_TO_0_6, "暂不支持冲印", null, 300, null, 1, false, false, 0, 0, 0, null
        )
    }

    // Truncates toward zero: 413 px at 300 ppi gives 34.967, so 34 mm.
    private fun px2mm(px: Int, ppi: Int): Int {
        return (px * 25.4f / ppi).toInt()
    }

    private fun doOnCheckError(it: Throwable) {
        AlertDialog.Builder(this)
            .setMessage(it.localizedMessage)
            .setPositiveButton("重试") { _, _ -> }
            .create()
            .show()
    }

    // Sends the crop order straight away, without any dialog, once spec and both keys are present;
    // count 3 gives rotate = true and count 2 gives false.
    private fun showPayDialog() {
        if (spec != null && !alikey.isNullOrEmpty() && !originKey.isNullOrEmpty()) {
            postChangeCropOrder(StorageChangeCropOrder(specId = spec!!.specId, key = originKey, rotate = count % 2 != 0, alikey = alikey))
            return
        }
        ToastUtil.show("请选择裁剪大小")
    }

    // Decodes the cut image. On success the stored and preview bitmap is rotated when count is
    // odd, while the main view is rotated only when mirrored and count is even. For example, count
    // 1 stores and previews a rotated cut, and the main view shows it unrotated.
    private fun loadCutImage(result: CutResult, bitmap: Bitmap, specid: Int) {
        getDisposables().add(
            Observable.fromCallable {
                val bytes = Base64.decode(result.image, Base64.DEFAULT)
                // In RxJava 2 a null from fromCallable, such as undecodable bytes, fails the
                // stream, so it reaches the error handler like a Base64 failure.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.compose(HttpTransformers.applySchedulers())
                .subscribe({
                    // Keys are stored only after decoding succeeds, so a failed decode leaves the
                    // earlier keys in place.
                    alikey = result.alikey
                    originKey = result.originKey
                    hideLoading()
                    Crop.cropped = true
                    val image = if(count %2 != 0){
                        BitmapUtils.instance.rotate(it)
                    }else{
                        it
                    }
                    val preview = if(Crop.mirrored && count %2 == 0){
                        BitmapUtils.instance.rotate(it)
                    }else{
                        it
                    }
                    Crop.cropBitmap = image
                    showImage(preview)
                    showPre(image)
                }) {
                    hideLoading()
                    // Retry reruns the whole upload-and-cut chain, not just the decode.
                    showRetryDialog(it.localizedMessage ?: "") {
                        checkAndMake(bitmap, specid)
                    }
                }
        )
    }

    private fun showImages(result: CutResult, bitmap: Bitmap, specid: Int) {
        loadCutImage(result, bitmap, specid)
    }

    // Positive reruns the action. Negative restores the previous row; if that row is index -1
    // (none) or 0 (custom), the reset button is greyed.
    private fun showRetryDialog(message: String, action: Action) {
        ConfirmDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("重试") { action() }
            .setNegativeButton(null) {
                if(specListAdapter.index == -1 || specListAdapter.index == 0){
                    findViewById<LinearLayout>(R.id.reset).setBackgroundResource(R.drawable.corner_gray_8dp)
                    findViewById<ImageView>(R.id.resetimg).setImageResource(R.drawable.icon_reset)
                    findViewById<TextView>(R.id.resettxt).setTextColor(Color.parseColor("#33303133"))
                }
                specListAdapter.setPrePosition()
                // The spec follows the restored row, so it matches the keys of the last cut.
                spec = hotSpecs.getOrNull(specListAdapter.index)
            }
            .create()
            .show()
    }

    // Sends the spec id and the storage key of the original, then unwraps the cut result.
    private fun requestCut(specid: Int, key: String, bitmap: Bitmap): Observable<CutResult> {
        return networkService.changeCropCut(StorageChangeCut(specid, key))
            .map(OrderResultMapper())
            .map { it.result }
            .compose(HttpTransformers.applySchedulers())
    }

    // Turns the main image in 3D about its centre at depth 310 for 500 ms with acceleration;
    // fillAfter keeps the end pose.
    private fun applyRotation(position: Int, start: Float, end: Float) {
        val rotation: Animation = Rotate3dAnimation(
            start,
            end,
            image.width / 2f,
            image.height / 2f,
            310.0f,
            true
        )

        rotation.duration = 500L
        rotation.fillAfter = true
        rotation.interpolator = AccelerateInterpolator()
        rotation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationRepeat(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {}
        })
        image.startAnimation(rotation)
    }

    // Acts only when both codes are 99. With extras it takes the returned spec, shows the stored
    // bitmap in the main view (rotated when mirrored), and shows it unrotated in the preview.
    // Without extras the previous row is reselected.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == 99 && requestCode == 99){
            if(data != null && data.extras != null){
                val bitmap: Bitmap = if(Crop.mirrored){
                    if (Crop.cropped == true) {
                        BitmapUtils.instance.rotate(Crop.cropBitmap!!)
                    } else {
                        BitmapUtils.instance.rotate(Crop.originBitmap!!)
                    }
                }else{
                    if (Crop.cropped == true) {
                        Crop.cropBitmap!!
                    } else {
                        Crop.originBitmap!!
                    }
                }
                spec = data.getParcelableExtra("spec")
                showImage(bitmap)
                val image = if (Crop.cropped == true) {
                    Crop.cropBitmap!!
                } else {
                    Crop.originBitmap!!
                }
                showPre(image)

            }else{
                specListAdapter.setPrePosition()
            }
        }
    }

    // The ossUpload request runs even when originKey is reused. Otherwise ImageStore.upload runs
    // inside map before the key is passed on. concatMap keeps the cut request after the upload,
    // and any failure opens a retry dialog that repeats the whole chain.
    private fun checkAndMake(bitmap: Bitmap, specid: Int) {
        getDisposables().add(
            networkService.ossUpload()
                .map(OrderResultMapper())
                .map {
                    // Reuse the uploaded original if there is one, else upload it first
                    if (originKey != null) {
                        originKey
                    } else {
                        ImageStore.upload(it.oss.url!!, BitmapEncoder.encode(bitmap))
                        it.oss.key
                    }
                }
                .doOnSubscribe {
                    showImageLoading(R.drawable.making, "证件照制作中")
                }
                .concatMap {
                    requestCut(specid, it!!, bitmap)
                }
                .compose(HttpTransformers.applySchedulers())
                .subscribe({
                    showImages(it, bitmap, specid)
                }) {
                    hideLoading()
                    showRetryDialog(it.localizedMessage ?: "") {
                        checkAndMake(bitmap, specid)
                    }
                }
        )
    }
}
