/*
 * Fluent image loading: load, placeholder, error and success only store settings, and into starts
 * the work, so into must be called last. The fetch runs in an Rx callable composed with
 * HttpTransformers.applySchedulers, and subscribe gets back the bitmap or the failure, updating
 * the view only while its tag is unchanged. With caching, fetchCached tries
 * BitmapEncoder.memoryCache, then a cache file, then BitmapFetcher's download, and fills both
 * caches on the way. BitmapFetcher shares one OkHttpClient across all loads.
 */
package com.cymezo.idphotolite.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.cymezo.idphotolite.App
import com.cymezo.idphotolite.http.HttpTransformers
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Loads an image from a URL into an ImageView off the main thread. The load is added to
 * [disposables], so it ends with its owner. With [useCache] the image is kept in memory and under the
 * app's cache dir, and later loads of the same URL read it from there.
 */
class ImageLoader(private val disposables: CompositeDisposable, private val useCache: Boolean) {
    private var url = ""
    private var placeholder: Drawable? = null
    private var errorDrawable: Drawable? = null
    private var onError: (() -> Unit)? = null
    private var onSuccess: ((Bitmap) -> Unit)? = null

    fun load(url: String): ImageLoader {
        this.url = url
        return this
    }

    fun placeholder(drawable: Drawable): ImageLoader {
        placeholder = drawable
        return this
    }

    /**
     * [action] runs on the main thread when the load fails, then [drawable] is shown.
     */
    fun error(action: () -> Unit, drawable: Drawable?): ImageLoader {
        onError = action
        errorDrawable = drawable
        return this
    }

    /**
     * [action] gets the loaded bitmap on the main thread, after it is set into the view.
     */
    fun success(action: (Bitmap) -> Unit): ImageLoader {
        onSuccess = action
        return this
    }

    fun into(iv: ImageView) {
        if (placeholder != null) {
            iv.setImageDrawable(placeholder)
        }
        // Copied so that a later load call on the same loader cannot change the URL this load
        // fetches.
        val url = this.url
        // A view whose tag changed meanwhile (a recycled row) now shows something else.
        val tag = iv.tag
        // Added to the owner's disposables, so clearing them stops delivery to a view that is
        // gone.
        disposables.add(Observable.fromCallable {
            if (useCache) fetchCached(url) else BitmapFetcher.fetch(url)
        }
            .compose(HttpTransformers.applySchedulers())
            .subscribe({
                if (iv.tag == tag) iv.setImageBitmap(it)
                // onSuccess runs even when the tag check above skipped the view.
                onSuccess?.invoke(it)
            }, {
                Logger.log(it)
                // onError runs whatever the tag; only the error drawable is guarded by it.
                onError?.invoke()
                if (errorDrawable != null && iv.tag == tag) {
                    iv.setImageDrawable(errorDrawable)
                }
            }))
    }

    // Memory first, then the file under the app's cache dir, then the network.
    private fun fetchCached(url: String): Bitmap {
        BitmapEncoder.memoryCache.get(url)?.let { return it }
        // The file name is the hex of the URL's hashCode, so the same URL always maps to the same
        // file.
        val file = BitmapEncoder.cacheFile(App.context(), "url_" + Integer.toHexString(url.hashCode()))
        // A missing file, or one that fails to decode, falls through to the network, and the fresh
        // bytes overwrite the file.
        val bitmap = (if (file.exists()) BitmapFactory.decodeFile(file.path) else null) ?: run {
            val bytes = BitmapFetcher.fetchBytes(url)
            file.writeBytes(bytes)
            BitmapFetcher.decode(bytes, url)
        }
        BitmapEncoder.memoryCache.put(url, bitmap)
        return bitmap
    }

    /**
     * Blocking download of an image; call it off the main thread.
     */
    object BitmapFetcher {
        private val client = OkHttpClient()

        fun fetch(url: String): Bitmap = decode(fetchBytes(url), url)

        fun fetchBytes(url: String): ByteArray {
            // use closes the response on both the return and the throw.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    throw IOException("HTTP " + response.code() + ": " + url)
                }
                return body.bytes()
            }
        }

        fun decode(bytes: ByteArray, url: String): Bitmap =
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw IOException("not an image: $url")
    }
}
