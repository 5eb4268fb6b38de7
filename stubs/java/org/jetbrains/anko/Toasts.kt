// Stand-in for Anko (org.jetbrains.anko), which can't be had here (not served on Maven Central).
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
