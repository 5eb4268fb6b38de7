package com.syrivik.student

/**
 * 退出特课教室
 */
class ClassroomExitEvent
