/*
 * Base for the Kotlin fragments. The framework inflates getContentLayoutId() without attaching it
 * to the container, and then onViewCreated passes the inflated root to initWidget and calls
 * initData and setListener after it.
 */
package com.syrivik.student.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * desc: Fragment基类: 布局由 getContentLayoutId 给出, 再依次 initWidget / initData / setListener
 */
abstract class Fragment : androidx.fragment.app.Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getContentLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWidget(view)
        initData()
        setListener()
    }

    abstract fun getContentLayoutId(): Int

    open fun initWidget(root: View) {}

    open fun initData() {}

    open fun setListener() {}
}
