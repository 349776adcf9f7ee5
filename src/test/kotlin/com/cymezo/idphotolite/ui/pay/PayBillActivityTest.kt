/*
 * Robolectric tests of PayBillActivity against a StubServer started for each test. setUp points
 * Prefs "host" at the server and takes an order from StubOrders(host).cutOrder(); each test passes
 * that order's id as the "order_id" extra. Payment runs through the PayTask stub, so Alipay
 * answers cancelled unless a test calls setNextResultForTest. Leaving the screen starts
 * MainActivity with "paid" and "refresh" extras, which the tests read through shadowOf.
 */
package com.cymezo.idphotolite.ui.pay

import android.content.Intent
import android.widget.*
import com.alipay.sdk.app.PayTask
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.ui.StubOrders
import com.cymezo.idphotolite.ui.main.MainActivity
import com.cymezo.idphotolite.ui.waitFor
import com.cymezo.idphotolite.util.*
import com.cymezo.stub.StubServer
import com.google.gson.JsonObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PayBillActivityTest {
  private val server = StubServer()
  private lateinit var order: JsonObject

  @Before
  fun setUp() {
    val host = server.start()
    Prefs.put("host", host)
    order = StubOrders(host).cutOrder()
    PayManager.clearCallbacks() // screens of earlier tests were never destroyed
  }

  @After fun tearDown() = server.stop()

  private fun open(id: Int?): PayBillActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), PayBillActivity::class.java).putExtra("from", "main")
    // With a null id no "order_id" extra is set at all, and closesWithoutAnOrder relies on that to
    // see the screen finish at once.
    if (id != null) intent.putExtra("order_id", id)
    return Robolectric.buildActivity(PayBillActivity::class.java, intent).setup().get()
  }

  private fun openOrder(): PayBillActivity {
    val activity = open(order["id"].asInt)
    // The price is shown only once the order has arrived, so tests wait until it is non-empty
    // before acting on the screen.
    waitFor { activity.findViewById<TextView>(R.id.price).text.isNotEmpty() }
    return activity
  }

  @Test
  fun showsTheOrderAndEndsUnpaid() {
    val activity = openOrder()
    assertEquals(PriceFormatter.format(order["price"].asLong, true), activity.findViewById<TextView>(R.id.price).text.toString())
    assertEquals("订单编号：" + order["orderId"].asString, activity.findViewById<TextView>(R.id.orderIdText).text.toString())
    val pay = activity.findViewById<TextView>(R.id.pay)
    pay.performClick() // Alipay, chosen first
    // The button stays disabled while a payment runs. The stub's default "6001" answer enables it
    // again and shows the cancelled toast.
    assertFalse(pay.isClickable)
    waitFor { pay.isClickable }
    assertEquals(activity.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast())
    activity.findViewById<PayTypeView>(R.id.wechatView).performClick()
    pay.performClick() // no WeChat app here
    waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.pay_fail) }
    assertTrue(pay.isClickable)
    activity.onBackPressed()
    val next = shadowOf(activity).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    // Each default is the opposite of the expected value, so a missing extra fails the assertion
    // instead of passing by default.
    assertFalse(next.getBooleanExtra("paid", true))
    assertTrue(next.getBooleanExtra("refresh", false))
  }

  @Test
  fun paidOnlyWhenTheTestSetsIt() {
    val activity = openOrder()
    // This applies to the next payV2 call only, and the stub falls back to "6001" afterwards, so
    // other tests stay unpaid.
    PayTask.setNextResultForTest("9000")
    activity.findViewById<TextView>(R.id.pay).performClick()
    waitFor { activity.isFinishing }
    assertEquals(activity.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast())
    assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("paid", false))
  }

  @Test
  fun closesWithoutAnOrder() {
    assertTrue(open(null).isFinishing)
    // No order has id 9999, so the stub server answers its 404 failure "订单不存在", which the screen
    // shows as a toast before finishing.
    val missing = open(9999)
    waitFor { missing.isFinishing }
    assertEquals("订单不存在", ShadowToast.getTextOfLatestToast())
  }
}
