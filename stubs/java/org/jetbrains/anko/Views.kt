// Stand-in for Anko (org.jetbrains.anko), which can't be had here (not served on Maven Central).
package org.jetbrains.anko

import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.EditText
import android.widget.TextView

@Suppress("UNCHECKED_CAST")
fun <T : View> View.find(id: Int): T = findViewById<View>(id) as T

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

// Adds a new EditText to the view group (the only kind of ViewManager this stand-in knows).
fun ViewManager.editText(): EditText {
    val parent = this as ViewGroup
    val view = EditText(parent.context)
    parent.addView(view)
    return view
}
