/*
 * Shows a pushed web page before the app moves on to its main flow. Setup configures the web view
 * and loads the URL from StartActivity, or leaves at once if there is none. Each finished page
 * sets the toolbar title, and failed SSL checks cancel the load. Back walks web history first.
 * When there is no history, or the close icon is tapped, openNextScreen picks the privacy or main
 * screen and finishes.
 */
package com.syrivik.student.ui.activity.web

import android.content.pm.ApplicationInfo
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syrivik.student.R
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.constant.Constant
import com.syrivik.student.ui.activity.MainActivity
import com.syrivik.student.ui.activity.guide.PrivacyActivity
import com.syrivik.student.ui.activity.guide.StartActivity
import com.syrivik.student.utils.PersistTool
import kotlinx.android.synthetic.main.activity_push.*
import org.jetbrains.anko.startActivity

class PushWebViewActivity : ToolbarActivity() {
    override fun getContentLayoutId(): Int {
        return R.layout.activity_push
    }

    override fun initWidget() {
        super.initWidget()
        configureWebView()
    }

    override fun initData() {
        super.initData()
        val url = StartActivity.getWebUrl()
        // A null or empty URL skips the page entirely, and the return keeps loadUrl from running.
        if (url == null || url.isEmpty()) {
            openNextScreen()
            return
        }
        webview.loadUrl(url)
    }

    override fun setListener() {
        super.setListener()
        toolbar.setNavigationOnClickListener { goBackOrExit() }
        iv_close.setOnClickListener { openNextScreen() }
    }

    /**
     * 配置webView
     */
    private fun configureWebView() {
        // Remote debugging of web contents is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        val webSettings = webview.settings
        //支持js和自动打开窗口
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //支持dom-storage
        webSettings.domStorageEnabled = true
        //支持双击缩放
        webSettings.useWideViewPort = true
        //将图片调整到适合屏幕的大小
        webSettings.loadWithOverviewMode = true
        //缩放操作
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        //缓存模式
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        //不允许访问文件
        webSettings.allowFileAccess = false
        // 开启 DOM storage API 功能
        webSettings.domStorageEnabled = true
        //文字大小
        webSettings.textSize = WebSettings.TextSize.NORMAL
        // Both clients are properties initialised at construction, so they already exist when
        // initWidget calls this method.
        webview.webChromeClient = webChromeClient
        webview.webViewClient = webViewClient


    }

    private val webChromeClient: WebChromeClient = ProgressChromeClient()


    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // The toolbar title follows the document title of each finished page.
            tv_title.text = view.title
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            //SSL证书验证失败时取消请求
            handler?.cancel()
        }

    }

    override fun onBackPressed() {
        goBackOrExit()
    }


    private fun goBackOrExit() {
        if (webview.canGoBack()) {
            webview.goBack()
            // Once the user has gone back in history, the close icon is shown so they can leave
            // without unwinding every page.
            iv_close.visibility = View.VISIBLE
        } else {
            openNextScreen()
        }
    }

    private fun openNextScreen() {
        // If the privacy flag was never stored it counts as unsigned, so the privacy screen comes
        // first.
        if (!PersistTool.getBoolean(Constant.IS_SIGN_PRIVACY, false)) {
            startActivity<PrivacyActivity>()
        } else {
            startActivity<MainActivity>()
        }
        // Finishing removes this screen from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }
}
