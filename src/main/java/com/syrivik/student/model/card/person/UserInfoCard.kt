package com.syrivik.student.model.card.person

/**
 * 学生信息 (v1/edu/student/info, 也是登录应答的 info)
 */
data class UserInfoCard(
        val studentId: String = "",
        val phone: String = "",
        val nick: String = "",
        val school: String = "",
        val level: String = "",
        val headPhoto: String = ""
)
