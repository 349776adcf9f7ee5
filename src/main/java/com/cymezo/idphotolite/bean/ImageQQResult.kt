/*
 * Pairs the two bitmaps of a background change and builds them from the URLs in the server's
 * answer.
 */
package com.cymezo.idphotolite.bean

import android.graphics.Bitmap
import com.cymezo.idphotolite.util.ImageLoader

/** The back image and the mask (white where the figure is) of a background change. */
class ImageQQResult(val back: Bitmap, val mask: Bitmap) {
  companion object {
    /** Blocking download of both images; call it off the main thread. */
    fun load(backUrl: String?, maskUrl: String?): ImageQQResult {
      // A missing URL fails at once, before either download starts.
      if (backUrl == null || maskUrl == null) throw IllegalStateException("图片地址为空")
      return ImageQQResult(ImageLoader.BitmapFetcher.fetch(backUrl), ImageLoader.BitmapFetcher.fetch(maskUrl))
    }
  }
}
