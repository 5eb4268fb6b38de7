/*
 * Shows a privacy policy page in an X5 WebView and asks the user to agree to it through a dialog
 * fragment. initWidget configures the WebView and attaches its clients, then initData requests the
 * privacy info. On success the returned url is loaded and the returned content becomes the
 * dialog's argument; on request error a fixed page is loaded instead; both paths then show the
 * dialog. Back presses and toolbar navigation reopen the dialog instead of leaving, and agreeing
 * stores a flag and moves on to StartActivity.
 */
package com.syrivik.student.ui.activity.guide

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.gyf.immersionbar.ImmersionBar
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.syrivik.student.R
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.ToolbarActivity
import com.syrivik.student.constant.Constant
import com.syrivik.student.model.card.privacy.PrivacyCard
import com.syrivik.student.ui.fragment.dialog.DialogPrivacyFragment
import com.syrivik.student.utils.PersistTool
import kotlinx.android.synthetic.main.activity_privacy.*
import org.jetbrains.anko.startActivity

@SuppressLint("CheckResult")
class PrivacyActivity : ToolbarActivity() {

    override fun getContentLayoutId(): Int {
        return R.layout.activity_privacy
    }

    override fun initWidows() {
        super.initWidows()
        // White status bar with dark font, so the status icons stay visible.
        ImmersionBar.with(this).run {
            statusBarColor(R.color.white)
            statusBarDarkFont(true)
            init()
        }
    }

    override fun initWidget() {
        super.initWidget()
        initWebView()
        // initWebView runs before initData, so every setting is in place before any url is loaded.
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
    }

    override fun initData() {
        super.initData()
        getPrivacyInfo()
    }

    override fun setListener() {
        super.setListener()
        toolbar.setNavigationOnClickListener { onBackClick() }
    }

    private fun getPrivacyInfo() {
        // A reply with isSuccess false only toasts rspInf: no page is loaded and no dialog is
        // opened in that case.
        MyApp.zdApi.getPrivacyInfo().subscribe({
            if (it.isSuccess) {
                onGetPrivacyInfoSuccess(it.data)
            } else {
                Toast.makeText(this@PrivacyActivity, it.rspInf, Toast.LENGTH_SHORT).show()
            }
        }, {
            onGetPrivacyInfoFailed()
        })
    }

    private fun onGetPrivacyInfoFailed() {
        openPrivacyDialog()
        // The dialog is opened here without any content argument, since no card was received.
        webView.loadUrl("https://tutor.example/h5/stu.html#/privacyProtocol")
    }

    private fun onGetPrivacyInfoSuccess(card: PrivacyCard) {
        webView.loadUrl(card.url)
        mPrivacyUrl = card.url
        // The arguments are set before openPrivacyDialog adds the fragment.
        bundle.putString(DialogPrivacyFragment.PRIVACY_CONTENT_KEY, card.content)
        mPrivacyFragment.arguments = bundle
        openPrivacyDialog()
    }

    private class UrlWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Only http and https links are loaded, in this same WebView; any other scheme is
            // dropped. Returning true means the WebView never navigates on its own.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url)
            }
            return true
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling on every SSL error means a page with a certificate problem does not load.
            handler.cancel()
        }
    }


    private class ProgressChromeClient : WebChromeClient() {
        /**
         * Progress is ignored.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
        }
    }

    private fun initWebView() {
        // Remote debugging is on only when the app is built debuggable, that is, when the
        // FLAG_DEBUGGABLE bit is set in flags.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        val webSettings = webView.settings

        // 启用了JS脚本
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webView.isHorizontalScrollBarEnabled = false//水平不显示小横条
        webView.isVerticalScrollBarEnabled = false

        webView.x5WebViewExtension?.setScrollBarFadingEnabled(false)

        webSettings.useWideViewPort = true//加载进来的页面自适应手机屏幕
        webSettings.loadWithOverviewMode = true

        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false

        // No cache, so the policy is fetched fresh on every load.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.allowFileAccess = false
        webSettings.domStorageEnabled = true
        webSettings.textSize = WebSettings.TextSize.NORMAL

        //  /// 混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http subresources; the setting exists only from
            // Lollipop on.
            webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }


    /**
     * Stores IS_SIGN_PRIVACY as true, then finishes after starting StartActivity, so this screen
     * leaves the back stack.
     */
    fun onAgreeClick() {
        view.visibility = View.VISIBLE
        PersistTool.saveBoolean(Constant.IS_SIGN_PRIVACY, true)
        startActivity<StartActivity>()
        finish()
    }

    /**
     * super is not called, so back never closes this activity; it only shows the dialog again.
     */
    override fun onBackPressed() {
        onBackClick()
    }

    private fun onBackClick() {
        openPrivacyDialog()
    }

    /**
     * If the fragment is already added, it is removed and added back in one transaction, so it is
     * shown again under the same tag.
     */
    private fun openPrivacyDialog() {
        val transaction = supportFragmentManager.beginTransaction()
        if (mPrivacyFragment.isAdded) {
            transaction.remove(mPrivacyFragment)
            transaction.add(mPrivacyFragment, "PrivacyActivity")
            transaction.commit()
        } else {
            transaction.add(mPrivacyFragment, "PrivacyActivity")
            transaction.commit()
        }
    }

    /**
     * Lazy, so one instance is reused for every open.
     */
    private val mPrivacyFragment: DialogPrivacyFragment by lazy {
        DialogPrivacyFragment()
    }

    private val bundle = Bundle()
    private var mPrivacyUrl = ""
    private val webChromeClient = ProgressChromeClient()
    private val webViewClient = UrlWebViewClient()
}
