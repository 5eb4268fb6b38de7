/*
 * Runs a link for a WebActivity. A value starting with http opens a new WebActivity; anything else
 * is called as a JavaScript function, so share becomes javascript:share().
 */
package com.syrivik.student.ui.activity.web

import com.syrivik.student.R
import com.syrivik.student.widet.CustomWebView

internal class CommonClickFunction(val myObject: WebActivity.MyObject, private val itemLink: String) : () -> Unit {
    override fun invoke() {
        if (itemLink.startsWith("http")) {
            WebActivity.start(myObject.activity, itemLink, 1)
        } else {
            myObject.activity.findViewById<CustomWebView>(R.id.webView).evaluateJavascript("javascript:${itemLink}()", null)
        }
    }
}
