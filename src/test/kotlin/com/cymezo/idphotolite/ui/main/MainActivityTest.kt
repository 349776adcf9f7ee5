/*
 * Tests the main screen's order list and its PhotoAdapter against a stub server started per test,
 * with "host" pointed at it. Orders are created on the stub through StubOrders before the screen
 * or adapter is built. waitFor then pumps the looper until background loads land. Thumbnails are
 * judged through the per-order cache files named by BitmapEncoder.cacheFile. The adapter tests
 * build rows by hand with onCreateViewHolder and onBindViewHolder in a themed context.
 */
package com.cymezo.idphotolite.ui.main

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.ui.StubOrders
import com.cymezo.idphotolite.ui.pay.PayBillActivity
import com.cymezo.idphotolite.ui.waitFor
import com.cymezo.idphotolite.util.*
import com.cymezo.stub.StubServer
import com.google.gson.Gson
import io.reactivex.disposables.CompositeDisposable
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val server = StubServer()
  private lateinit var host: String

  @Before
  fun setUp() {
    host = server.start()
    Prefs.put("host", host)
  }

  @After fun tearDown() = server.stop()

  @Test
  fun listsOrdersAndOpensPayForTheUnpaidOne() {
    val unpaid = StubOrders(host).cutOrder()
    val paid = StubOrders(host).changeOrder()
    // Marks the change order as paid, leaving only the cut order unpaid.
    server.setPaid(paid["id"].asInt, true)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // Three items: the header plus the two orders.
    waitFor { list.adapter!!.itemCount == 3 }
    val size = View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY)
    // Measures and lays out the list at an exact 9000x9000, so every row gets a holder.
    list.measure(size, size)
    list.layout(0, 0, 9000, 9000)
    // Waits until both thumbnails are cached, so their loads are finished before the click.
    waitFor { listOf(unpaid, paid).all { BitmapEncoder.cacheFile(activity, it["id"].asString).exists() } }
    // Header, then the newest order first.
    list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
    // The unpaid cut order was created first, so it sits at position 2, after the newer change
    // order.
    val next = shadowOf(activity).nextStartedActivity
    assertEquals(PayBillActivity::class.java.name, next.component!!.className)
    assertEquals(unpaid["id"].asInt, next.getIntExtra("order_id", -1))
    assertEquals("main", next.getStringExtra("from"))
  }

  @Test
  fun saysWhenTheLoadFails() {
    // The server is stopped before launch, so the order load fails.
    server.stop()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("订单加载失败") == true }
  }

  @Test
  fun aRecycledRowKeepsShowingItsNewOrder() {
    AppConfig.appName = "bg-changer" // composes the thumbnail from back and mask
    try {
      val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
      val changed = Gson().fromJson(StubOrders(host).changeOrder(), Order::class.java)
      // Its photo url points at files/none.png on the stub; a 4x4 cache file is saved for id 98
      // just below.
      val cut = Order(98, "x", 990, true, 0, "bg_cut", Order.Photo(host + "files/none.png", null, null, arrayListOf()))
      BitmapUtils.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), BitmapEncoder.cacheFile(context, "98"), Bitmap.CompressFormat.PNG)
      val adapter = PhotoAdapter(context, listOf(changed, cut), CompositeDisposable())
      val holder = adapter.onCreateViewHolder(FrameLayout(context), PhotoAdapter.TYPE_ITEM)
      adapter.onBindViewHolder(holder, 0)
      adapter.onBindViewHolder(holder, 1) // recycled while the first order's images load
      // The first order's cache file appearing means its load has finished. The recycled row must
      // still show the second order's 4 px wide image.
      waitFor { BitmapEncoder.cacheFile(context, changed.id.toString()).exists() }
      val image = holder.itemView.findViewById<ImageView>(R.id.image)
      assertEquals(4, (image.drawable as BitmapDrawable).bitmap.width)
    } finally {
      AppConfig.appName = "idphotolite"
    }
  }

  @Test
  fun pendingSaveBypassesTheCacheFile() {
    val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    val order = Order(99, "x", 990, false, 0, "bg_cut", Order.Photo(host + "files/none.png", null, null, arrayListOf()))
    fun bind(adapter: PhotoAdapter): ImageView {
      val holder = adapter.onCreateViewHolder(FrameLayout(context), PhotoAdapter.TYPE_ITEM)
      adapter.onBindViewHolder(holder, 1)
      return holder.itemView.findViewById(R.id.image)
    }
    val adapter = PhotoAdapter(context, listOf(order), CompositeDisposable())
    val image = bind(adapter)
    val placeholder = image.drawable
    // Waiting for the placeholder to change means the load attempt for order 99 has completed.
    waitFor { image.drawable !== placeholder } // the load failed, so order 99 stays in savings
    BitmapUtils.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), BitmapEncoder.cacheFile(context, "99"), Bitmap.CompressFormat.PNG)
    // After the failed load, the same adapter ignores the cache file that now exists. A new
    // adapter reads that file and shows it as a BitmapDrawable.
    assertFalse(bind(adapter).drawable is BitmapDrawable)
    assertTrue(bind(PhotoAdapter(context, listOf(order), CompositeDisposable())).drawable is BitmapDrawable)
  }
}
