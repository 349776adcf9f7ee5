/*
 * Loads the order whose id arrives in the intent, shows its price and number, and lets the user
 * pay it with Alipay or WeChat through PayManager. Callbacks registered with PayManager in
 * onCreate report success, failure or cancellation, and onDestroy clears them. The pay button is
 * disabled while a payment runs. resetPayState re-enables it after a failure, a cancellation, or a
 * return to the screen during a WeChat payment that has no result yet. Leaving goes to
 * MainActivity with the order and whether it was paid.
 */
package com.cymezo.idphotolite.ui.pay

import android.content.Intent
import android.os.Bundle

import com.cymezo.idphotolite.R
import com.cymezo.idphotolite.bean.order.Order
import com.cymezo.idphotolite.http.HttpTransformers
import com.cymezo.idphotolite.http.OrderResultMapper
import com.cymezo.idphotolite.base.ActionBarActivity
import com.cymezo.idphotolite.ui.main.MainActivity
import com.cymezo.idphotolite.util.Analytics
import com.cymezo.idphotolite.util.PriceFormatter
import com.cymezo.idphotolite.util.ToastUtil
import com.tencent.mm.opensdk.constants.Build
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_pay.*

class PayBillActivity : ActionBarActivity() {

    // A value of -1 means no order id was passed, and the screen closes at once.
    private var orderId = 0
    private var paid = false
    private var priceTotal = 0
    // 1 = Alipay, 2 = WeChat
    private var payType = 1
    private var order: Order? = null
    // Set when PayManager reports any result and cleared by pay(), so onResume can tell a WeChat
    // payment left without a result.
    private var hasResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle("支付订单")

        // Success and failure go through showResult; any other result counts as a cancellation,
        // which shows a toast and unlocks paying again.
        PayManager.addResultCallback {
            hasResult = true

            if (it == PayResult.Success) {
                showResult(1)
            } else if (it == PayResult.Failure) {
                showResult(2)
            } else {
                ToastUtil.show(getString(R.string.cancelled))
                resetPayState()
            }
        }

        PayManager.addCancelCallback {
            resetPayState()
        }

        wechatView.setContent(R.drawable.icon_wechat, getString(R.string.pay_with_wechat))
        alipayView.setContent(R.drawable.icon_alipay, getString(R.string.pay_with_alipay))
        // Alipay is the default choice, matching the initial payType of 1.
        selectAlipay()
        orderId = intent.getIntExtra("order_id", -1)
        if (orderId == -1) {
            onBackPressed()
        } else {
            // The loading view shows on subscribe. On error the message is shown and the screen
            // leaves through onBackPressed, which reports paid as false.
            getDisposables().add(networkService.getOrder(orderId)
                    .map(OrderResultMapper())
                    .compose(HttpTransformers.applySchedulers())
                    .doOnSubscribe { showEmptyLoading() }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe({ showOrder(it.order) }, {
                        ToastUtil.show(it)
                        hideLoading()
                        onBackPressed()
                    })
            )
        }

    }

    override fun onDestroy() {
        PayManager.clearCallbacks()

        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Coming back to the screen during a WeChat payment with no result received means the user
        // returned without finishing, so the button is unlocked.
        if (payType == 2 && !hasResult) {
            resetPayState()
        }
    }

    override fun setAllListener() {
        alipayView.setOnClickListener { selectAlipay() }
        wechatView.setOnClickListener { selectWechat() }
        pay.setOnClickListener { pay() }
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_pay
    }

    private fun showOrder(order: Order) {
        this.order = order
        priceTotal = order.price

        price.text = PriceFormatter.format(priceTotal.toLong(), true)
        hideLoading()
        orderIdText.text = "订单编号：" + order.orderId
    }

    private fun selectWechat() {
        // This only warns with toasts; WeChat is still selected even when the app is missing or
        // too old.
        checkWeChatAvailable()
        clearSelection()
        payType = 2
        wechatView.select()
    }

    private fun selectAlipay() {
        clearSelection()
        payType = 1
        alipayView.select()
    }

    private fun clearSelection() {
        alipayView.deselect()
        wechatView.deselect()
    }

    private fun pay() {
        // Greying and disabling the button blocks a second payment request until resetPayState
        // runs or the screen leaves.
        pay.isClickable = false
        pay.setBackgroundResource(R.drawable.corner_gray)
        hasResult = false
        if (payType == 1) {
            payWithAlipay()
        } else if (payType == 2) {
            payWithWeChat()
        }
    }

    private fun payWithAlipay() {
        showLoading(R.string.preparing_for_pay)
        PayManager.payAlipay(orderId, this)
    }

    private fun payWithWeChat() {
        hasResult = false
        showLoading(R.string.preparing_for_pay)
        PayManager.payWeChat(this, orderId, iwxapi)
    }

    // 1 = success, anything else = failure
    private fun showResult(result: Int) {
        if (result == 1) {
            // The analytics event fires only for payments started from the main screen.
            if (intent.getStringExtra("from") == "main") {
                Analytics.logEvent("003")
            }
            paid = true
            ToastUtil.show(R.string.pay_success)
            onBackPressed()
        } else {
            resetPayState()
            ToastUtil.show(R.string.pay_fail)
        }
    }

    private fun resetPayState() {
        enablePayButton()
        hideLoading()
    }

    private fun checkWeChatAvailable() {
        val installed = iwxapi.isWXAppInstalled
        val paySupported = iwxapi.wxAppSupportAPI >= Build.PAY_SUPPORTED_SDK_INT
        // Non-short-circuit or: each failing check shows its own toast, so both messages can
        // appear.
        if (!installed or !paySupported) {
            if (!paySupported) {
                ToastUtil.show(R.string.wechat_pay_not_support_extra)
            }
            if (!installed) {
                ToastUtil.show(R.string.wechat_not_installed)
            }
        }
    }

    private fun enablePayButton() {
        pay.isClickable = true
        pay.setBackgroundResource(R.drawable.corner_accent_selector)
    }

    // Always hands the order, the paid flag and a refresh request to MainActivity before
    // finishing; an unpaid exit first logs an event.
    override fun onBackPressed() {
        if (!paid) {
            // send analytic events
            Analytics.logEvent("019")
        }
        val intent = Intent(this@PayBillActivity, MainActivity::class.java)
                .putExtra("order", order)
                .putExtra("paid", paid)
                .putExtra("refresh", true)

        start(intent)
        finish()
        exitAnimation()
    }
}
