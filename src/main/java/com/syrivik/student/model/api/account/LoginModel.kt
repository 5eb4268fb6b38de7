/*
 * isComplete is true only when mblNo and password are both non-empty; whitespace alone counts as
 * filled.
 */
package com.syrivik.student.model.api.account

/**
 * 密码登录 (v1/edu/login/student)
 */
data class LoginModel(
        val mblNo: String = "",
        val password: String = ""
) {
    fun isComplete(): Boolean = mblNo.isNotEmpty() && password.isNotEmpty()
}
