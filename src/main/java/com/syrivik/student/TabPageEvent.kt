/*
 * Read-only pair of a tab index and a page string.
 */
package com.syrivik.student

class TabPageEvent(val tabIndex:Int,val newPage:String)
