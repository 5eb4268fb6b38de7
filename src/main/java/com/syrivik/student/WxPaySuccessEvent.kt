package com.syrivik.student

/**
 * 微信支付成功回调
 */
class WxPaySuccessEvent
