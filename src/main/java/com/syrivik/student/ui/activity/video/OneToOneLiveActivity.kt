/*
 * Full-screen activity for a one-to-one live screen. It inflates its layout, switches the window
 * to full screen during window setup, and then shows a no-camera drawable in the teacher head
 * view.
 */
package com.syrivik.student.ui.activity.video

import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.coorchice.library.SuperTextView
import com.syrivik.student.R
import com.syrivik.student.base.ToolbarActivity
import kotlinx.android.synthetic.main.activity_one_to_one_live.*

class OneToOneLiveActivity : ToolbarActivity() {
    override fun getContentLayoutId(): Int {
        return R.layout.activity_one_to_one_live
    }

    override fun initWidows() {
        super.initWidows()
        setFullscreen()
    }


    override fun initWidget() {
        super.initWidget()
        stv_teacher_head.setDrawable(ContextCompat.getDrawable(this, R.drawable.ic_no_camera))
    }


    private fun setFullscreen() {

        // The force-not-fullscreen flag overrides the fullscreen flag, so it is cleared before
        // fullscreen is added.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}
