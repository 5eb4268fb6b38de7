/*
 * Shows a bottom sheet with three buttons: open CaptureActivity, open the gallery through the
 * hosting WebActivity, or call setParamsFree on that activity. Every button dismisses the sheet
 * itself. The host is stored in onAttach, which the fragment lifecycle runs before onCreateView
 * attaches the click handlers.
 */
package com.syrivik.student.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrivik.student.R
import com.syrivik.student.ui.activity.CaptureActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.openGallery

import org.jetbrains.anko.support.v4.startActivity

/**
 * Suppresses the lint check on the ignored results of the subscribe calls below.
 */
@SuppressLint("CheckResult")
class ChoosePicFragment : BottomSheetDialogFragment() {

    private lateinit var mTvCamera: TextView
    private lateinit var mTvGallery: TextView
    private lateinit var mTvDismiss: TextView

    private lateinit var mWebActivity: WebActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With cancel disabled, back presses and outside taps do not close the sheet, so one of
        // the three buttons has to.
        isCancelable = false
        val view = inflater.inflate(R.layout.fragment_choose_pic, container, false)
        initView(view)
        setListener()

        return view
    }

    private fun initView(view: View) {
        mTvCamera = view.findViewById(R.id.tv_camera)
        mTvGallery = view.findViewById(R.id.tv_gallery)
        mTvDismiss = view.findViewById(R.id.tv_dismiss)
    }

    private fun setListener() {
        mTvCamera.clickOnce().subscribe {
            startActivity<CaptureActivity>()
            dismiss()
        }
        mTvGallery.clickOnce().subscribe {
            mWebActivity.openGallery(1)
            dismiss()
        }
        mTvDismiss.clickOnce().subscribe {
            mWebActivity.setParamsFree()
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host is not a WebActivity, so this sheet can only be shown from
        // one.
        mWebActivity = context as WebActivity
    }

}
