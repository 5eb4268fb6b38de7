/*
 * Shows a messages page in a Tencent X5 WebView to logged-in users, and a placeholder with a login
 * button to everyone else. initView configures the WebView and attaches the two client objects and
 * a JavaScript bridge. onResume loads the page on every resume while logged in and sets visibility
 * by login state. When progress reaches 100, onNoNet uses the page title to choose between the
 * WebView and an error group, whose refresh button reloads the page. Pages call innerPages through
 * the bridge to open further links in a WebActivity.
 */
package com.syrivik.student.ui.fragment

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.Group

import com.coorchice.library.SuperTextView
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.student.R
import com.syrivik.student.base.BaseFragment
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.deleteLastChar
import com.syrivik.student.web.WebViewHelper

import org.jetbrains.anko.support.v4.startActivity

class MessageFragment2 : BaseFragment() {

    private lateinit var webView: WebView
    private lateinit var noLoginLl: LinearLayout
    private lateinit var mTvLogin: SuperTextView
    private lateinit var mTvRefresh: SuperTextView
    private lateinit var mGroup: Group

    override fun bindLayout(): Int {
        return R.layout.fragment_message2
    }

    override fun initView(view: View) {
        super.initView(view)
        webView = view.findViewById(R.id.webView)
        noLoginLl = view.findViewById(R.id.no_login_ll)
        mTvLogin = view.findViewById(R.id.go_login_tv)
        mTvRefresh = view.findViewById(R.id.tv_refresh)
        mGroup = view.findViewById(R.id.group)

        initWebView()

    }

    override fun doBusiness(mContext: Context?) {

    }

    override fun onResume() {
        super.onResume()

        // Loading here rather than once in initView means the page appears after returning from
        // LoginGuideActivity logged in, and it is reloaded on each resume.
        if (UserUtils.isLogin()) {
            webView.loadUrl("https://h5.example:8008/h5/stu.html#/msgForStu")
        }

        // 根据登陆状态隐藏webView和缺省图
        webView.visibility = if (UserUtils.isLogin()) View.VISIBLE else View.GONE

        noLoginLl.visibility = if (UserUtils.isLogin()) View.GONE else View.VISIBLE
    }

    override fun setListener() {
        super.setListener()

        mTvLogin.clickOnce().subscribe {
            startActivity<LoginGuideActivity>()
        }

        mTvRefresh.clickOnce().subscribe {
            webView.reload()
        }
    }


    private fun initWebView() {
        // Remote debugging of web content is on only when the app's manifest marks it debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (context!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        val webSettings = webView.settings
        //允许加载js
        webSettings.javaScriptEnabled = true
        //允许window.open()打开页面
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        //支持DOM存储
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true //将图片调整到适合webview的大小
        webSettings.loadWithOverviewMode = true // 缩放至屏幕的大小
        //支持缩放
        webSettings.setSupportZoom(true)
        // 设置可以支持缩放
        webSettings.builtInZoomControls = true
        // 设置出现缩放工具 是否显示缩放按钮，默认false
        webSettings.displayZoomControls = false
        //设置缓存模式
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        //禁止加载本地文件资源
        webSettings.setAllowFileAccess(false)
        //设置可以使用localStorage
        webSettings.domStorageEnabled = true
        webSettings.textSize = WebSettings.TextSize.NORMAL
        val version = AppUtils.getVersionName(context!!)
        val deviceId = AppUtils.deviceId
        // For example, version 1.2 and device id abc append "/tutorAndroidApp/1.2/abc" to the
        // default user agent.
        webSettings.userAgentString = webView.settings.userAgentString + "/tutorAndroidApp/" + version +'/'+ deviceId

        // Page scripts call innerPages as myObj.innerPages.
        webView.addJavascriptInterface(JsInterface(), "myObj")
        // Property initializers run when the fragment is constructed, so both client objects
        // already exist when initView calls this.
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
    }

    private var webViewClient = object : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            handler?.cancel()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            // Only a failed host lookup hides the WebView and shows the toast; other errors are
            // only logged.
            if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                webView.visibility = View.GONE
                Toast.makeText(requireActivity(), "无网络连接", Toast.LENGTH_SHORT).show()
            }
            Log.d("WebViewTestActivity", "错误码" + error.errorCode + " 错误描述:" + error.description)
        }
    }

    private var webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Runs on every progress update, not only at completion.
            WebViewHelper.writeLocalStorage(view)
            // Only the exact values 10 and 100 trigger anything, so a load that never reports
            // exactly 10 shows no dialog.
            when (newProgress) {
                10 -> {
                    showLoadingDialog()
                }
                100 -> {
                    hideLoadingDialog()
                    onNoNet()
                }
            }
        }
    }


    inner class JsInterface {
        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean) {
            var replaceUrl = url
            // A url starting with "http", which covers "https", is used unchanged. Any other url
            // gets the result of deleteLastChar on the base address prepended, so "h5/a" becomes
            // that result followed by "h5/a".
            if (!replaceUrl.startsWith("http")) {
                replaceUrl = "https://h5.example:8008/".deleteLastChar() + replaceUrl
            }
            // When the page requires login and no user is logged in, this opens LoginGuideActivity
            // instead of the page.
            if (needLogin && !UserUtils.isLogin()) {
                startActivity<LoginGuideActivity>()
            } else {
                // context!! throws if the page calls in after the fragment has been detached.
                WebActivity.start(context!!, replaceUrl, 1)
            }
        }
    }

    private fun onNoNet() {
        // A title that contains the matched text shows the error group and hides the WebView; any
        // other title does the reverse.
        mGroup.visibility = if (webView.title.contains("网页")) View.VISIBLE else View.GONE
        webView.visibility = if (webView.title.contains("网页")) View.GONE else View.VISIBLE
    }
}
