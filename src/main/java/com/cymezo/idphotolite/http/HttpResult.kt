package com.cymezo.idphotolite.http

/**
 * Every answer of the server: code 0 with the data, or another code with the message to show.
 */
class HttpResult<T>(val code: Int, val message: String?, val data: T?)

/** A failing answer of the server; its message is the server's. */
class ApiException(val code: Int, message: String?) : RuntimeException(message)
