/*
 * Wraps one immutable mblNo string, empty unless given at construction.
 */
package com.syrivik.student.model.api.account

data class MsgModel(
        val mblNo: String = ""
)
