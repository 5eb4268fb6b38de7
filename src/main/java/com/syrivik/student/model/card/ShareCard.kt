/*
 * Holds share parameters from a web page; isComplete is true only when all four strings are
 * non-empty.
 */
package com.syrivik.student.model.card

/**
 * 网页传入的分享参数
 */
data class ShareCard(
        val title: String,
        val content: String,
        val imageUrl: String,
        val url: String
) {
    fun isComplete(): Boolean =
            title.isNotEmpty() && content.isNotEmpty() && imageUrl.isNotEmpty() && url.isNotEmpty()
}
