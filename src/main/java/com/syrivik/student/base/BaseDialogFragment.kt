/*
 * Base for dialog fragments. The abstract no-argument onCreateView supplies a layout id, and the
 * framework override inflates it without attaching it to the container; once the view exists,
 * onViewCreated calls initView, initData and setListener in that order.
 */
package com.syrivik.student.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * desc: 对话框Fragment基类: 布局由 onCreateView() 给出, 再依次 initView / initData / setListener
 */
abstract class BaseDialogFragment : DialogFragment() {

    abstract fun onCreateView(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(onCreateView(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initData()
        setListener()
    }

    open fun initView(view: View) {}

    open fun initData() {}

    open fun setListener() {}
}
