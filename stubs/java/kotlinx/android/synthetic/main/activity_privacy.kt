// Stands in for the view accessors that the Kotlin Android Extensions Gradle plugin generates (no Gradle here).
package kotlinx.android.synthetic.main.activity_privacy

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.syrivik.student.R
import com.tencent.smtt.sdk.WebView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.view: View get() = findViewById(R.id.view)
