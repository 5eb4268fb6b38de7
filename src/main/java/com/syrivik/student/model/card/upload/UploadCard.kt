package com.syrivik.student.model.card.upload

/**
 * 上传后的文件地址
 */
data class UploadCard(
        val url: String = ""
)
