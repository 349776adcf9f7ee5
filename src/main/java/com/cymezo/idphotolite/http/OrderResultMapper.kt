/*
 * Applied in map after each call, so a failed answer becomes onError in the subscriber instead of
 * a value.
 */
package com.cymezo.idphotolite.http

import io.reactivex.functions.Function

/**
 * Unwraps a server answer: the data of a good one, an [ApiException] with the server's message
 * for any other.
 */
class OrderResultMapper<T> : Function<HttpResult<T>, T> {
  override fun apply(result: HttpResult<T>): T {
    // Code 0 with null data also fails, so callers never receive a null T. A missing message
    // becomes a fallback text that carries the code.
    if (result.code != 0 || result.data == null) {
      throw ApiException(result.code, result.message ?: "服务器错误（${result.code}）")
    }
    return result.data
  }
}
