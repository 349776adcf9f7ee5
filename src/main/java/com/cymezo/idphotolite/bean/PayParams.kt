package com.cymezo.idphotolite.bean

/**
 * What the payment providers need for one order: [orderInfo] for Alipay, the rest for a WeChat
 * PayReq.
 */
data class PayParams(
    val orderInfo: String?,
    val appId: String?,
    val partnerId: String?,
    val prepayId: String?,
    val nonceStr: String?,
    val timeStamp: String?,
    val packageValue: String?,
    val sign: String?
)
