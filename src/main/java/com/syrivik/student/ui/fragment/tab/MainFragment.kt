/*
 * Shows the learning site's home page in a Tencent X5 WebView inside a tab fragment. initView
 * finds the WebView and attaches the script bridge and both clients, and doBusiness then loads the
 * home URL; because the view is lateinit, initView has to run before doBusiness. Page script
 * reaches native code through the "myObj" bridge, either to open the login guide or to open
 * another page in WebActivity, with an optional login check. The chrome client writes local
 * storage while the page loads, and the view client cancels SSL errors and hides the view when a
 * host lookup fails.
 */
package com.syrivik.student.ui.fragment.tab

import android.annotation.SuppressLint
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

class MainFragment : BaseFragment() {
    /**
     * Assigned in initView, so any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    override fun bindLayout(): Int {
        return R.layout.fragment_main
    }

    override fun initView(view: View) {
        super.initView(view)
        webView = view.findViewById(R.id.webview)
        initWebView()
    }

    override fun doBusiness(mContext: Context) {
        webView.loadUrl("https://learning.example/h5/stu.html#/home")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the primary-color bar with light icons is set again whenever
        // this tab comes back to the foreground.
        setStatusBar()
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
    }

    //<editor-fold desc="***** WebView *****">
    private fun initWebView() {
        // The shared setup runs first, and the bridge and both clients are set after it, so they
        // replace any clients that setup may have attached.
        webView.initWebView()
        webView.addJavascriptInterface(JsInterface(), "myObj")
        webView.webChromeClient = webChromeClient
        webView.webViewClient = webViewClient
    }

    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Runs on every progress step, not just at 100, so local storage is written many times
            // during one load.
            WebViewHelper.writeLocalStorage(view)
        }
    }

    /**
     * It is an inner class so that bridge calls can reach the fragment's requireActivity and
     * context.
     */
    inner class JsInterface {
        @JavascriptInterface
        fun goLogin() {
            AnkoInternals.internalStartActivity(requireActivity(), LoginGuideActivity::class.java, emptyArray())
        }

        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean) {
            var replaceUrl = url
            if (!replaceUrl.startsWith("http")) {
                replaceUrl = "https://learning.example/".deleteLastChar() + replaceUrl
            }
            // The login check comes after the url is built; when a login is needed and the user is
            // logged out, only the login guide opens and the target page does not.
            if (needLogin && !UserUtils.isLogin()) {
                AnkoInternals.internalStartActivity(requireActivity(), LoginGuideActivity::class.java, emptyArray())
                return
            }
            // context!! throws if the fragment is no longer attached when the script call arrives.
            WebActivity.start(context!!, replaceUrl,1)
        }
    }

    private val webViewClient = object : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Cancelling stops the load that raised the certificate error instead of going on with
            // it.
            handler?.cancel()
        }

        //- 对webview的错误拦截处理
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            super.onReceivedError(view, request, error)

            // Only a DNS lookup failure hides the view and shows the "no network" toast; every
            // other error is only logged below.
            if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                webView.visibility = View.GONE
                Toast.makeText(
                    requireActivity(),
                    "无网络连接",
                    Toast.LENGTH_SHORT
                ).show()
            }
            Log.d(
                "WebViewTestActivity", "错误码" + error.errorCode + " 错误描述:" +
                        error.description
            )
        }
    }
    //</editor-fold>

    private fun setStatusBar() {
        ImmersionBar.with(this).run {
            statusBarColor(R.color.colorPrimary)
            statusBarDarkFont(false)
            init()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
