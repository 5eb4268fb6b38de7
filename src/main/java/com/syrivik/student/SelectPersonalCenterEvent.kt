package com.syrivik.student

/**
 * 调起个人中心
 */
class SelectPersonalCenterEvent
