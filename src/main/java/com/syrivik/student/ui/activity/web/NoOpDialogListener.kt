/*
 * A dialog callback that accepts the dialog and does nothing.
 */
package com.syrivik.student.ui.activity.web

import android.content.DialogInterface

internal object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
