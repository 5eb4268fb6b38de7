package com.syrivik.student.model.card.account

/**
 * 手机号是否已注册, 是否设置了密码
 */
data class RegisterStatusCard(
        val isRegistered: Boolean = false,
        val isHasPassword: Boolean = false
)
