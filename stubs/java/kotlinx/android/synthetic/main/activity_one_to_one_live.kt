// Stands in for the view accessors that the Kotlin Android Extensions Gradle plugin generates (no Gradle here).
package kotlinx.android.synthetic.main.activity_one_to_one_live

import android.app.Activity
import com.coorchice.library.SuperTextView
import com.syrivik.student.R

val Activity.stv_teacher_head: SuperTextView get() = findViewById(R.id.stv_teacher_head)
