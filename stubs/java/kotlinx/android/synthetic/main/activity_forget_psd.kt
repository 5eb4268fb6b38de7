// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_forget_psd.
package kotlinx.android.synthetic.main.activity_forget_psd

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.coorchice.library.SuperTextView
import com.google.android.material.textfield.TextInputLayout
import com.syrivik.student.widet.EditText.ClearableEditText
import com.syrivik.student.R

/**
 * Each access runs findViewById anew, while the plugin's accessors cache views per activity.
 */
val Activity.et_tel: ClearableEditText get() = findViewById(R.id.et_tel)
val Activity.et_msg: EditText get() = findViewById(R.id.et_msg)
val Activity.et_psd: EditText get() = findViewById(R.id.et_psd)
val Activity.et_confirm_psd: EditText get() = findViewById(R.id.et_confirm_psd)
val Activity.tv_msg: TextView get() = findViewById(R.id.tv_msg)
val Activity.stv_submit: SuperTextView get() = findViewById(R.id.stv_submit)
val Activity.input_psd: TextInputLayout get() = findViewById(R.id.input_psd)
