// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_register.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.syrivik.student.R

val Activity.tv_tel: TextView get() = findViewById(R.id.tv_tel)
val Activity.tv_msg: TextView get() = findViewById(R.id.tv_msg)
val Activity.tv_switch: TextView get() = findViewById(R.id.tv_switch)
val Activity.et_msg: EditText get() = findViewById(R.id.et_msg)
val Activity.et_nick: EditText get() = findViewById(R.id.et_nick)
val Activity.et_psd: EditText get() = findViewById(R.id.et_psd)
val Activity.stv_register: SuperTextView get() = findViewById(R.id.stv_register)
