/*
 * Keeps object-wide state shared across the app: an LruCache of decoded bitmaps sized in
 * kilobytes, and a fixed images folder under the cache directory. cacheFile creates that folder
 * and clearDisk removes it. clearTemp removes everything else in the internal cache and the whole
 * external cache. clearFiles empties the files folder and clearMemory empties the in-memory cache.
 */
package com.cymezo.idphotolite.util

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Bitmap bytes for uploads, and the app's image caches: the images on disk (cacheFile, under the
 * app's cache folder) and the decoded ones in memory.
 */
object BitmapEncoder {
    private const val IMAGE_DIR = "images"

    /** Decoded images by url, an eighth of the heap at most; ImageLoader keeps its bitmaps here. */
    val memoryCache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        // The size is in KB, the same unit as the limit. A 256 MB heap gives 32768 KB, which holds
        // four 1080x1920 ARGB_8888 bitmaps of 8100 KB each.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /** The bitmap compressed at full quality; JPEG unless a format is given (PNG keeps alpha). */
    fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG ignores the quality because it is lossless; for JPEG, 100 is the least loss.
        bitmap.compress(format, 100, out)
        return out.toByteArray()
    }

    /** The disk cache file for [name]; its folder is made, the file itself may not exist yet. */
    fun cacheFile(context: Context, name: String): File {
        val dir = File(context.cacheDir, IMAGE_DIR)
        dir.mkdirs()
        return File(dir, name)
    }

    /** Deletes the images that cacheFile names. */
    fun clearDisk(context: Context) {
        File(context.cacheDir, IMAGE_DIR).deleteRecursively()
    }

    /** Deletes what the app wrote to its files folder (e.g. picked photos). */
    fun clearFiles(context: Context) {
        context.filesDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    fun clearMemory() {
        memoryCache.evictAll()
    }

    /** Deletes the other files of the cache folders (everything but the disk cache). */
    fun clearTemp(context: Context) {
        // The images folder is skipped by name, so only clearDisk removes the disk cache. A null
        // listing (no folder) does nothing.
        context.cacheDir.listFiles()?.filter { it.name != IMAGE_DIR }?.forEach { it.deleteRecursively() }
        context.externalCacheDir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
