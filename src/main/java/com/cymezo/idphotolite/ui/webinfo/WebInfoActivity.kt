/*
 * Reads the url extra once in initView. It either builds a WebView as the whole content and loads
 * the url there, or sends an ACTION_VIEW intent to another app and finishes at once, whether or
 * not an app was found. The webView property stays null in the second case, so callers must check
 * it.
 */
package com.cymezo.idphotolite.ui.webinfo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cymezo.idphotolite.base.BaseActivity
import com.cymezo.idphotolite.util.ToastUtil

/**
 * Shows the "url" extra: in this screen's WebView when "OPEN_WITH_WEB_VIEW" is true, else hands it
 * to the browser and closes. BaseActivity.showUrl and showUrlWithWebView start it.
 */
class WebInfoActivity : BaseActivity() {
  var webView: WebView? = null
    private set

  // The WebView is made in initView, so there is no layout.
  override fun getContentViewId(): Int = 0

  override fun initView() {
    // A missing extra becomes an empty url rather than null.
    val url = intent.getStringExtra("url") ?: ""
    if (intent.getBooleanExtra("OPEN_WITH_WEB_VIEW", false)) {
      val view = WebView(this)
      // With a WebViewClient set, link taps load inside this WebView instead of going to another
      // app.
      view.webViewClient = WebViewClient()
      setContentView(view)
      webView = view
      view.loadUrl(url)
    } else {
      try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      } catch (e: ActivityNotFoundException) {
        ToastUtil.show("没有可以打开网页的应用")
      }
      finish()
    }
  }

}
