/*
 * Base for the Kotlin screens: onCreate calls the subclass hooks in a fixed order, and each hook
 * can rely on the ones before it. The keyboard helpers look up the InputMethodManager on each
 * call, and they return at once when given a null view.
 */
package com.syrivik.student.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity

/**
 * desc: Activity基类: 布局由 getContentLayoutId 给出, 再依次 initWidows / initWidget / initData / setListener
 */
abstract class Activity : AppCompatActivity() {

    companion object {
        /** 安装未知来源应用的设置页请求码 */
        const val CODE_INSTALL_APK = 10086
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so window features and flags set here take effect for the
        // content.
        initWidows()
        setContentView(getContentLayoutId())
        initWidget()
        initData()
        setListener()
    }

    protected abstract fun getContentLayoutId(): Int

    protected open fun initWidows() {}

    protected open fun initWidget() {}

    protected open fun initData() {}

    protected open fun setListener() {}

    open fun showKeyboard(view: View?) {
        view ?: return
        view.requestFocus()
        inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    open fun hideKeyboard(view: View?) {
        view ?: return
        inputMethodManager().hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideSoftKeyboard() {
        // When nothing has focus, the decor view's window token is used instead.
        hideKeyboard(currentFocus ?: window.decorView)
    }

    private fun inputMethodManager() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
