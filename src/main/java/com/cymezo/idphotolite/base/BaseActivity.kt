/*
 * Provides the shared base for the app's screens. onCreate sets the subclass layout, injects
 * dependencies, runs the initView and setAllListener hooks, and then creates the permission
 * helper. Loading UI lives in two lazily created dialogs, a spinner ProgressDialog and an animated
 * LoadingDialog; hideLoading closes both, and onDestroy closes them along with the one-button
 * dialog. Rx subscriptions collect in a CompositeDisposable that getDisposables recreates after
 * disposal and onDestroy disposes. The remaining helpers cover fade transitions, dialing, web
 * pages, customer service, image picking with a storage permission, and styling.
 */
package com.cymezo.idphotolite.base

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.InflateException
import android.view.KeyEvent
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import com.google.gson.Gson
import com.cymezo.idphotolite.App
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.dialog.LoadingDialog
import com.cymezo.idphotolite.http.NetworkService
import com.cymezo.idphotolite.ui.webinfo.WebInfoActivity
import com.cymezo.idphotolite.util.Logger
import com.cymezo.idphotolite.util.PermissionHelper
import com.cymezo.idphotolite.util.PermissionSettings
import com.cymezo.idphotolite.util.TokenLoader
import com.cymezo.idphotolite.util.ToastUtil
import com.cymezo.idphotolite.util.getColorCompat
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.Unicorn
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.umeng.analytics.MobclickAgent
import dagger.Lazy
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

/**
 * Implements MvpView so presenters reach the network service, Gson, disposables and the hosting
 * activity through this base.
 */
abstract class BaseActivity : AppCompatActivity(), MvpView {
  private var progressDialog: ProgressDialog? = null
  private var oneButtonDialog: AlertDialog? = null
  private var imageDialog: LoadingDialog? = null
  /**
   * Stays null until getDisposables is first called, so onDestroy has to check it before
   * disposing.
   */
  private var disposables: CompositeDisposable? = null

  @Inject
  protected lateinit var networkService: NetworkService
  @Inject
  protected lateinit var gson: Gson
  @Inject
  protected lateinit var tokenLoader: Lazy<TokenLoader>
  @Inject
  lateinit var iwxapi: IWXAPI

  /**
   * Assigned only at the end of onCreate, so reading it any earlier throws
   * UninitializedPropertyAccessException.
   */
  lateinit var permissionHelper: PermissionHelper

  /**
   * Returning 0 makes initContentView skip setContentView entirely.
   */
  protected abstract fun getContentViewId(): Int

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The layout is set before injection and the hooks, so views already exist when initView and
    // setAllListener run.
    initContentView()
    App.component().inject(this)

    // 初始化视图 绑定监听
    initView()
    setAllListener()

    permissionHelper = PermissionHelper(this)
  }

  fun openCustomerService() {
    val consultSource = ConsultSource("", getString(R.string.app_name), "")
    // Chooses one of two FAQ group ids depending on the build flavor.
    consultSource.faqGroupId =
        if (AppConfig.flavor() == "photo-tailor") 2891754 else 2890753
    Unicorn.openServiceActivity(this, "客服", consultSource)
  }

  private fun initContentView() {
    val contentView = getContentViewId()
    if (contentView == 0) return
    try {
      setContentView(contentView)
    } catch (e: InflateException) {
      Logger.e(e)
      finish()
    }
  }

  fun callServicePhone() {
    dial("13000000000")
  }

  fun enterAnimation() {
    overridePendingTransition(R.anim.anim_enter_fade_in, R.anim.anim_enter_fade_out)
  }

  fun exitAnimation() {
    overridePendingTransition(R.anim.anim_exit_fade_in, R.anim.anim_exit_fade_out)
  }

  /**
   * Relies on progressDialog being non-null; its only caller, showLoading, creates the dialog
   * first, and any RuntimeException from show() is logged rather than rethrown.
   */
  private fun showProgressDialog() {
    if (!isFinishing) {
      try {
        progressDialog!!.show()
      } catch (e: RuntimeException) {
        Logger.e(e)
      }

    }
  }

  protected open fun initView() {}

  protected open fun setAllListener() {}

  override fun onDestroy() {
    super.onDestroy()
    // Dismissing here keeps the dialogs' windows from outliving the activity.
    if (progressDialog != null) {
      progressDialog!!.dismiss()
    }
    imageDialog?.dismiss()
    oneButtonDialog?.dismiss()

    // The isDisposed check means the container is disposed at most once.
    if (disposables != null && !disposables!!.isDisposed) {
      disposables!!.dispose()
    }
  }

  /**
   * Routes the back key through onBackPressed so the exit fade applies, and returns true to mark
   * the key as consumed.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_BACK) {
      onBackPressed()
      true
    } else {
      super.onKeyDown(keyCode, event)
    }
  }

  /**
   * Replaces the default back behaviour: the activity always finishes with the exit fade.
   */
  override fun onBackPressed() {
    finish()
    exitAnimation()
  }

  override fun onResume() {
    super.onResume()
    MobclickAgent.onResume(this)
  }

  override fun onPause() {
    super.onPause()
    MobclickAgent.onPause(this)
  }

  /**
   * Posts to the UI thread so background callers can use it; the LoadingDialog is built once and
   * reused on later calls.
   */
  fun showImageLoading(res: Int, txt: String) {
    runOnUiThread {
      if (imageDialog == null) {
        imageDialog = LoadingDialog(this)
      }
      imageDialog!!.showAnimation(res, txt)
    }
  }

  /**
   * Calls hideLoading first, so a dialog that is still showing is dismissed before the reference
   * to it is replaced.
   */
  protected fun initLoadingDialog() {
    hideLoading()
    progressDialog = ProgressDialog(this, R.style.ProgressDialogTheme)
    progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
    progressDialog!!.setMessage(getString(R.string.loading_data))
  }

  override fun provideNetworkService(): NetworkService {
    return networkService
  }

  override fun provideGson(): Gson {
    return gson
  }

  /**
   * Start an activity with some nice transitions (fade in- fade out)
   *
   * @param intent activity intent to start
   */
  fun start(intent: Intent) {
    startActivity(intent)
    enterAnimation()
  }

  /**
   * Start an activity with some nice transitions, waiting for a result
   *
   * @param intent      activity intent to start
   * @param requestCode the request code, which then gets passed into onActivityResult
   */
  fun startForResult(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    enterAnimation()
  }

  /**
   * Shows a URL; null or empty URLs are ignored
   *
   * @param url              url to show
   */
  fun showUrl(url: String?) {
    if (url == null || url.isEmpty()) return
    openWebInfo(url, false, "")
  }

  /**
   * Unlike showUrl, this does not check for an empty URL, and from defaults to an empty string.
   */
  fun showUrlWithWebView(url: String, from: String = "") {
    openWebInfo(url, true, from)
  }

  private fun openWebInfo(
      url: String,
      openWithWebView: Boolean,
      from: String
  ) {
    // WebInfoActivity reads these three extras by the keys used here.
    val intent = Intent(this, WebInfoActivity::class.java)
        .putExtra("url", url)
        .putExtra("OPEN_WITH_WEB_VIEW", openWithWebView)
        .putExtra("from", from)
    start(intent)
  }

  fun dial(phone: String) {
    try {
      // Adds the scheme only when it is missing, so "123" becomes "tel:123" and "tel:123" is left
      // unchanged.
      val url = if (!phone.startsWith("tel:")) {
        "tel:$phone"
      } else {
        phone
      }
      val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      startActivity(intent)
    } catch (e: ActivityNotFoundException) {
      // Devices with no dialer get a toast instead of an ActivityNotFoundException.
      ToastUtil.show(getString(R.string.no_call_app))
    }
  }

  /**
   * Starts a intent activity and finishes the current pass
   *
   * @param clazz class to start
   */
  fun clearAndStart(clazz: Class<out BaseActivity>) {
    val intent = Intent(this, clazz)
    // CLEAR_TOP combined with SINGLE_TOP removes any activities above an existing instance of
    // clazz and hands the intent to that instance instead of creating a new one.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    start(intent)
    // This is called after start's enterAnimation, so the exit fade is the transition requested
    // last before finish.
    exitAnimation()
    finish()
  }

  fun noAnimation() {
    overridePendingTransition(0, 0)
  }

  override fun showLoading(stringId: Int) {
    // Resolves the string through the application context rather than this activity.
    val message = App.context().getString(stringId)
    showLoading(message)
  }

  override fun showLoading(message: String) {
    // Messages shown through this path always use a dialog that cannot be cancelled.
    runOnUiThread {
      showLoading(
          message,
          false
      )
    }
  }

  fun showEmptyLoading() {
    // An empty message keeps the dialog's current text, as explained at the blank check below.
    showLoading("")
  }

  fun showLoading(
      message: String?,
      cancelable: Boolean
  ) {
    if (progressDialog == null) {
      initLoadingDialog()
    }
    // Blank messages leave the text unchanged: after showLoading("Saving"), showEmptyLoading shows
    // "Saving" again, while a freshly created dialog shows the loading_data string.
    if (message != null && !message.isBlank()) {
      progressDialog!!.setMessage(message)
    }
    progressDialog!!.setCancelable(cancelable)
    showProgressDialog()
  }

  override fun hideLoading() {
    // isShowing is read on the calling thread and only the dismiss call is posted to the UI
    // thread.
    if (progressDialog != null && progressDialog!!.isShowing) {
      runOnUiThread { progressDialog!!.dismiss() }
    }
    if (imageDialog != null && imageDialog!!.isShowing) {
      runOnUiThread { imageDialog!!.dismiss() }
    }
  }

  /**
   * Shows a dialog with a single OK button
   */
  fun showOneButtonDialog(
      title: CharSequence,
      message: CharSequence?
  ) {
    // A single dialog is reused, so a second call replaces the title and message rather than
    // stacking a new dialog.
    if (oneButtonDialog == null) {
      buildOneButtonDialog(title, message)
    } else {
      oneButtonDialog!!.setTitle(title)
      oneButtonDialog!!.setMessage(message)
    }
    // Showing is skipped while finishing, though the title and message are still updated.
    if (!isFinishing) {
      oneButtonDialog!!.show()
    }
  }

  /**
   * Builds the one-button dialog for this activity
   */
  private fun buildOneButtonDialog(
      title: CharSequence,
      message: CharSequence?
  ) {
    oneButtonDialog = AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Forwards the result to the helper, which takes grantResults before permissions.
    permissionHelper.onRequestPermissionsResult(requestCode, grantResults, permissions)
  }

  protected fun setSecure() {
    window.addFlags(LayoutParams.FLAG_SECURE)
  }

  private fun chooseImage() {
    val pickIntent = Intent().setAction(Intent.ACTION_PICK).setType("image/*")
    if (pickIntent.resolveActivity(packageManager) != null) {
      // The picked image comes back in a subclass's onActivityResult under request code 26.
      startActivityForResult(pickIntent, 26)
    } else {
      ToastUtil.show(getString(R.string.no_album))
    }
  }

  fun requestStoragePermission() {
    // A grant opens the picker, the second callback does nothing, and the third offers a dialog
    // that leads to system settings.
    permissionHelper.requestPermission(
        1003,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        { chooseImage() },
        {},
        {
          showToSettingDialog(getString(R.string.permission_read))
        },
        getString(R.string.permission_read)
    )
  }

  fun showToSettingDialog(msg:String) {
    ConfirmDialog.Builder(this)
        .setPositiveButton("去设置", {
          // The positive button opens the app's settings page through PermissionSettings.
          PermissionSettings.openSettings(this)
        })
        .setMessage(msg)
        .create()
        .show()
  }

  protected fun setTintColor(color: Int) {
    // Writes the raw color value straight to the status bar.
    window.statusBarColor = color
  }

  override fun getDisposables(): CompositeDisposable {
    // A disposed CompositeDisposable disposes anything added to it right away, so a fresh
    // container replaces it.
    if (disposables == null || disposables!!.isDisposed) {
      disposables = CompositeDisposable()
    }
    return disposables!!
  }

  override fun getActivity(): BaseActivity {
    return this
  }

  private fun initDrawable(res: Int, tintColor: Int?): Drawable {
    val drawable = AppCompatResources.getDrawable(
        getActivity(), res) ?: throw RuntimeException("drawable not found")
    // mutate() gives this drawable its own state, so tinting it leaves other users of the same
    // resource unchanged; a null tintColor leaves the drawable untinted.
    return drawable.mutate().apply {
      if (tintColor != null) {
        DrawableCompat.setTint(this, this@BaseActivity.getColorCompat(tintColor))
      }
    }
  }

  fun setDrawableLeft(res: Int, view: TextView, tintColor: Int?) {
    // Only the left slot is filled, and the top, right and bottom drawables are cleared.
    view.setCompoundDrawablesWithIntrinsicBounds(
        initDrawable(res, tintColor),
        null,
        null,
        null
    )
  }
}
