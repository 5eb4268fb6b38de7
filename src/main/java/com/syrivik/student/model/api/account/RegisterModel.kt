/*
 * isComplete is true only when all four fields are non-empty; values made only of whitespace still
 * pass.
 */
package com.syrivik.student.model.api.account

/**
 * 注册激活 (v1/edu/register/student): 手机号, 密码, 短信验证码, 昵称
 */
data class RegisterModel(
        val mblNo: String = "",
        val password: String = "",
        val code: String = "",
        val name: String = ""
) {
    fun isComplete(): Boolean =
            mblNo.isNotEmpty() && password.isNotEmpty() && code.isNotEmpty() && name.isNotEmpty()
}
