/*
 * Robolectric tests of SettingActivity's rows: clearing the cache, changing the server host
 * through a text dialog, checking for updates against a StubServer, and the vivo login. Each test
 * opens a fresh activity. Host and channel are global state in Prefs and AppConfig, so tests set
 * them first, and the channel test restores its value.
 */
package com.cymezo.idphotolite.ui.setting

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.ui.waitFor
import com.cymezo.idphotolite.util.*
import com.cymezo.stub.StubServer
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
  private fun open() = Robolectric.buildActivity(SettingActivity::class.java).setup().get()

  // Flattens the view tree depth first, each parent before its children, so "first" and "last" in
  // answerDialog follow layout order.
  private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

  /** Types into the latest dialog and taps its last button (OK). */
  private fun answerDialog(text: String) {
    val all = views(ShadowDialog.getLatestDialog().window!!.decorView)
    all.filterIsInstance<EditText>().first().setText(text)
    all.filterIsInstance<Button>().last().performClick()
  }

  @Test
  fun clearCacheRemovesCacheFiles() {
    val activity = open()
    // Writing the file creates it, so the later exists() check fails only if clearing the cache
    // deleted it.
    val file = BitmapEncoder.cacheFile(activity, "7").apply { writeText("x") }
    activity.findViewById<View>(R.id.clearCache).performClick()
    assertFalse(file.exists())
    activity.onBackPressed()
    assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("refresh", false))
  }

  @Test
  fun changeHostStoresOnlyGoodUrls() {
    val activity = open()
    fun enter(text: String): String {
      activity.findViewById<View>(R.id.changeHost).performClick()
      answerDialog(text)
      return ShadowToast.getTextOfLatestToast()
    }
    // A known host to check against, since the two refused entries below must leave it unchanged.
    Prefs.put("host", "http://127.0.0.1:1/")
    assertEquals("cannot parse url", enter("no url"))
    // Refused because the URL lacks a trailing slash; the toast begins with that message.
    assertTrue(enter("http://127.0.0.1:8080/v1").startsWith("baseUrl must end in /"))
    assertEquals("http://127.0.0.1:1/", Prefs.get("host"))
    enter("http://127.0.0.1:8080/v1/")
    assertEquals("http://127.0.0.1:8080/v1/", Prefs.get("host"))
    // An empty entry resets the stored host to the empty string, and the toast reports the change
    // back.
    assertTrue(enter("").contains("changed back"))
    assertEquals("", Prefs.get("host"))
  }

  @Test
  fun updateOnlyForAHigherVersionCode() {
    val server = StubServer()
    Prefs.put("host", server.start())
    try {
      val activity = open()
      // A code one above AppConfig.progress counts as newer, so the check opens a link
      // (ACTION_VIEW). An equal code gives the up-to-date toast and starts nothing.
      server.versionCode = (AppConfig.progress + 1).toString()
      activity.findViewById<View>(R.id.update).performClick()
      waitFor { shadowOf(activity).peekNextStartedActivity() != null }
      assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
      server.versionCode = AppConfig.progress.toString()
      activity.findViewById<View>(R.id.update).performClick()
      waitFor { ShadowToast.getTextOfLatestToast() == "当前已是最新版本" }
      assertNull(shadowOf(activity).nextStartedActivity)
    } finally {
      server.stop()
    }
  }

  @Test
  fun vivoChannelLogsInAndOut() {
    AppConfig.channel = "vivo"
    try {
      val activity = open()
      val login = activity.findViewById<TextView>(R.id.login)
      val name = activity.findViewById<TextView>(R.id.copytxt)
      assertEquals(View.VISIBLE, login.visibility)
      login.performClick()
      answerDialog("guest")
      waitFor { name.text.toString() == "guest" }
      login.performClick()
      assertEquals("", name.text.toString())
      // After logout Prefs "Userid" holds the text "退出" rather than being removed.
      assertEquals("退出", Prefs.get("Userid"))
    } finally {
      // AppConfig.channel is shared by every test in the process, so it is reset even when an
      // assertion fails.
      AppConfig.channel = "official"
    }
  }
}
