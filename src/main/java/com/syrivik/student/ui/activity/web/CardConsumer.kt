/*
 * A subscriber callback that receives a CommonCard and discards it.
 */
package com.syrivik.student.ui.activity.web

import com.syrivik.student.model.card.CommonCard
import rx.functions.Action1

internal object CardConsumer : Action1<CommonCard> {
    override fun call(it: CommonCard) {}
}
