// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_webview.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syrivik.student.R
import com.syrivik.student.widet.CustomWebView

/**
 * Each view is looked up on every access, without the view cache the plugin's code keeps.
 */
val Activity.webView: CustomWebView get() = findViewById(R.id.webView)
val Activity.video_container: FrameLayout get() = findViewById(R.id.video_container)
val Activity.back_btn: TextView get() = findViewById(R.id.back_btn)
val Activity.iv_close: TextView get() = findViewById(R.id.iv_close)
val Activity.right_btn: ImageView get() = findViewById(R.id.right_btn)
val Activity.right_share: TextView get() = findViewById(R.id.right_share)
val Activity.tv_web: TextView get() = findViewById(R.id.tv_web)
val Activity.iv_web: ImageView get() = findViewById(R.id.iv_web)
