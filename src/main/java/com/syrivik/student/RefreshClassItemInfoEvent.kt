package com.syrivik.student

/**
 * 刷新当前
 */
class RefreshClassItemInfoEvent
