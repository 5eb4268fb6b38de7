/*
 * A WebChromeClient whose progress callback only defers to the default behaviour and adds nothing.
 */
package com.syrivik.student.ui.activity.web

import android.webkit.WebChromeClient
import android.webkit.WebView

class ProgressChromeClient : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
