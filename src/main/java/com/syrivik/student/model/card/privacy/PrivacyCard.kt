package com.syrivik.student.model.card.privacy

/**
 * 隐私政策: 页面地址, 弹窗正文, 当前用户是否已签署
 */
data class PrivacyCard(
        val url: String = "",
        val content: String = "",
        val isSignPrivacy: Boolean = false
)
