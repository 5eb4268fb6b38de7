/*
 * Logs a version-check failure's message under the WebActivity tag; the stack trace is dropped.
 */
package com.syrivik.student.ui.activity.web

import android.util.Log
import rx.functions.Action1

internal object CheckVersionErrorLogger : Action1<Throwable> {
    override fun call(it: Throwable) {
        Log.e("WebActivity", "checkVersion():${it.message}")
    }
}
