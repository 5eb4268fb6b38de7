/*
 * Declares one callback that a host implements so a login screen can ask it to change the login
 * style.
 */
package com.syrivik.student.ui.fragment.account

interface AccountTrigger {

    fun triggerLoginStyle()

}
