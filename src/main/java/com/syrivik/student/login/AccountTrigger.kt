/*
 * Callback a host implements to switch between login styles.
 */
package com.syrivik.student.login

interface AccountTrigger {
    fun switchLoginStyle()
}
