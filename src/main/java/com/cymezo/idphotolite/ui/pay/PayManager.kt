/*
 * A process-wide object. Screens register callbacks, payAlipay or payWeChat fetch an order's
 * parameters and start the provider, and each outcome goes to every registered callback until
 * clearCallbacks runs. Server and network errors show a toast before the cancel callbacks run.
 */
package com.cymezo.idphotolite.ui.pay

import android.content.Intent
import com.alipay.sdk.app.PayTask
import com.cymezo.idphotolite.base.BaseActivity
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.util.ToastUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * The outcome handed to result callbacks; in this code Cancel comes only from Alipay's 6001.
 */
enum class PayResult {
    Success, Failure, Cancel
}

/**
 * Opens the pay screen for an order and runs its payment with Alipay or WeChat. The pay
 * parameters come from the server; the answer goes to the result callbacks on the main thread.
 * The cancel callbacks run when a payment could not even start.
 */
object PayManager {
    /**
     * Callbacks stay registered across payments until clearCallbacks, and adding the same one
     * twice calls it twice.
     */
    private val resultCallbacks = mutableListOf<(PayResult) -> Unit>()
    private val cancelCallbacks = mutableListOf<() -> Unit>()

    /**
     * Only opens PayBillActivity with the order id and its origin; no request is made here.
     */
    fun pay(activity: BaseActivity, orderId: Int, from: String) {
        val intent = Intent(activity, PayBillActivity::class.java)
            .putExtra("order_id", orderId)
            .putExtra("from", from)
        activity.start(intent)
    }

    fun addResultCallback(callback: (PayResult) -> Unit) {
        resultCallbacks.add(callback)
    }

    fun addCancelCallback(callback: () -> Unit) {
        cancelCallbacks.add(callback)
    }

    fun clearCallbacks() {
        resultCallbacks.clear()
        cancelCallbacks.clear()
    }

    fun payAlipay(orderId: Int, activity: BaseActivity) {
        // A server error and an exception thrown by PayTask both end in notifyCancel; resultStatus
        // "6001", for example, becomes Cancel.
        activity.getDisposables().add(activity.provideNetworkService().getAlipayInfo(orderId)
            .map(OrderResultMapper())
            // PayTask blocks until the payment ends, so it runs on the io thread.
            .map { PayTask(activity).payV2(it.orderInfo, true) }
            .compose(HttpTransformers.applySchedulers())
            .subscribe({ notifyResult(alipayResult(it["resultStatus"])) }, { notifyCancel(it) }))
    }

    fun payWeChat(activity: BaseActivity, orderId: Int, api: IWXAPI) {
        activity.getDisposables().add(activity.provideNetworkService().getWeChatPayInfo(orderId)
            .map(OrderResultMapper())
            .compose(HttpTransformers.applySchedulers())
            .subscribe({
                // The fields are copied as the server sent them.
                val req = PayReq()
                req.appId = it.appId
                req.partnerId = it.partnerId
                req.prepayId = it.prepayId
                req.packageValue = it.packageValue
                req.nonceStr = it.nonceStr
                req.timeStamp = it.timeStamp
                req.sign = it.sign
                // WeChat answers later, in its own activity; false means WeChat could not be
                // reached (not installed or too old).
                if (!api.sendReq(req)) {
                    // A false sendReq is the only WeChat outcome this object reports itself.
                    notifyResult(PayResult.Failure)
                }
            }, { notifyCancel(it) }))
    }

    // resultStatus of Alipay: 9000 paid, 6001 cancelled by the user, anything else failed.
    private fun alipayResult(status: String?): PayResult = when (status) {
        "9000" -> PayResult.Success
        "6001" -> PayResult.Cancel
        else -> PayResult.Failure
    }

    private fun notifyResult(result: PayResult) {
        // toList copies the list first, so a callback may add or clear callbacks while this loop
        // runs.
        resultCallbacks.toList().forEach { it(result) }
    }

    private fun notifyCancel(error: Throwable) {
        ToastUtil.show(error)
        // The same copy applies here, and the toast comes before any cancel callback runs.
        cancelCallbacks.toList().forEach { it() }
    }
}
