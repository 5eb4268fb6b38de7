// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_push.
package kotlinx.android.synthetic.main.activity_push

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.syrivik.student.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.webview: WebView get() = findViewById(R.id.webview)
val Activity.iv_close: TextView get() = findViewById(R.id.iv_close)
val Activity.tv_title: TextView get() = findViewById(R.id.tv_title)
