/*
 * Calls the base activity's shared helpers on a set-up settings screen. It then reads what
 * Robolectric's shadows recorded: started intents, requested permissions, toasts and the latest
 * dialog. JUnit makes a new instance per test, so each test gets a fresh activity and an empty
 * queue of started intents. The dialog classes and the bitmap mirror helper are checked directly.
 */
package com.cymezo.idphotolite.base

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.dialog.ConfirmDialog
import com.cymezo.idphotolite.dialog.ImageDialog
import com.cymezo.idphotolite.dialog.LoadingDialog
import com.cymezo.idphotolite.dialog.PermissionDialog
import com.cymezo.idphotolite.ui.setting.SettingActivity
import com.cymezo.idphotolite.ui.webinfo.WebInfoActivity
import com.cymezo.idphotolite.util.BitmapUtils
import com.qiyukf.unicorn.api.Unicorn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/** J10: BaseActivity's shared calls and controls on a running screen (SettingActivity). */
@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
  /**
   * Built during field initialisation, so the activity is already created, started and resumed
   * when each test body runs.
   */
  private val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
  private val shadow = shadowOf(activity)
  /**
   * The one permission the storage flow asks for.
   */
  private val read = Manifest.permission.READ_EXTERNAL_STORAGE

  @Test
  fun showUrlOpensTheWebScreenUnlessEmpty() {
    activity.showUrl("")
    // An empty url starts nothing, so the queue stays empty.
    assertNull(shadow.nextStartedActivity)

    activity.showUrl("https://one.example/a")
    val browser = shadow.nextStartedActivity
    assertEquals(WebInfoActivity::class.java.name, browser.component!!.className)
    assertEquals("https://one.example/a", browser.getStringExtra("url"))
    // The default is true, so reading false proves the extra was set to false explicitly.
    assertFalse(browser.getBooleanExtra("OPEN_WITH_WEB_VIEW", true))

    activity.showUrlWithWebView("https://two.example/b")
    val inView = shadow.nextStartedActivity
    assertTrue(inView.getBooleanExtra("OPEN_WITH_WEB_VIEW", false))
    // Building the web screen from that intent shows it loads the url into its WebView.
    val web = Robolectric.buildActivity(WebInfoActivity::class.java, inView).setup().get()
    assertEquals("https://two.example/b", shadowOf(web.webView!!).lastLoadedUrl)
  }

  @Test
  fun dialFillsTheDialerOrSaysThereIsNone() {
    activity.dial("12345")
    // A bare number gets the "tel:" scheme added; a number that already has it is left as is.
    assertEquals("tel:12345", shadow.nextStartedActivity.data.toString())
    activity.dial("tel:678")
    val intent = shadow.nextStartedActivity
    assertEquals(Intent.ACTION_DIAL, intent.action)
    assertEquals("tel:678", intent.data.toString())

    // checkActivities(true) makes starting an intent with no handler throw. callServicePhone must
    // catch this and show the no_call_app toast instead.
    shadowOf(activity.application).checkActivities(true)
    activity.callServicePhone()
    assertEquals(activity.getString(R.string.no_call_app), ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun customerServiceOpensWithTheFlavorsFaqGroup() {
    activity.openCustomerService()
    // Reads the latest recorded request, so earlier calls in the same run do not matter.
    val asked = Unicorn.requests.last()
    assertEquals("客服", asked.title)
    assertEquals(2890753L, asked.source!!.faqGroupId)
  }

  @Test
  fun grantedStoragePermissionOpensThePicker() {
    shadowOf(activity.application).grantPermissions(read)
    val pick = Intent(Intent.ACTION_PICK).setType("image/*")
    shadowOf(activity.packageManager).addResolveInfoForIntent(pick, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "gallery.example"; name = "Pick" }
    })
    activity.requestStoragePermission()
    // The picker must be started for a result, under request code 26.
    val started = shadow.nextStartedActivityForResult
    assertEquals(26, started.requestCode)
    assertEquals(Intent.ACTION_PICK, started.intent.action)
  }

  @Test
  fun finalRefusalLeadsToTheAppSettings() {
    // A denied permission sends the request to the system; the test replays a denial under the
    // same request code to reach the refusal path.
    shadowOf(activity.application).denyPermissions(read)
    activity.requestStoragePermission()
    val asked = shadow.lastRequestedPermission
    assertEquals(read, asked.requestedPermissions[0])
    activity.onRequestPermissionsResult(asked.requestCode, arrayOf(read), intArrayOf(PackageManager.PERMISSION_DENIED))

    val dialog = ShadowDialog.getLatestDialog() as ConfirmDialog
    assertTrue(dialog.isShowing)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Lets any work the button posted to the main looper run before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle()
    val settings = shadow.nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
    // The settings intent targets this app's own details page through a package: URI.
    assertEquals("package:" + activity.packageName, settings.data.toString())
  }

  @Test
  fun loadingDialogsShowAndHide() {
    // Text-only loading uses a ProgressDialog; the image variant uses a LoadingDialog. hideLoading
    // closes either kind.
    activity.showLoading("正在创建订单")
    val progress = ShadowDialog.getLatestDialog() as ProgressDialog
    assertTrue(progress.isShowing)
    activity.hideLoading()
    assertFalse(progress.isShowing)

    activity.showImageLoading(R.drawable.making, "证件照制作中")
    val loading = ShadowDialog.getLatestDialog() as LoadingDialog
    assertEquals("证件照制作中", loading.findViewById<TextView>(R.id.text).text.toString())
    // The GIF drawable must already be running when the dialog shows.
    assertTrue((loading.findViewById<GifImageView>(R.id.image).drawable as GifDrawable).isRunning)
    activity.hideLoading()
    assertFalse(loading.isShowing)

    // A one-button dialog still shows when its second argument is null.
    activity.showOneButtonDialog("标题", null)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
  }

  @Test
  fun dialogsShowOptionalPartsOnlyWithText() {
    val image = ImageDialog(activity)
    image.show()
    val region = image.findViewById<FrameLayout>(R.id.textRegion)
    // The text region stays hidden until a button label is set.
    assertEquals(View.GONE, region.visibility)
    image.setButton("去看看")
    assertEquals(View.VISIBLE, region.visibility)
    image.setInfo("名字", "说明")
    assertEquals("说明", image.findViewById<TextView>(R.id.desc).text.toString())

    var confirmed = false
    val permission = PermissionDialog(activity)
    permission.setListener(object : PermissionDialog.InputDialogListener {
      override fun onConfirm() { confirmed = true }
    })
    permission.show()
    permission.showContent("")
    // Empty content hides the tips text, and non-empty content shows it.
    assertEquals(View.GONE, permission.findViewById<TextView>(R.id.et_dialog_tips).visibility)
    permission.showContent("需要权限")
    assertEquals(View.VISIBLE, permission.findViewById<TextView>(R.id.et_dialog_tips).visibility)
    // Confirm both calls the listener and dismisses the dialog.
    permission.findViewById<Button>(R.id.dialog_button_confirm).performClick()
    assertTrue(confirmed)
    assertFalse(permission.isShowing)
  }

  /**
   * Native graphics stores real pixels, so values set with setPixel can be read back.
   */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun mirrorSwapsSidesAndUndoesItself() {
    val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
    bitmap.setPixel(0, 0, Color.RED)
    bitmap.setPixel(2, 1, Color.BLUE)
    // rotate is expected to flip left to right. On a 3x2 bitmap, (0,0) moves to (2,0) and (2,1)
    // moves to (0,1). Applying it twice restores every pixel.
    val once = BitmapUtils.instance.rotate(bitmap)
    assertEquals(Color.RED, once.getPixel(2, 0))
    assertEquals(Color.BLUE, once.getPixel(0, 1))
    assertTrue(BitmapUtils.instance.rotate(once).sameAs(bitmap))
  }
}
