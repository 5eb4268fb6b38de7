/*
 * Shows a bottom sheet where the user of a WebActivity picks where a picture comes from: the
 * camera, the gallery, or neither. onAttach stores the host, cast to WebActivity, before
 * onCreateView binds the three text views and wires their click handlers. Because of that cast,
 * the sheet can only be shown from a WebActivity. Each button does its action and then dismisses
 * the sheet.
 */
package com.syrivik.student.ui.fragment.dialog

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
import org.jetbrains.anko.startActivity

class ChoosePicFragment : BottomSheetDialogFragment() {

    private lateinit var mTvCamera: TextView

    private lateinit var mTvGallery: TextView

    private lateinit var mTvDismiss: TextView

    /**
     * Assigned in onAttach, which runs before onCreateView, so the gallery and dismiss handlers
     * can use it. The cast throws a ClassCastException if the host is any other activity.
     */
    private lateinit var mWebActivity: WebActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back press and outside taps cannot close the sheet, so every exit goes through a button.
        // Only the dismiss button calls setParamsFree.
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

    @SuppressLint("CheckResult")
    private fun setListener() {
        // The camera path bypasses the host and launches CaptureActivity directly, passing the web
        // capture type as an extra.
        mTvCamera.clickOnce().subscribe {
            requireActivity().startActivity<CaptureActivity>("CAPTURE_TYPE" to "TYPE_WEB")
            dismiss()
        }
        mTvGallery.clickOnce().subscribe {
            // Gallery opening is delegated to the host with the argument 1.
            mWebActivity.openGallery(1)
            dismiss()
        }
        mTvDismiss.clickOnce().subscribe {
            // Cancelling tells the host through setParamsFree before closing, since neither other
            // button calls it.
            mWebActivity.setParamsFree()
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mWebActivity = context as WebActivity
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
