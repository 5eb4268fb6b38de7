package com.syrivik.student

/**
 * 检查更新回调
 */
class APPVersionEvent(val isLogin: Boolean)
