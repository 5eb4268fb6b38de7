/*
 * Mutable paging parameters, starting at page 1 with 20 items per page.
 */
package com.syrivik.student.model.api

data class AnswerOrderModel(
        var pageNum: Int = 1,
        var pageSize: Int = 20
)
