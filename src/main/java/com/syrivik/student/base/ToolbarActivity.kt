/*
 * Base activity that installs the layout's toolbar as the action bar with an up button, and delays
 * keyboard show and hide through a main-thread coroutine scope that onDestroy cancels.
 */
package com.syrivik.student.base

import android.view.View
import androidx.appcompat.widget.Toolbar
import com.syrivik.student.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * desc:标题Toolbar类
 */
abstract class ToolbarActivity: Activity(), CoroutineScope by MainScope() {

    /**
     * Set only by initToolbar; reading it earlier throws.
     */
    protected lateinit var mToolbar: Toolbar

    override fun initWidget() {
        super.initWidget()
        initToolbar(findViewById<Toolbar>(R.id.toolbar))
    }

    fun initToolbar(toolbar: Toolbar) {
        toolbar.let {
            mToolbar = it
            // Clears the activity title before the toolbar becomes the action bar.
            title = ""
            setSupportActionBar(it)
            initTitleNeedBack()
        }
    }


    /**
     * 设置返回键可用
     */

    protected fun initTitleNeedBack() {
        supportActionBar?.run {

            setDisplayHomeAsUpEnabled(true)

            setHomeButtonEnabled(true)
        }
    }

    override fun showKeyboard(view: View?) {
        this@ToolbarActivity.launch {
            // Waits 50 ms before the parent call; hideKeyboard does the same.
            delay(50)
            super.showKeyboard(view)
        }
    }

    override fun hideKeyboard(view: View?) {
        this@ToolbarActivity.launch {
            delay(50)
            super.hideKeyboard(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope drops any keyboard call still waiting on its delay.
        cancel()
    }
}
