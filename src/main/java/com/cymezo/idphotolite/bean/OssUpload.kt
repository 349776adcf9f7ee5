/*
 * Wraps an upload slot from the server and performs the blocking upload into it.
 */
package com.cymezo.idphotolite.bean

import android.graphics.Bitmap
import com.cymezo.idphotolite.bean.photo.ChangeOssupload
import com.cymezo.idphotolite.util.BitmapEncoder
import com.cymezo.idphotolite.util.ImageStore

/** Where to upload a photo ([oss].url) and the key it will have on the server ([oss].key). */
data class OssUpload(val oss: ChangeOssupload) {
  /** Blocking upload of the bitmap; returns its key. */
  fun upload(bitmap: Bitmap): String {
    // The bitmap is encoded before the upload, and the result is closed at once because only the
    // key is returned. A null url or key throws here.
    ImageStore.upload(oss.url!!, BitmapEncoder.encode(bitmap)).close()
    return oss.key!!
  }
}
