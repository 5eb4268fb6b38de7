/*
 * Turns a visible view invisible so it keeps its layout space; other states are left alone.
 */
package com.syrivik.student.ui.activity.web

import android.view.View

internal object HideViewFunction : (View) -> Unit {
    override fun invoke(it: View) {
        if (it.visibility == View.VISIBLE) {
            it.visibility = View.INVISIBLE
        }
    }

}
