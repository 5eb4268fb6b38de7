/*
 * Holds the order rows as ListBean entries. Built with no arguments, the list starts empty and
 * each string field blank.
 */
package com.syrivik.student.model.card

/**
 * 答疑订单列表
 */
data class AnswerOrderCard(
        val list: List<ListBean> = listOf()
) {
    data class ListBean(
            val id: String = "",
            val teacherName: String = "",
            val gradeLabel: String = "",
            val subjectLabel: String = "",
            val type: String = "",
            val timeLong: Int = 0
    )
}
