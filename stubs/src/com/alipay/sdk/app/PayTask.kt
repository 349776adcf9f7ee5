/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the Alipay SDK is not served here).
 * Alipay is a billing service, so this stand-in never takes money and answers unpaid: every
 * payV2 call returns resultStatus "6001" (cancelled by the user) unless a test's own call to
 * setNextResultForTest has set another status (e.g. "9000", paid) for the next call only.
 */
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    @Synchronized
    fun payV2(orderInfo: String?, isShowPayLoading: Boolean): Map<String, String> {
        val status = nextStatus
        nextStatus = CANCELLED
        return mapOf("resultStatus" to status, "result" to "", "memo" to "")
    }

    fun getVersion(): String = "stand-in"

    companion object {
        private const val CANCELLED = "6001"

        @Volatile
        private var nextStatus = CANCELLED

        /** For tests only: the resultStatus that the next payV2 call answers. */
        @JvmStatic
        fun setNextResultForTest(resultStatus: String) {
            nextStatus = resultStatus
        }
    }
}
