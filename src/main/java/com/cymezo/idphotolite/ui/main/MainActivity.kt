/*
 * Loads the orders at start and again when a new Intent carries refresh=true, filling the list
 * that PhotoAdapter displays. The header asks for the storage permission. A picked image comes
 * back in onActivityResult with the code 26, is copied to a private file off the main thread, and
 * its path is handed to CropEditActivity.
 */
package com.cymezo.idphotolite.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.idphotolite.AppConfig
import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.base.BaseActivity
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.ui.pay.PayManager
import com.cymezo.idphotolite.util.ToastUtil
import io.reactivex.Observable
import java.io.File

/**
 * The launcher: the user's orders, each with its photo, under a header row that starts a new
 * photo. An unpaid order opens the pay screen.
 */
class MainActivity : BaseActivity() {
    /**
     * This list is owned here and read by the adapter, so every change must be followed by a
     * notify call.
     */
    private val orders = ArrayList<Order>()
    private lateinit var adapter: PhotoAdapter

    override fun getContentViewId(): Int = R.layout.activity_main

    override fun initView() {
        adapter = PhotoAdapter(this, orders, getDisposables())
        // Only called on a tap, when permissionHelper is set.
        adapter.headerClicked = { requestStoragePermission() }
        adapter.onOrderClicked = { onOrderClicked(it) }
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        loadOrders()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this new Intent instead of the one that started the
        // activity.
        setIntent(intent)
        if (intent.getBooleanExtra("refresh", false)) {
            loadOrders()
        }
    }

    private fun loadOrders() {
        // Each call sends a new request, so when two refreshes overlap, whichever answers last
        // fills the list.
        getDisposables().add(networkService.getOrders(AppConfig.appName)
            .map(OrderResultMapper())
            .compose(HttpTransformers.applySchedulers())
            .subscribe({
                // Clearing and refilling keeps the adapter's reference to the same list.
                orders.clear()
                orders.addAll(it.orders)
                adapter.notifyDataSetChanged()
            }, {
                // On failure the old list stays on screen.
                ToastUtil.show("订单加载失败：" + it.message)
            }))
    }

    private fun onOrderClicked(order: Order) {
        // A tap on a paid order does nothing.
        if (!order.isPaid) {
            // "main" is passed as the "from" extra of the pay screen.
            PayManager.pay(this, order.id, "main")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Any other request code, a cancelled pick or a missing Uri is ignored.
        if (requestCode == 26 && resultCode == Activity.RESULT_OK && uri != null) {
            // The copy runs on io, and the edit screen opens on the main thread.
            getDisposables().add(Observable.fromCallable { copyToFile(uri) }
                .compose(HttpTransformers.applySchedulers())
                .subscribe({
                    start(Intent(this, CropEditActivity::class.java).putExtra("path", it.path))
                }, { ToastUtil.show(it) }))
        }
    }

    // The picked image may live behind a content provider, and the edit screen reads a file path.
    private fun copyToFile(uri: Uri): File {
        // The file name never changes, so each pick overwrites the previous copy.
        val file = File(filesDir, "picked_photo")
        // A null stream throws here, and the error ends up in the toast.
        contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
