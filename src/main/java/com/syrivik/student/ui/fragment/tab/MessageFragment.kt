/*
 * Shows the student message page in an X5 WebView only while the user is logged in, and offers a
 * shortcut to the system's notification settings when notifications are off. onResume drives all
 * of the state: on the first resume while logged in it loads the page, and on later resumes with a
 * page already loaded it reloads it and refreshes the notice icon. Each resume also sets the
 * view's visibility from the login state. The chrome client checks for an error page once loading
 * reaches 100, and the view client hides the view when a host lookup fails. The "myObj" bridge
 * lets page script open other pages, with an optional login check.
 */
package com.syrivik.student.ui.fragment.tab

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.student.R
import com.syrivik.student.app.App
import com.syrivik.student.base.BaseFragment
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.deleteLastChar
import com.syrivik.student.utils.initWebView
import com.syrivik.student.web.WebViewHelper
import org.jetbrains.anko.internals.AnkoInternals

class MessageFragment : BaseFragment() {
    private lateinit var webView: WebView
    /**
     * The icon is shown only when app notifications are disabled, and it is refreshed only in the
     * reload branch of onResume.
     */
    private lateinit var mIvInfoNotice: ImageView

    override fun bindLayout(): Int {
        return R.layout.fragment_message
    }

    override fun initView(view: View) {
        super.initView(view)
        webView = view.findViewById(R.id.webview)
        mIvInfoNotice = view.findViewById(R.id.iv_info_notice)
        initWebView()
    }

    /**
     * Nothing is loaded here; loading waits for onResume, where the login state is checked each
     * time.
     */
    override fun doBusiness(mContext: Context) {

    }

    override fun onResume() {
        super.onResume()
        setStatusBar()
        // An empty url means nothing has been loaded yet; the login condition means a logged-out
        // user triggers no request.
        if(webView.url.isNullOrEmpty()&&UserUtils.isLogin()){
            webView.loadUrl("https://learning.example/h5/stu.html#/msgForStu")
        }

        // When a page is already loaded, each resume reloads it to refresh the messages. Example:
        // a logged-out user skips both branches, and the view ends up GONE.
        if(!webView.url.isNullOrEmpty()&&UserUtils.isLogin()){
            webView.reload()
            val notificationsEnabled = NotificationManagerCompat.from(App.appContext).areNotificationsEnabled()
            mIvInfoNotice.visibility = if (notificationsEnabled) View.GONE else View.VISIBLE
        }

        // This also undoes a GONE set by onReceivedError or onNoNet, because a logged-in user gets
        // VISIBLE again on the next resume.
        webView.visibility = if(!UserUtils.isLogin()) View.GONE else View.VISIBLE
    }

    @SuppressLint("CheckResult")
    override fun setListener() {
        super.setListener()
        // The subscription that is returned is not kept, which is why CheckResult is suppressed on
        // this method.
        mIvInfoNotice.clickOnce().subscribe {
            openInfoNotice()
        }

    }

    private fun setStatusBar() {
        ImmersionBar.with(this).run {
            statusBarColor(R.color.colorPrimary)
            statusBarDarkFont(false)
            init()
        }
    }

    private fun openInfoNotice() {
        val intent = Intent()
        when {
            // API 26 and up uses the official action with EXTRA_APP_PACKAGE, API 21–25 passes the
            // "app_package" and "app_uid" extras, and anything older falls back to the app's
            // details page.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context?.packageName)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", context?.packageName)
                intent.putExtra("app_uid", context?.applicationInfo?.uid)
            }
            else -> {
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.data = Uri.fromParts("package", context?.packageName, null)
            }
        }
        // NEW_TASK opens the settings screen in its own task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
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
            // The check runs only at full progress, so it reads the title of the finished page.
            if (newProgress == 100) {
                onNoNet()
            }
        }
    }

    inner class JsInterface {
        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean) {
            var replaceUrl = url
            if (!replaceUrl.startsWith("http")) {
                replaceUrl = "https://learning.example/".deleteLastChar() + replaceUrl
            }
            // The login check comes after the url is built; a logged-out user who needs a login
            // gets only the login guide.
            if (needLogin && !UserUtils.isLogin()) {
                AnkoInternals.internalStartActivity(requireActivity(), LoginGuideActivity::class.java, emptyArray())
                return
            }
            // context!! throws if the fragment is no longer attached when the script call arrives.
            WebActivity.start(context!!, replaceUrl, 1)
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

            // Only a DNS lookup failure hides the view and shows the toast; every error is logged
            // below.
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

    // Hides the web view when the loaded page is the browser's error page
    private fun onNoNet() {
        // Any finished page whose title contains "网页" is hidden, and any other page becomes
        // VISIBLE, which reverses a GONE set earlier by onReceivedError.
        webView.visibility = if (webView.title.contains("网页")) View.GONE else View.VISIBLE
    }
    //</editor-fold>

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
