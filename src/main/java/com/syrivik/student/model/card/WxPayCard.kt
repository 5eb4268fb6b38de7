package com.syrivik.student.model.card

/**
 * desc: 微信支付参数 (H5 goRecharge 传入的 JSON)
 */
data class WxPayCard(
    val appid: String = "",
    val partnerid: String = "",
    val prepayid: String = "",
    val noncestr: String = "",
    val timestamp: String = "",
    val sign: String = ""
)
