/*
 * isComplete is a computed property, true only when mblNo, code and password are all non-empty.
 */
package com.syrivik.student.model.api.account

/**
 * 修改/找回密码 (v1/edu/student/psdModify): 手机号, 短信验证码, 新密码
 */
data class UpdatePsdModel(
        val mblNo: String = "",
        val code: String = "",
        val password: String = ""
) {
    val isComplete: Boolean
        get() = mblNo.isNotEmpty() && code.isNotEmpty() && password.isNotEmpty()
}
