// Stands in for the accessors the Kotlin Android Extensions Gradle plugin generates for layout activity_my_orders.
package kotlinx.android.synthetic.main.activity_my_orders

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.syrivik.student.R

val Activity.swipe: SmartRefreshLayout get() = findViewById(R.id.swipe)
val Activity.recycler: RecyclerView get() = findViewById(R.id.recycler)
val Activity.back_ll: LinearLayout get() = findViewById(R.id.back_ll)
val Activity.rg_order: RadioGroup get() = findViewById(R.id.rg_order)
val Activity.no_data_ll: LinearLayout get() = findViewById(R.id.no_data_ll)
