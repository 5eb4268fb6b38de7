// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_login_guide.
package kotlinx.android.synthetic.main.activity_login_guide

import android.app.Activity
import android.widget.CheckBox
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.syrivik.student.widet.EditText.ClearableEditText
import com.syrivik.student.R

val Activity.et_tel: ClearableEditText get() = findViewById(R.id.et_tel)
val Activity.stv_next: SuperTextView get() = findViewById(R.id.stv_next)
val Activity.tv_privacy: TextView get() = findViewById(R.id.tv_privacy)
val Activity.tv_service: TextView get() = findViewById(R.id.tv_service)
val Activity.cb_agreement: CheckBox get() = findViewById(R.id.cb_agreement)
