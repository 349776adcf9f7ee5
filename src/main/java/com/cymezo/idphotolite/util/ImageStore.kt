/*
 * Blocking HTTP PUT of raw bytes to a storage URL through one shared OkHttpClient; failures come
 * out as IOException, so an Rx chain that calls it moves to its error path.
 */
package com.cymezo.idphotolite.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/** Uploads to the storage urls (OSS) that the server hands out. */
object ImageStore {
    private val client = OkHttpClient()

    /**
     * PUTs [bytes] to [url] and blocks until the answer; call off the main thread. An answer other
     * than 2xx throws, so a chain that uploads first stops there. The returned response is closed:
     * only its code and headers are left to read.
     */
    fun upload(url: String, bytes: ByteArray): Response {
        val request = Request.Builder()
            .url(url)
            .put(RequestBody.create(null, bytes))
            .build()
        val response = client.newCall(request).execute()
        response.close()
        if (!response.isSuccessful) {
            throw IOException("upload failed: ${response.code()} ${response.message()}")
        }
        return response
    }
}
