package com.syrivik.student.model.card.account

import com.syrivik.student.model.card.person.UserInfoCard

/**
 * 登录/注册成功: 用户信息和 sid (token)
 */
data class UserCard(
        val info: UserInfoCard? = null,
        val sid: String = ""
)
