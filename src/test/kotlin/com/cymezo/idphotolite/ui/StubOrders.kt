/*
 * Helpers shared by UI tests. waitFor pumps the main looper while real background threads finish.
 * payScreenOrder waits for a pay screen and fetches its order through the app's own network
 * service. StubOrders creates orders over HTTP: it uploads a generated photo to the stub's storage
 * and then posts the order.
 */
package com.cymezo.idphotolite.ui

import android.content.Intent
import android.os.Looper
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.base.BaseActivity
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.ui.pay.PayBillActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.*
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Runs the main looper until [done] (Rx io threads are real), at most 15 s. */
fun waitFor(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 15000
  while (!done()) {
    // The condition is tested before the deadline, so one that is already true returns at once;
    // otherwise check throws IllegalStateException after 15 s.
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(20)
    // The sleep lets io threads progress, and idleFor advances the looper clock by 20 ms and runs
    // the tasks now due, delayed ones included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
  }
}

/** Waits for the pay screen that [activity] opens; returns its order as the server holds it. */
fun payScreenOrder(activity: BaseActivity): Order {
  var started: Intent? = null
  // nextStartedActivity removes the intent from the queue, so the first non-null one is kept in
  // started.
  waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
  assertEquals(PayBillActivity::class.java.name, started!!.component!!.className)
  val id = started!!.getIntExtra("order_id", -1)
  // Blocks the test thread on the request. A missing order_id gives -1, and then first throws
  // NoSuchElementException.
  return activity.provideNetworkService().getOrders(AppConfig.appName).blockingFirst().data!!.orders.first { it.id == id }
}

/** Orders made on the stub backend through its API, as the app makes them. */
class StubOrders(private val host: String) {
  private val client = OkHttpClient()

  /**
   * Synchronous call that reads the whole answer body as a string.
   */
  private fun send(url: String, method: String, type: String, body: ByteArray) = client.newCall(Request.Builder()
    .url(url).method(method, RequestBody.create(MediaType.parse(type), body)).build()).execute().body()!!.string()

  private fun post(path: String, json: String): JsonObject {
    val answer = JsonParser.parseString(send(host + path, "POST", "application/json", json.toByteArray())).asJsonObject
    // Any answer whose code is not 0 fails with IllegalStateException, and the message is the full
    // JSON.
    check(answer["code"].asInt == 0) { answer }
    return answer.getAsJsonObject("data")
  }

  /** Uploads a photo of a dark figure on a light ground; returns its key. */
  private fun upload(): String {
    // The photo is 60x80 white with a 20x60 dark grey block at x 20..39 and y 20..79, leaving rows
    // 0..19 all white.
    val img = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE; g.fillRect(0, 0, 60, 80)
    g.color = Color.DARK_GRAY; g.fillRect(20, 20, 20, 60)
    // Uploading takes two steps: ask for a storage slot (url and key), then PUT the PNG bytes to
    // that url.
    val oss = post("oss/upload", "{}").getAsJsonObject("oss")
    send(oss["url"].asString, "PUT", "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    return oss["key"].asString
  }

  /** A photo cut to spec 1: an order with a url only. */
  fun cutOrder(): JsonObject = post("cut/order", """{"specId":1,"key":"${upload()}"}""").getAsJsonObject("order")

  /** A background change: an order with back, mask and backdrops. */
  fun changeOrder(): JsonObject {
    val key = upload()
    // The background change returns an alikey, which is posted together with the original key to
    // create the order.
    val alikey = post("change/background", """{"specId":537,"image":"$key"}""")["alikey"].asString
    return post("orders/idphotolite", """{"spec_id":537,"aliKey":"$alikey","originKey":"$key",
      "backdrops":[{"startColor":4427483,"endColor":4427483,"name":"蓝"}]}""").getAsJsonObject("order")
  }
}
