/*
 * An RxJava consumer that ignores each emitted value and runs the stored click function.
 */
package com.syrivik.student.ui.activity.web

import io.reactivex.functions.Consumer

internal class CommonClickHandler(private val function: CommonClickFunction) : Consumer<Any> {


    override fun accept(it: Any) {
        function.invoke()
    }

}
