package com.syrivik.student.model.card.live

/**
 * 房间的 rtp/websocket 地址 (v1/rtp/roominfo)
 */
data class WsCard(
        val url: String = ""
)
