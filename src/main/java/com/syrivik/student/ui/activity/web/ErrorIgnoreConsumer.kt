/*
 * Receives a possibly null Throwable and does nothing with it.
 */
package com.syrivik.student.ui.activity.web

import rx.functions.Action1

internal object ErrorIgnoreConsumer : Action1<Throwable> {
    override fun call(it: Throwable?) {

    }
}
