/*
 * Carries one login flag; MyApp posts it on the default EventBus.
 */
package com.syrivik.student

class LoginStateEvent(val isLogin:Boolean)
