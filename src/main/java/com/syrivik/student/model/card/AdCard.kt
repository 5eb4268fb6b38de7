package com.syrivik.student.model.card

/**
 * 闪屏广告 (v1/edu/splashAd)
 */
data class AdCard(
        val url: String = "",
        val imgUrl: String = "",
        val jumpUrl: String = "",
        val duration: Int = 0
)
