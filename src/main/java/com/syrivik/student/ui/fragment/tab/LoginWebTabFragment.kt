/*
 * Shows one logged-in H5 page in a WebView tab. Each onResume decides between loading the route
 * page, reloading it or hiding the view, based on UserUtils.isLogin. The page's script calls back
 * through the JsInterface registered as "myObj": innerPages either opens a link in WebActivity or
 * sends a logged-out user to LoginGuideActivity. The chrome client calls
 * WebViewHelper.writeLocalStorage on every progress update. The view client cancels pages with
 * certificate errors and hides the view when the host can't be resolved.
 */
package com.syrivik.student.ui.fragment.tab

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.student.R
import com.syrivik.student.base.BaseFragment
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.deleteLastChar
import com.syrivik.student.utils.initWebView
import com.syrivik.student.web.WebViewHelper
import org.jetbrains.anko.internals.AnkoInternals

/**
 * desc: 需登录的首页 H5 tab (我的课程 #/myCourse, 我的 #/user): 登录后加载 route 页面, 再显示时刷新
 */
abstract class LoginWebTabFragment(private val route: String) : BaseFragment() {
    private lateinit var webView: WebView

    override fun bindLayout(): Int {
        return R.layout.fragment_login_web_tab
    }

    override fun initView(view: View) {
        super.initView(view)
        webView = view.findViewById(R.id.webview)
        initWebView()
    }

    override fun doBusiness(mContext: Context) {

    }

    override fun onResume() {
        super.onResume()
        setStatusBar()
        // An empty url means nothing has loaded yet. Logged in with no url loads the route page;
        // logged in with a page already there reloads it; logged out does neither, leaving any old
        // page in place but hidden by the next line.
        if (webView.url.isNullOrEmpty() && UserUtils.isLogin()) {
            webView.loadUrl("https://learning.example/h5/stu.html#/$route")
        } else if (UserUtils.isLogin()) {
            webView.reload()
        }
        webView.visibility = if (!UserUtils.isLogin()) View.GONE else View.VISIBLE
    }

    private fun setStatusBar() {
        ImmersionBar.with(this).run {
            statusBarColor(R.color.colorPrimary)
            statusBarDarkFont(false)
            init()
        }
    }

    //<editor-fold desc="***** WebView *****">
    private fun initWebView() {
        webView.initWebView()
        webView.addJavascriptInterface(JsInterface(), "myObj")
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            WebViewHelper.writeLocalStorage(view)
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean) {
            var replaceUrl = url
            // A relative path such as "course/1" is appended to what deleteLastChar returns for
            // the site root; a url starting with "http" is kept as given.
            if (!replaceUrl.startsWith("http")) {
                replaceUrl = "https://learning.example/".deleteLastChar() + replaceUrl
            }
            // A link that needs login, tapped while logged out, only starts LoginGuideActivity;
            // this call does not open the link afterwards.
            if (needLogin && !UserUtils.isLogin()) {
                AnkoInternals.internalStartActivity(requireActivity(), LoginGuideActivity::class.java, emptyArray())
                return
            }
            WebActivity.start(requireContext(), replaceUrl, 1)
        }
    }

    private val webViewClient = object : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Cancelling stops the load, so a page whose certificate check fails is not shown.
            handler?.cancel()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Only a failed host lookup hides the WebView and shows the toast; other errors are
            // only logged. The next onResume makes the view visible again if the user is logged
            // in.
            if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                webView.visibility = View.GONE
                Toast.makeText(requireActivity(), "无网络连接", Toast.LENGTH_SHORT).show()
            }
            Log.d(javaClass.simpleName, "错误码" + error.errorCode + " 错误描述:" + error.description)
        }
    }
    //</editor-fold>
}
