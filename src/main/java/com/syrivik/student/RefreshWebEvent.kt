package com.syrivik.student

/**
 * WEB刷新
 */
class RefreshWebEvent
