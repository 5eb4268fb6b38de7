/*
 * Holds no fields or members, so instances differ only by type.
 */
package com.syrivik.student

class PaySuccessEvent
