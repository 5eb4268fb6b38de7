/*
 * Shows one image from a URL in a frameless dialog, loaded by Glide into a PhotoView, and closes
 * when the cancel view is tapped.
 */
package com.syrivik.student.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import io.getstream.photoview.PhotoView
import com.syrivik.student.R
import com.syrivik.student.utils.clickOnce

class PicFragment : DialogFragment() {

    companion object {
        /**
         * The caller puts the image URL in the fragment's arguments under this key before showing
         * the dialog.
         */
        val PIC_URL = "PIC_URL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            DialogFragment.STYLE_NO_FRAME,
            R.style.TransparentDialog
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pic, container, false)
        val ivPic = view.findViewById<PhotoView>(R.id.iv_pic)
        view.findViewById<View>(R.id.view_cancel).clickOnce().subscribe {
            dismiss()
        }
        // If the arguments or the key are missing, url is null, and it is passed to Glide as is.
        val url = arguments?.getString(PIC_URL)
        Glide.with(this)
            .load(url)
            .into(ivPic)
        return view
    }
}
