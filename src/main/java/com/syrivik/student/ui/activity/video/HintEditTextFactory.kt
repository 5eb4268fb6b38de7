/*
 * Adds an EditText to whatever ViewManager it is invoked with and sets its hint.
 */
package com.syrivik.student.ui.activity.video

import android.view.ViewManager
import android.widget.EditText
import org.jetbrains.anko.editText
import kotlin.jvm.internal.Ref

internal class HintEditTextFactory(private val editText: Ref.ObjectRef<EditText>) : (ViewManager) -> Unit {
    override fun invoke(customView: ViewManager) {
        addHintEditText(customView)
    }

    fun addHintEditText(customView: ViewManager) {
        // Writing into the shared reference lets whoever created this factory read the field
        // afterwards.
        editText.element = customView.editText()
        editText.element?.hint = "请输入文字"
    }
}
