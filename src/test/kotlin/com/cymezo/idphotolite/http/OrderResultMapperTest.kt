/*
 * Checks OrderResultMapper on hand-built HttpResult values. Code 0 with data returns the data. A
 * nonzero code throws ApiException carrying that code and the server's message. Code 0 without
 * data also throws, with a message that names the code.
 */
package com.cymezo.idphotolite.http

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class OrderResultMapperTest {

  @Test
  fun goodAnswerGivesItsData() {
    assertEquals("1.2", OrderResultMapper<String>().apply(HttpResult(0, "ok", "1.2")))
  }

  @Test
  fun errorCodeBecomesExceptionWithServerMessage() {
    try {
      OrderResultMapper<String>().apply(HttpResult(404, "订单不存在", null))
      fail("no exception")
    } catch (e: ApiException) {
      assertEquals(404, e.code)
      assertEquals("订单不存在", e.message)
    }
  }

  @Test
  fun goodCodeWithoutDataIsAnError() {
    try {
      OrderResultMapper<String>().apply(HttpResult(0, null, null))
      fail("no exception")
    } catch (e: ApiException) {
      assertEquals("服务器错误（0）", e.message)
    }
  }
}
