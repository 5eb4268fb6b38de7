package com.syrivik.student.model.api

/**
 * 注册推送 token (v1/edu/device/register)
 */
data class PushTokenModel(
        val deviceToken: String = ""
)
