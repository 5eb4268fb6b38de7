package com.syrivik.student.model.api.account

/**
 * 短信验证码登录 (注册激活, v1/edu/register/student)
 */
data class MsgLoginModel(
        val mblNo: String = "",
        val code: String = ""
)
