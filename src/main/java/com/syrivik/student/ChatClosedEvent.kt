package com.syrivik.student

/**
 * 一对一教室关闭
 */
class ChatClosedEvent
