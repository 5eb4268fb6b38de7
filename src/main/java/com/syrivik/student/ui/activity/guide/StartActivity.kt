/*
 * Fetches the splash ad once, keeps its url in a static field read through getWebUrl, then opens
 * PushWebViewActivity and finishes.
 */
package com.syrivik.student.ui.activity.guide

import android.annotation.SuppressLint
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Activity
import com.syrivik.student.ui.activity.web.PushWebViewActivity
import org.jetbrains.anko.startActivity

/**
 * desc: 启动页: 取闪屏广告地址后进入广告页 (PushWebViewActivity), 由它再进入隐私协议页或首页
 */
@SuppressLint("CheckResult")
class StartActivity : Activity() {

    override fun getContentLayoutId(): Int = R.layout.activity_start

    override fun initData() {
        super.initData()
        MyApp.zdApi.getSplashAd().subscribe({
            // A failed card, a missing data field and a network error all leave webUrl null, and
            // each still opens the next page.
            webUrl = if (it.isSuccess) it.data?.url else null
            openAdPage()
        }, {
            webUrl = null
            openAdPage()
        })
    }

    private fun openAdPage() {
        startActivity<PushWebViewActivity>()
        finish()
    }

    companion object {
        /** 闪屏广告地址, 没有广告时为null */
        private var webUrl: String? = null

        @JvmStatic
        fun getWebUrl(): String? = webUrl
    }
}
