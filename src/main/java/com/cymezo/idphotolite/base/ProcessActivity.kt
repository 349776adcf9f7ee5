/*
 * Base activity for photo-processing screens. On creation it loads the image whose file path
 * arrives in the "path" extra, using 1280 as both size bounds and passing it through
 * BitmapUtils.rotate, then hands it to the subclass's onImageLoaded. Subclasses create orders
 * through postOrder, postChangeCropOrder or postChangeOrder. All three share the creatingOrder
 * flag, so only one order request runs at a time, and each success ends in toPay, which opens
 * MainActivity for free orders or starts payment. For the "vivo" app name, a version fetched from
 * the server sets constraintLogin, which makes postChangeOrder require a stored user name first.
 */
package com.cymezo.idphotolite.base

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import com.cymezo.idphotolite.App
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.bean.order.OrderResult
import com.cymezo.idphotolite.bean.order.StorageChangeCropOrder
import com.cymezo.idphotolite.bean.order.StorageChangeOrder
import com.cymezo.idphotolite.bean.order.StorageOrder
import com.cymezo.idphotolite.bean.order.Version
import com.cymezo.idphotolite.bean.photo.Backdrop
import com.cymezo.idphotolite.bean.photo.ChangeOssRequest
import com.cymezo.idphotolite.bean.photo.ChangeOssupload
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.dialog.InputNewDialog
import com.cymezo.idphotolite.ui.main.MainActivity
import com.cymezo.idphotolite.ui.pay.PayManager
import com.cymezo.idphotolite.util.AppUtil
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.BitmapUtils
import com.cymezo.idphotolite.util.ImageStore
import com.cymezo.idphotolite.util.Prefs
import com.cymezo.idphotolite.util.ToastUtil
import com.tencent.mm.opensdk.utils.Log
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import okhttp3.Response
import java.util.Random
import java.util.concurrent.Callable

/**
 * Process photo here!
 */
abstract class ProcessActivity : ActionBarActivity() {

    /**
     * False until getVersion runs. In this class only getFlavorVersion calls getVersion, and only
     * for the "vivo" app name, so other builds leave login unenforced in postChangeOrder.
     */
    private var constraintLogin: Boolean = false
    /**
     * Created on the first showInputDialog call and reused afterwards.
     */
    private var inputDialog: InputNewDialog? = null

    fun isConstraintLogin(): Boolean {return constraintLogin}

    fun setConstraintLogin(constraintLogin: Boolean) {this.constraintLogin = constraintLogin}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        loadImage()

        var name = App.instance.config.appName.toLowerCase()

        Log.i("123",name)

        // The app name is lower-cased before the comparison, so any capitalisation of vivo
        // triggers the version check.
        if (App.instance.config.appName.toLowerCase() == "vivo") {
            getFlavorVersion()
        }
    }

    private fun loadImage() {
        // Without a path extra nothing is loaded and onImageLoaded is never called.
        val path = intent.getStringExtra("path") ?: return
        // The load is added to the activity's disposables. The loading indicator shows at
        // subscription and hides on success or error, and errors reach LoadImageErrorHandler as a
        // toast.
        getDisposables().add(Observable.fromCallable(BitmapLoader(path, 1280))
                .compose(HttpTransformers.applySchedulers())
                .doOnSubscribe { showLoading("") }
                .doOnTerminate { hideLoading() }
                .subscribe(Consumer(::onImageLoaded), LoadImageErrorHandler))
    }

    /**
     * Null or empty input leaves login off. Example: if parsePpi of the server string yields 3,
     * progress 2 turns login off, while progress 3 or 5 keeps it on.
     */
    fun getVersion(s: String?) {
        constraintLogin = true
        if (s == null || s.isEmpty()) {
            constraintLogin = false
        }else {
            Log.i("123", AppUtil.parsePpi(s).toString())
            Log.i("123", AppConfig.progress.toString())
            // Login is only enforced when the local progress has reached the server version
            if (AppConfig.progress < AppUtil.parsePpi(s)) {
                constraintLogin = false
            }
        }
    }

    fun showInputDialog() {
        if (inputDialog == null) {
            inputDialog = InputNewDialog(this)
        }
       // The listener is set on every call, so a reused dialog still saves the name. Texts and
       // hint are applied after show on each call.
       inputDialog!!.setListener(UsernameSaver())
        inputDialog!!.show()
        inputDialog!!.setTexts("请输入你的用户名", inputDialog!!.context.getString(android.R.string.cancel),
                inputDialog!!.context.getString(android.R.string.ok))
        inputDialog!!.setHint("游客登陆")
    }

    /**
     * Stores the entered text behind the 登录 prefix. postChangeOrder looks for that prefix in
     * Userid to decide whether a name was given.
     */
    class UsernameSaver : InputNewDialog.InputListener {
        override fun onInput(e: String?) {
            Prefs.put("Userid", "登录"+e)
        }
    }

    /**
     * Fetches the server version, unwraps it with OrderResultMapper and feeds its version string
     * to getVersion. On failure only a log line is written, so constraintLogin keeps its previous
     * value.
     */
    fun getFlavorVersion() {
        getDisposables().add(networkService.version
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .subscribe(Consumer<Version> {
                    getVersion(it.version)
                    Log.i("123", it.version)
                }, VersionErrorHandler))
    }

    object VersionErrorHandler : Consumer<Throwable> {
        override fun accept(ie: Throwable) {
            Log.i("123", "it.version  err")
        }
    }

    abstract fun onImageLoaded(bitmap: Bitmap)

    object LoadImageErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            ToastUtil.show(it)
        }
    }


    /**
     * Used as the Callable in loadImage. A null result from loadBitmap throws with a user-facing
     * message, which LoadImageErrorHandler then shows as a toast.
     */
    class BitmapLoader(private val path: String, private val size: Int) : Callable<Bitmap> {
        override fun call(): Bitmap {
            val original = BitmapUtils.loadBitmap(path, size, size) ?: throw RuntimeException("图片异常，请重新选择~~")
            return BitmapUtils.rotate(path, original)
        }
    }


    /**
     * Returns at once while another order request is in flight. The flag is set when the chain is
     * subscribed and cleared when it completes or fails. On success the returned order goes to
     * toPay.
     */
    protected fun postOrder(order: StorageOrder) {
        if (creatingOrder) {
            return
        }
        getDisposables().add(networkService
                .postOrder(AppConfig.appName, order)
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .doOnSubscribe { creatingOrder = true; showLoading("正在创建订单") }
                .doOnTerminate { creatingOrder = false; hideLoading() }
                .subscribe(Consumer<OrderResult> {
                    toPay(it.order)
                }, PostOrderErrorHandler))
    }

    /**
     * Same guard and flow as postOrder, but the endpoint depends on the app name and errors go to
     * CropOrderErrorHandler.
     */
    protected fun postChangeCropOrder(order: StorageChangeCropOrder) {
        if (creatingOrder) {
            return
        }
        // The background changer app has its own order endpoint
        getDisposables().add((
                if (AppConfig.appName == "bg-changer") networkService.changeCropPostOrder(order) else networkService.cropPostOrder(order))
                .map(OrderResultMapper())
                .compose(HttpTransformers.applySchedulers())
                .doOnSubscribe { creatingOrder = true; showLoading("正在创建订单") }
                .doOnTerminate { creatingOrder = false; hideLoading() }
                .subscribe(Consumer<OrderResult> {
                    toPay(it.order)
                }, CropOrderErrorHandler))
    }

    object CropOrderErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            ToastUtil.show(it)
        }
    }

    /**
     * When login is enforced and no name is stored, the dialog is shown and no order is made, so
     * the caller must invoke this again after input. Otherwise the chain asks the server for an
     * upload target for alikey, uploads mask as PNG to its url, then posts a StorageChangeOrder
     * and passes the result to toPay. The upload response is not inspected, and any failure along
     * the chain ends as a toast.
     */
    protected fun postChangeOrder(specid: Int, backdrops: List<Backdrop>, alikey: String, originkey: String, back: Bitmap, mask: Bitmap) {
        // When login is enforced, a user name has to be stored before ordering
        if (constraintLogin) {
            if (!Prefs.get("Userid").contains("登录")) {
                showInputDialog()
            } else {
                if (creatingOrder) {
                    return
                }
                // This branch differs from the one without enforced login only in its upload
                // mapper class and error handler.
                getDisposables().add((
                        if (AppConfig.appName == "bg-changer") networkService.ossChangeUpload(photoBody = ChangeOssRequest(alikey)) else networkService.ossCropUpload(photoBody = ChangeOssRequest(alikey)))
                        .map(OrderResultMapper())
                        .map(OssUploadMapper(null, mask))
                        .flatMap{
                            // The order request is built only after the upload map returns, so the
                            // order is posted after the mask upload has finished.
                            networkService.postOrder(AppConfig.appName, StorageChangeOrder(spec_id = specid, backdrops = backdrops, aliKey = alikey, originKey = originkey))
                                .map(OrderResultMapper())
                                .compose(HttpTransformers.applySchedulers())
                        }
                        .compose(HttpTransformers.applySchedulers())
                        .doOnSubscribe { creatingOrder = true; showLoading("正在创建订单") }
                        .doOnTerminate { creatingOrder = false; hideLoading() }
                        .subscribe(Consumer<OrderResult> {
                            toPay(it.order)
                        }, ChangeOrderErrorHandler))
            }
        } else {
            if (creatingOrder) {
                return
            }
            getDisposables().add((
                    if (AppConfig.appName == "bg-changer") networkService.ossChangeUpload(photoBody = ChangeOssRequest(alikey)) else networkService.ossCropUpload(photoBody = ChangeOssRequest(alikey)))
                    .map(OrderResultMapper())
                    .map(OssCropUploadMapper(null, mask))
                    .flatMap{
                        networkService.postOrder(AppConfig.appName, StorageChangeOrder(spec_id = specid, backdrops = backdrops, aliKey = alikey, originKey = originkey))
                            .map(OrderResultMapper())
                            .compose(HttpTransformers.applySchedulers())
                    }
                    .compose(HttpTransformers.applySchedulers())
                    .doOnSubscribe { creatingOrder = true; showLoading("正在创建订单") }
                    .doOnTerminate { creatingOrder = false; hideLoading() }
                    .subscribe(Consumer<OrderResult> {
                        toPay(it.order)
                    }, ChangeCropOrderErrorHandler))
        }
    }

    object ChangeOrderErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {  ToastUtil.show(it) }
    }


    /**
     * ossupload keeps the last upload target that this mapper was given.
     */
    class OssUploadMapper(var ossupload: ChangeOssupload?, var resultBitmap: Bitmap) : Function<ChangeOssupload, Response> {
        /**
         * Records the target, then encodes resultBitmap as PNG and uploads it to the target url. A
         * null url throws here, which fails the chain into its error handler.
         */
        override fun apply(it: ChangeOssupload): Response {
            ossupload = it
            return ImageStore.upload(it.url!!, BitmapEncoder.encode(resultBitmap, Bitmap.CompressFormat.PNG))
        }
    }

    /**
     * Behaves the same as OssUploadMapper. It is used by the branch without enforced login.
     */
    class OssCropUploadMapper(var ossupload: ChangeOssupload?, var resultBitmap: Bitmap) : Function<ChangeOssupload, Response> {
        override fun apply(it: ChangeOssupload): Response {
            ossupload = it
            return ImageStore.upload(it.url!!, BitmapEncoder.encode(resultBitmap, Bitmap.CompressFormat.PNG))
        }
    }

    object ChangeCropOrderErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {  ToastUtil.show(it)
        }
    }

    object PostOrderErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            ToastUtil.show(it)

        }
    }


    /**
     * Free orders skip payment: MainActivity opens with the order and a refresh flag, this
     * activity finishes and the loading indicator is hidden. Other orders go to PayManager with
     * the order id and the "process" string.
     */
    private fun toPay(order: Order) {
        if (order.isFree) {
            val intent = Intent(this, MainActivity::class.java)
                    .putExtra("order", order)
                    .putExtra("refresh", true)

            start(intent)
            finish()
            hideLoading()
            return
        }
        PayManager.pay(this, order.id, "process")
    }
    /**
     * Guards all three order methods against parallel requests. It is set in doOnSubscribe and
     * cleared in doOnTerminate of each chain.
     */
    private var creatingOrder = false


    /**
     * Returns false as soon as it has seen some pixel that is not fully transparent and some pixel
     * that is not exactly opaque white, which may be different pixels. So it returns true only
     * when every pixel has alpha 0 or every pixel is exactly 0xFFFFFFFF. Example: an all-white
     * bitmap returns true, while a single red pixel 0xFFFF0000 sets both flags and returns false.
     */
    private fun isBitmapTransparent(bmp: Bitmap): Boolean {
        val w = bmp.width
        val h = bmp.height

        val random = Random()

        var transparentFlag = false
        var whiteFlag = false

        // Sample a few random pixels first, then scan the whole bitmap
        for (i in 0..9) {
            val x = random.nextInt(w)
            val y = random.nextInt(h)
            val pixel = bmp.getPixel(x, y)
            if (!transparentFlag && notTransparent(pixel)) {
                transparentFlag = true
            }
            if (!whiteFlag && notBlack(pixel)) {
                whiteFlag = true
            }
            if (transparentFlag && whiteFlag) {
                return false
            }
        }
        // Scans column by column and stops at the first point where both flags are set.
        for (i in 0 until w) {
            for (j in 0 until h) {
                val pixel = bmp.getPixel(i, j)
                if (!transparentFlag && notTransparent(pixel)) {
                    transparentFlag = true
                }
                if (!whiteFlag && notBlack(pixel)) {
                    whiteFlag = true
                }
                if (transparentFlag && whiteFlag) {
                    return false
                }
            }
        }
        return true
    }

    private fun isTransparent(pixel: Int): Boolean {
        // Keeps only the top byte: 0x80FF0000 gives 0x80. Only alpha 0 counts as transparent.
        val alpha = pixel ushr 24 and 0xFF
        return alpha == 0
    }

    private fun notTransparent(pixel: Int) = !isTransparent(pixel)

    /**
     * True for every pixel except exactly Color.WHITE (0xFFFFFFFF), so transparent white
     * 0x00FFFFFF also counts.
     */
    private fun notBlack(pixel: Int): Boolean = pixel != Color.WHITE

    /**
     * Throws only on devices matched by shouldCheck, and only for a bitmap that
     * isBitmapTransparent reports as blank.
     */
    private fun checkBitmapTransparent(bitmap: Bitmap) {
        if (shouldCheck() && isBitmapTransparent(bitmap)) {
            throw RuntimeException("bitmap not drawn")
        }
    }

    private fun shouldCheck() = isSamsungSM() || isHuawei()

    private fun isSamsungSM(): Boolean {
        // Values are lower-cased before comparing. The model test matches any model starting with
        // sm-j, such as SM-J500, whatever the brand string says.
        return Build.BRAND.toLowerCase() == "samsung" || Build.MANUFACTURER.toLowerCase() == "samsung" || Build.MODEL.toLowerCase().startsWith("sm-j")
    }

    private fun isHuawei(): Boolean {
        return Build.BRAND.toLowerCase() == "huawei" || Build.MANUFACTURER.toLowerCase() == "huawei"
    }

}
