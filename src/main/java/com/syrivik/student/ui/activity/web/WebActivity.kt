/*
 * Hosts one web page in an X5 WebView and links it to native features: the page calls methods on
 * the object registered as myObj to log in or out, switch tabs, open more WebActivity pages, enter
 * classrooms, share, collect, record voice and pay. The start method in the companion writes the
 * url and type extras, and for type 1 it records the URL path in Constant.webUrls, which onDestroy
 * removes again. doBusiness reads those extras, and initWebView installs the bridge and both
 * clients before loading. EventBus handlers, activity results, the pay handler and the WebView
 * callbacks all share mutable fields such as the two chooser callbacks, jumpUrl, shareCard and
 * pageUrl.
 */
package com.syrivik.student.ui.activity.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.umeng.analytics.MobclickAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.syrivik.student.ClearWebCameraCookieEvent
import com.syrivik.student.PhotoUriEvent
import com.syrivik.student.R
import com.syrivik.student.RefreshWebEvent
import com.syrivik.student.TabPageEvent
import com.syrivik.student.WxPaySuccessEvent
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.BaseActivity
import com.syrivik.student.constant.Constant
import com.syrivik.student.model.PayResult
import com.syrivik.student.model.UerLogin.UserInfo
import com.syrivik.student.model.card.ShareCard
import com.syrivik.student.model.card.WxPayCard
import com.syrivik.student.model.card.account.UserCard
import com.syrivik.student.ui.activity.MainActivity
import com.syrivik.student.ui.activity.account.ForgetPsdActivity
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.video.ChatOneToOneActivity
import com.syrivik.student.ui.activity.video.ChatSpeciActivity
import com.syrivik.student.ui.activity.video.OneToOnePlayBackActivity
import com.syrivik.student.ui.activity.video.ShengWangChartActivity
import com.syrivik.student.ui.activity.video.SpecPlayBackActivity
import com.syrivik.student.ui.fragment.dialog.ChoosePicFragment
import com.syrivik.student.ui.fragment.dialog.VoiceRecordDialog
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.UpdateApkManager
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.clickOnce
import com.syrivik.student.utils.deleteLastChar
import com.syrivik.student.utils.initWebView
import com.syrivik.student.utils.wechatPay
import com.syrivik.student.web.WebViewHelper
import java.io.IOException
import java.net.URLDecoder
import kotlinx.android.synthetic.main.activity_webview.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.noButton
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.yesButton

/**
 * WebActivity 容器
 *
 */
@SuppressLint("SetJavaScriptEnabled", "unchecked", "CheckResult")
class WebActivity : BaseActivity(), View.OnClickListener {
    // openFileChooser 的文件选择回调
    private var lowSdkChooserCallback: ValueCallback<Uri>? = null
    // onShowFileChooser 的文件选择回调
    private var highSdkChooserCallback: ValueCallback<Array<Uri>>? = null
    // 页面类型，为1时记录到待跳转url集合
    private var type = 0
    // 网页传入的分享参数
    private var shareCard: ShareCard? = null
    // 是否重新加载当前url
    private var needReload = false
    /**
     * URL fragment for the balance payment page. When currentUrl contains it,
     * hidePayButtonIfNeeded hides right_btn, the same as for the pay-success page.
     */
    private val payByBalanceUrl = "appview/logic/Student/Indent.payByBalance"
    // 当次的网页链接
    private var currentUrl = ""
    // 正在显示的页面链接（页面内跳转时更新，供 JS 接口线程读取）
    @Volatile
    private var pageUrl = ""
    // 支付成功后跳转的链接
    private var jumpUrl = ""
    // 课程id
    private var courseId = ""
    // postClassData 返回的数据
    private var teacherData = ""
    // 录音完成后回调的 JS 方法名
    private var callbackFunction = ""

    /**
     * activity_webview holds the synthetic views used here, such as webView, right_btn,
     * right_share, tv_web, iv_web, iv_close and video_container.
     */
    override fun bindLayout(): Int {
        return R.layout.activity_webview
    }

    override fun doBusiness(mContext: Context) {
        EventBus.getDefault().register(this)

        // 区分目标页面
        currentUrl = intent.getStringExtra("url") ?: ""
        type = intent.getIntExtra("type", 0)

        initWebView()
        setListener()
        // hidePayButtonIfNeeded reads currentUrl, so it must come after the assignment above.
        hidePayButtonIfNeeded()
    }

    private fun setListener() {
        // The share icon goes through onClick. Back is routed through the same handleBackPress as
        // the hardware back key, while close always finishes at once.
        right_share.setOnClickListener(this)
        // 返回按钮
        back_btn.setOnClickListener { handleBackPress() }
        // 关闭页面
        iv_close.setOnClickListener { finish() }
    }

    //============================================================================================
    //配置WebView
    //============================================================================================

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        window.setFormat(PixelFormat.TRANSLUCENT)
        webView.initWebView()
        // 注册供 JS 调用的原生接口
        webView.addJavascriptInterface(MyObject(), "myObj")
        // Both clients are inner classes, so they read and write this activity's fields directly.
        // pageUrl starts as currentUrl so the origin checks in setSid, nativeToken and setUserInfo
        // have a value even before onPageStarted fires.
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        pageUrl = currentUrl
        webView.loadUrl(currentUrl)
    }

    /**
     * Checked only once at startup against the launch URL; later navigation inside the page does
     * not run it again. The fragment includes the '?', so a launch URL
     * '.../Indent.paySuccess?id=5' hides right_btn, but '.../Indent.paySuccess' with no query does
     * not.
     */
    private fun hidePayButtonIfNeeded() {
        // 已支付成功的订单，隐藏去支付按钮
        if (currentUrl.contains("appview/logic/Student/Indent.paySuccess?") || currentUrl.contains(payByBalanceUrl)) {
            right_btn.visibility = View.GONE
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.right_share -> {
                // A ShareCard from the page, set by showCollectBtn or by doShare with isNavItem,
                // is used when it reports isComplete. Otherwise the teacher-page values stored by
                // setShareUrl are used, but only when both the image and the link are non-empty.
                // Failing both, a toast reports that the parameters are incomplete.
                if (shareCard?.isComplete() == true) {
                    openSharedBoard(
                            shareCard!!.title,
                            shareCard!!.content,
                            shareCard!!.imageUrl,
                            shareCard!!.url
                    )
                } else if (shareImageUrl.length > 0 && shareUrl.length > 0) {
                    openSharedBoard(
                            "${shareTitle}老师在示例学堂授课,快来听听吧",
                            "985、211状元学霸，多年辅导经验的老师在线答疑。想提分？来示例学堂!",
                            shareImageUrl,
                            shareUrl
                    )
                } else {
                    Toast.makeText(this, "分享参数不完整", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Passed to every ShareAction. Each outcome except onStart shows a long toast, and a failure
     * adds the throwable's message.
     */
    private val shareListener = object : UMShareListener {
        override fun onStart(share_media: SHARE_MEDIA) {

        }

        override fun onResult(share_media: SHARE_MEDIA) {
            Toast.makeText(this@WebActivity, "分享成功", Toast.LENGTH_LONG).show()
        }

        override fun onError(share_media: SHARE_MEDIA, throwable: Throwable) {
            Toast.makeText(this@WebActivity, "分享失败" + throwable.message, Toast.LENGTH_LONG).show()

        }

        override fun onCancel(share_media: SHARE_MEDIA) {
            Toast.makeText(this@WebActivity, "取消分享", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * An empty imageUrl falls back to the launcher icon as the thumbnail. The board offers four
     * platforms and reports back through shareListener; onActivityResult also forwards every
     * result to UMShareAPI for this flow.
     */
    private fun openSharedBoard(title: String, content: String, imageUrl: String, url: String) {
        val onlineImage = if (imageUrl.isNotEmpty()) {
            UMImage(this, imageUrl)
        } else {
            UMImage(this, R.mipmap.ic_launcher)
        }

        val web = UMWeb(url)
        web.title = title//标题
        web.setThumb(onlineImage)  //缩略图
        web.description = content//描述

        ShareAction(this)
                .withText("分享")
                .withMedia(web)
                .setDisplayList(SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(shareListener)
                .open()
    }

    //============================================================================================
    //函数拦截
    //============================================================================================

    private fun interceptUrl(url: String): Boolean {
        // Returning true tells the WebView the URL was handled natively; false lets the WebView
        // load it. Only URLs starting with tel:, mqqwpa or weixin go to the system through
        // ACTION_VIEW. An empty URL falls through to the WebView.
        if (TextUtils.isEmpty(url)) {
            return false
        }
        // 电话、QQ、微信链接交给系统处理
        if (url.startsWith("tel:") || url.startsWith("mqqwpa") || url.startsWith("weixin")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
            return true
        }
        return false
    }

    /**
     * A link not starting with http gets the base address, passed through deleteLastChar, put in
     * front of it; https links also start with http and so are kept. A page that needs login while
     * logged out opens LoginGuideActivity and returns without opening the page or closing this
     * one. New pages start with type 1, so they are tracked in Constant.webUrls.
     */
    private fun openWebPage(url: String, needLogin: Boolean, isClose: Boolean = false) {
        var link = url
        if (!link.startsWith("http")) {
            link = "https://app.example/".deleteLastChar() + link
        }
        if (needLogin && !UserUtils.isLogin()) {
            startActivity<LoginGuideActivity>()
            return
        }
        start(this, link, 1)
        if (isClose) {
            finish()
        }
    }

    //============================================================================================
    //相机/相册
    //============================================================================================

    /**
     * 处理Webview返回的图片
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to UMShareAPI first. Only request code 1 with RESULT_OK passes a file
        // to the page. Any non-OK result, whatever its request code, answers a pending chooser
        // with null through setParamsFree, so the page's file input does not stay waiting.
        super.onActivityResult(requestCode, resultCode, data)
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                fileReceiveValue(data?.data)
            }
        } else {
            setParamsFree()
        }
    }

    /**
     * Passes the file to whichever chooser callback is pending, checking the legacy one first. For
     * onShowFileChooser the URI is wrapped in a one-element array, and null is passed when no URI
     * came back. Both fields are cleared afterwards so a later result cannot reach a callback that
     * was already answered.
     */
    private fun fileReceiveValue(results: Uri?) {
        if (lowSdkChooserCallback != null) {
            lowSdkChooserCallback?.onReceiveValue(results)
        } else if (highSdkChooserCallback != null) {
            highSdkChooserCallback?.onReceiveValue(if (results == null) null else arrayOf(results))
        }
        lowSdkChooserCallback = null
        highSdkChooserCallback = null
    }

    /**
     * Cancels any pending chooser by answering it with null, then clears both fields.
     * ClearWebCameraCookieEvent also calls it, as do non-OK activity results.
     */
    fun setParamsFree() {
        lowSdkChooserCallback?.onReceiveValue(null)
        highSdkChooserCallback?.onReceiveValue(null)
        lowSdkChooserCallback = null
        highSdkChooserCallback = null
    }

    //============================================================================================
    //生命周期/Activity跳转/全屏动画处理
    //============================================================================================
    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // Course detail pages reload on every resume, whatever needReload says. On such a page
        // with needReload set, reload is called twice.
        if (currentUrl.contains("appview/logic/Student/Course.detail?")) {
            webView.reload()
        }
        // goLogin sets needReload, so the page reloads once when the user returns from the login
        // screen. The flag is then reset so later resumes do not reload again.
        if (needReload) {
            webView.reload()
            needReload = false
        }
    }

    /**
     * right_btn's tag mirrors the collected state ("1" collected, "0" not), and toggleCollect
     * reads it to choose between cancelling and adding.
     */
    private fun setIsCollectedBtn(isCollectedBtn: Boolean) {
        if (isCollectedBtn) {
            right_btn.setBackgroundResource(R.mipmap.fovar)
            right_btn.tag = "1"
        } else {
            right_btn.setBackgroundResource(R.mipmap.naver_collect)
            right_btn.tag = "0"
        }
    }

    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * On the order detail page, back does not navigate. Instead it asks the page for its state
     * through native_getPaymentState, and the page answers through getPaymentState, which finishes
     * only when the state is true. On other pages, web history is used up before the activity
     * itself closes.
     */
    private fun handleBackPress() {
        // 判断当前url是否支付页面
        if (currentUrl.contains("Student/Indent.detailById")) {
            webView.evaluateJavascript("javascript:native_getPaymentState()", null)
        } else {
            if (webView.canGoBack()) {
                handleWebGoBack()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * webView.url is the page now shown, not currentUrl. A dingclient URL with goBack closes the
     * activity, and one with showAlert shows a native dialog. Any other back step shows the close
     * button, so the user can leave without stepping back through the whole history.
     */
    private fun handleWebGoBack() {
        // 当前网页是 dingclient 的回退或弹窗指令
        if (webView.url.contains("dingclient") && webView.url.contains("goBack")) {
            finish()
        } else if (webView.url.contains("dingclient") && webView.url.contains("showAlert")) {
            showWebAlert()
        } else {
            webView.goBack()
            iv_close.visibility = View.VISIBLE
        }
    }

    private fun showWebAlert() {
        // Expects the decoded URL to hold title= followed later by &message=, with the message
        // running to the end. The URL is decoded once as a whole and each part is decoded again.
        // Example: '...showAlert?title=Hi&message=Bye' gives title 'Hi' and message 'Bye'.
        // Confirming goes back one page; cancelling stays.
        val decodeUrl = URLDecoder.decode(webView.url, "UTF-8")
        val titleStart = decodeUrl.indexOf("title=") + "title=".length
        val titleEnd = decodeUrl.indexOf("&message=")
        val title = URLDecoder.decode(decodeUrl.substring(titleStart, titleEnd), "UTF-8")

        val messageStart = decodeUrl.indexOf("&message=") + "&message=".length
        val message = URLDecoder.decode(decodeUrl.substring(messageStart, decodeUrl.length), "UTF-8")

        alert(message, title) {
            yesButton { webView.goBack() }
            noButton { }
        }.show()
    }

    override fun goBack(view: View) {
        handleBackPress()
    }

    override fun onViewUpdate(event: Any) {
        // Beyond the BaseActivity call, only WxPaySuccessEvent and RefreshWebEvent are handled
        // here; other event types do nothing more.
        super.onViewUpdate(event)
        when (event) {
            is WxPaySuccessEvent -> wxPaySuccessEvent()
            is RefreshWebEvent -> webView.reload()
        }
    }

    private fun wxPaySuccessEvent() {
        onPaySuccess()
    }

    /**
     * Shared by both payment success paths. It opens jumpUrl, set by goRecharge, as a new tracked
     * page and closes this one. With no jumpUrl nothing happens and the activity stays open.
     */
    private fun onPaySuccess() {
        if (jumpUrl.isNotEmpty()) {
            start(this, jumpUrl, 1)
            finish()
        }
    }

    override fun onDestroy() {
        // The page's children are removed and the WebView destroyed before super.onDestroy.
        EventBus.getDefault().unregister(this)
        // type 为 1 时从待跳转的url集合中移除
        if (type == 1) {
            Constant.webUrls.remove(currentUrl.split("?")[0])
        }
        webView?.removeAllViews()
        webView?.destroy()
        super.onDestroy()
    }

    //============================================================================================
    //事件
    //============================================================================================

    /**
     * 取消选择图片，清空文件选择回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ClearWebCameraCookieEvent) {
        // Answers any pending chooser with null so the page's file input is released.
        setParamsFree()
    }

    /**
     * 接受图片事件后，返回给Webview图片路径
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PhotoUriEvent) {
        // A null uri answers the chooser with null, the same as cancelling.
        fileReceiveValue(event.uri)
    }

    /**
     * 微信支付成功后，交给 onViewUpdate 跳转
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WxPaySuccessEvent) {
        onViewUpdate(event)
    }

    /**
     * 收到刷新事件后，重新加载页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RefreshWebEvent) {
        webView.reload()
    }

    /**
     * 切换横竖屏
     */
    private fun toggleOrientation() {
        // Decides from the current configuration, so showing and hiding a custom view each flip
        // the orientation. onShowCustomView and onHideCustomView rely on being called in pairs.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //当前竖屏，切换为 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            Log.i("ToVmp", "横屏")
        } else {
            //当前横屏，切换为 竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            Log.i("ToVmp", "竖屏")
        }
    }

    //重写 屏幕发生改变时调用该方法
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape switches to full screen and portrait switches back. Each branch clears the
        // other flag first, so FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are never set
        // together.
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // 设置为竖屏的View
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            }
            Configuration.ORIENTATION_LANDSCAPE ->  {
                // 设置为横屏的View
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
        }
    }

    // ===========================================================================================
    // WebView
    // ===========================================================================================
    private inner class MyWebViewClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Any URL that interceptUrl does not claim stays inside this WebView.
            return interceptUrl(url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // pageUrl follows navigation inside the page, unlike currentUrl. This way the origin
            // checks in the bridge see the page actually being loaded.
            pageUrl = url
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            webView.settings.blockNetworkImage = false
            webView.visibility = View.VISIBLE

            hideLoadingDialog()

            if ("http://" + view.title != url) {
                setToolbarTitle(view.title)
            }
        }

        /**
         * Any certificate error cancels the load; the page never continues past it.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError?) {
            // 证书校验失败时取消加载
            handler.cancel()
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            var response: WebResourceResponse? = null
            try {
                if (request.url.toString().endsWith("/bootstrap.min.css")) {
                    response = WebResourceResponse("text/css", "UTF-8", assets.open("bootstrap.min.css"))
                } else if (request.url.toString().endsWith("/bootstrap.min.js")) {
                    response = WebResourceResponse("text/js", "UTF-8", assets.open("bootstrap.min.js"))
                } else if (request.url.toString().endsWith("/jquery-2.2.4.min.js")) {
                    response = WebResourceResponse("text/js", "UTF-8", assets.open("jquery-2.2.4.min.js"))
                }
            } catch (e: IOException) {
            }

            return response
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        /**
         * Holds the full-screen callback received in onShowCustomView.
         */
        private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null

        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)

            // Compared against currentUrl, the launch URL, while onPageFinished compares against
            // the URL that finished.
            if ("http://" + title != currentUrl) {
                setToolbarTitle(title)
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // writeLocalStorage runs on every progress step, before the checks below.
            WebViewHelper.writeLocalStorage(view)

            // The loading UI reacts only to exactly 10 and 100. At 10 the dialog appears and the
            // nav buttons are hidden, so a new page starts without the previous page's buttons
            // until it calls the bridge again. At 100 the dialog and progress bar go away.
            if (newProgress == 10) {
                Log.d("WebViewTestActivity", "Url: " + view.url)
                showLoadingDialog()
                hideButtons()
            } else if (newProgress == 100) {
                hideLoadingDialog()
                webView.progressBar.visibility = View.GONE
            }
            super.onProgressChanged(view, newProgress)
        }

        private fun hideButtons() {
            fun hide(view: View) {
                view.visibility = View.GONE
            }
            hide(right_btn)
            hide(right_share)
            hide(tv_web)
            hide(iv_web)
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            // Uses default_avatar as the video poster; if decoding throws, the superclass's poster
            // is used.
            return try {
                BitmapFactory.decodeResource(applicationContext.resources,
                        R.mipmap.default_avatar)
            } catch (e: Exception) {
                super.getDefaultVideoPoster()
            }
        }

        override fun openFileChooser(callback: ValueCallback<Uri>, acceptType: String, capture: String) {
            super.openFileChooser(callback, acceptType, capture)
            // Legacy chooser path. A callback still pending is answered with null before it is
            // replaced, so each request from the page gets exactly one answer. The result then
            // arrives through onActivityResult or PhotoUriEvent.
            if (lowSdkChooserCallback != null) {
                lowSdkChooserCallback?.onReceiveValue(null)
                lowSdkChooserCallback = null
            }
            lowSdkChooserCallback = callback
            val dialog = ChoosePicFragment()
            dialog.show(supportFragmentManager, "WebActivity")
        }

        override fun onShowFileChooser(webView: WebView,
                                       callback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
            // Same replacement rule for the newer path. Returning true tells the WebView this
            // client will answer the callback itself. fileChooserParams is not read, so the page's
            // accept types play no part in the dialog.
            if (highSdkChooserCallback != null) {
                highSdkChooserCallback?.onReceiveValue(null)
                highSdkChooserCallback = null
            }
            highSdkChooserCallback = callback
            val dialog = ChoosePicFragment()
            dialog.show(supportFragmentManager, "WebActivity")
            return true
        }

        override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
            // Moves the full-screen video view into video_container and hides the WebView.
            // onHideCustomView undoes these steps and empties the container.
            toggleOrientation()
            webView.visibility = View.GONE
            video_container.visibility = View.VISIBLE
            video_container.addView(view)
            customViewCallback = callback
            super.onShowCustomView(view, callback)
        }

        override fun onHideCustomView() {
            toggleOrientation()
            webView.visibility = View.VISIBLE
            video_container.visibility = View.GONE
            video_container.removeAllViews()
            super.onHideCustomView()
        }
    }

    inner class MyObject {

        val activity: WebActivity
            get() = this@WebActivity

        /**
         * 刷新sid
         */
        @JavascriptInterface
        fun setSid(sid: String) {
            // Origin gate: isOwnPage decides from pageUrl whether the current page may set the
            // token. If not, the call is ignored without any message.
            if (!WebViewHelper.isOwnPage(pageUrl)) return
            LoginPreferences.putToken(sid)
            startActivity<MainActivity>()
        }

        /**
         * 去修改密码
         */
        @JavascriptInterface
        fun updatePsd() {
            startActivity<ForgetPsdActivity>(ForgetPsdActivity.EXTRA_IS_UPDATE_PSD to true)
        }

        /**
         * 去登出
         */
        @JavascriptInterface
        fun goLogout() {
            // The server logout result is ignored on both success and error. Local login data and
            // cookies are cleared without waiting for it, then MainActivity opens and tab 0 is
            // chosen through TabPageEvent.
            MyApp.zdApi.logout().subscribe({ }, { })
            LoginPreferences.clearLoginInfo()
            WebViewHelper.clearCookies()
            startActivity<MainActivity>()
            EventBus.getDefault().post(TabPageEvent(0, ""))
        }

        /**
         * 切换主界面tab
         */
        @JavascriptInterface
        fun switchTab(tabPage: String, newPage: String) {
            // Unknown names fall back to the home tab: 'message' gives 2 and 'settings' gives 0.
            // newPage is passed on unchanged.
            val tabIndex = when (tabPage) {
                "home" -> 0
                "myCourse" -> 1
                "message" -> 2
                "user" -> 3
                else -> 0
            }
            EventBus.getDefault().post(TabPageEvent(tabIndex, newPage))
        }

        @JavascriptInterface
        fun activityLogin() {
            // Unlike goLogin, this closes the page instead of reloading it after login.
            startActivity<LoginGuideActivity>()
            finish()
        }

        @JavascriptInterface
        fun goLogin() {
            startActivity<LoginGuideActivity>()
            needReload = true
        }

        @JavascriptInterface
        fun goClassRoom(url: String, type: String, courseStudentId: String) {
            // type must be numeric, or toInt throws. Types 1, 2 and 6 fetch live-class data from
            // the server before opening a chat screen. Types 3 and 4 open playback screens with a
            // request JSON built locally. Any other number, such as 5, plays url through
            // ShengWangChartActivity. An empty courseStudentId gives an empty JSON string.
            val intType = type.toInt()
            when (intType) {
                1, 2, 6 -> {
                    postClassData(buildEnterCourseJson(courseStudentId), intType)
                }
                3 -> {
                    val intent = Intent(this@WebActivity, OneToOnePlayBackActivity::class.java)
                    intent.putExtra("teacherdata", buildPlaybackJson(courseStudentId))
                    startActivity(intent)
                }
                4 -> {
                    val intent = Intent(this@WebActivity, SpecPlayBackActivity::class.java)
                    intent.putExtra("teacherdata", buildPlaybackJson(courseStudentId))
                    startActivity(intent)
                }
                else -> {
                    //走声网播放
                    ShengWangChartActivity.start(this@WebActivity, url, intType)
                }
            }
        }

        /**
         * Two-argument overload with the order type, url. It always takes the
         * ShengWangChartActivity path.
         */
        @JavascriptInterface
        fun goClassRoom(type: String, url: String) {
            //走声网播放
            ShengWangChartActivity.start(this@WebActivity, url, type.toInt())
        }

        private fun buildEnterCourseJson(courseStudentId: String): String {
            // courseStudentId is parsed as an Int and inserted without quotes: '42' gives
            // ..."courseStudentId" :42} }. A non-numeric id throws.
            return if (courseStudentId.isEmpty()) "" else " { \"id\" : 1, \"method\" : \"Student/Course.enterCourse\", \"params\" : { \"courseStudentId\" :" + courseStudentId.toInt() + "} }"
        }

        private fun buildPlaybackJson(courseStudentId: String): String {
            // Same shape as buildEnterCourseJson; only the method name differs.
            return if (courseStudentId.isEmpty()) "" else " { \"id\" : 1, \"method\" : \"Student/Course.playback\", \"params\" : { \"courseStudentId\" :" + courseStudentId.toInt() + "} }"

        }

        @JavascriptInterface
        fun rightNavItem(itemName: String, itemLink: String) {
            fun commonClick() {
                innerPages(itemLink, false)
            }
            // A name starting with http loads a fixed share image into iv_web; any other name is
            // shown as text in tv_web. Both views get click handlers through clickOnce that open
            // itemLink as an inner page without needing login.
            runOnUiThread {
                if (itemName.startsWith("http")) {
                    Glide.with(this@WebActivity).load("https://cdn.example/static/question/images/common/share.jpg").into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            iv_web.visibility = View.VISIBLE
                            iv_web.background = resource.current
                        }
                    })
                } else {
                    tv_web.text = itemName
                    tv_web.visibility = View.VISIBLE
                }
                iv_web.clickOnce()
                        .subscribe { commonClick() }
                tv_web.clickOnce()
                        .subscribe { commonClick() }
            }
        }

        private fun postClassData(classData: String, type: Int): String {
            val okHttpClient = OkHttpClient()
            // Posts classData as the multipart form field "request", with the session token in SID
            // and the escaped User-Agent from getUserAgent.
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("request", classData).build()
            val request = Request.Builder()
                    .url("https://app.example/api/index.php")
                    .addHeader("SID", UserUtils.getToken())
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", getUserAgent())
                    .post(requestBody)
                    .build()
            // enqueue returns at once, and onResponse runs on an OkHttp worker thread. There the
            // body is read once and passed as teacherdata to the matching chat activity; type 6
            // also sets IsAnswer. Failures are only logged.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(TAG, "fail:e.getLocalizedMessage() = " + e.localizedMessage)
                }

                override fun onResponse(call: Call, response: Response) {
                    var intent: Intent? = null
                    when (type) {
                    //一对一直播接口
                        1 -> {
                            intent = Intent(this@WebActivity, ChatOneToOneActivity::class.java)
                            intent.putExtra("teacherdata", response.body()?.string())
                        }
                    //特课直播接口
                        2 -> {
                            intent = Intent(this@WebActivity, ChatSpeciActivity::class.java)
                            intent.putExtra("teacherdata", response.body()?.string())
                        }
                    //即时问答接口
                        6 -> {
                            intent = Intent(this@WebActivity, ChatOneToOneActivity::class.java)
                            intent.putExtra("teacherdata", response.body()?.string())
                            intent.putExtra("IsAnswer", true)
                        }
                    }
                    startActivity(intent)
                }
            })
            return teacherData
        }

        /**
         * JavaScript picks the overload by argument count; this two-argument form never closes the
         * current page.
         */
        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean) {
            openWebPage(url, needLogin)
        }

        @JavascriptInterface
        fun innerPages(url: String, needLogin: Boolean, isClose: Boolean) {
            openWebPage(url, needLogin, isClose)
        }

        @JavascriptInterface
        fun goTeacherDetail(url: String) {
            // finish only schedules the close, so the new page still starts after it.
            finish()
            start(this@WebActivity, url, 1)
        }

        @JavascriptInterface
        fun setCourseId(courseId: String) {
            this@WebActivity.courseId = courseId
        }

        /**
         * Seen in JavaScript as getNativeToken(). Pages that isOwnPage rejects get an empty string
         * instead of the token.
         */
        @get:JavascriptInterface
        val nativeToken: String
            get() = if (WebViewHelper.isOwnPage(pageUrl)) UserUtils.getToken() else ""

        @JavascriptInterface
        fun gobackAction() {
            this@WebActivity.finish()
        }

        @JavascriptInterface
        fun getPaymentState(state: Boolean) {
            // Answer to native_getPaymentState from handleBackPress; false keeps the user on the
            // order page.
            if (state) {
                finish()
            }
        }

        /**
         * 显示“收藏”按钮，并保存页面的分享参数
         */
        @JavascriptInterface
        fun showCollectBtn(id: String, isCollect: Boolean, title: String, content: String, imageUrl: String, url: String) {
            var rightImg = imageUrl
            var rightLink = url
            // A relative image or link gets the base address put in front of it, after
            // deleteLastChar; values starting with http are kept.
            if (!imageUrl.startsWith("http")) {
                rightImg = "http://app.example/".deleteLastChar() + imageUrl
            }
            if (!url.startsWith("http")) {
                rightLink = "http://app.example/".deleteLastChar() + url
            }

            // The new ShareCard replaces any earlier one, so onClick shares it ahead of the
            // teacher-page values.
            shareCard = ShareCard(title, content, rightImg, rightLink)
            onCollectClick(id, isCollect)
        }

        /**
         * 显示“收藏”按钮
         * - id: “收藏”对象的id
         * - isCollect: true/false，表明该对象当前是已收藏状态，还是未收藏状态
         */
        @JavascriptInterface
        fun showCollectBtn(id: String, isCollect: Boolean) {
            // Unlike the six-argument overload, this leaves shareCard as it is, yet onCollectClick
            // still shows the share icon.
            onCollectClick(id, isCollect)
        }

        /**
         * 弹出录音框，并记录录音完成后回调给网页的 JS 方法名
         */
        @JavascriptInterface
        fun recordVoice(codeFun: String) {
            val dialog = VoiceRecordDialog()
            // Each call overwrites callbackFunction; refreshPage later calls it by this name.
            callbackFunction = codeFun
            dialog.show(supportFragmentManager, "MainFragment")
        }

        /**
         * 调起支付（微信，或者支付宝）；
         *
         * 支付宝支付成功后跳转到 jumpUrl
         */
        @JavascriptInterface
        fun goRecharge(type: String, jumpUrl: String, param: String) {
            // jumpUrl is stored before paying because both success paths read it later in
            // onPaySuccess. type is compared ignoring case, so 'ALIPAY' also goes to alipay. Any
            // other value treats param as WxPayCard JSON.
            this@WebActivity.jumpUrl = jumpUrl
            if (type.equals("alipay", true)) {
                alipay(param)
            } else {
                val wxPayCard = Gson().fromJson<WxPayCard>(param, WxPayCard::class.java)
                wechatPay(wxPayCard)
            }
        }

        /**
         * 调出分享面板：
         *
         * appImgUrl：分享图片；
         * desc：分享内容；
         * title：分享标题
         * link： 分享正文的链接；
         */
        @JavascriptInterface
        fun doShare(title: String, desc: String, appImgUrl: String, link: String) {
            // Both doShare overloads make the image and link absolute the same way as
            // showCollectBtn.
            val imageUrl = if (!appImgUrl.startsWith("http")) {
                "http://app.example/".deleteLastChar() + appImgUrl
            } else {
                appImgUrl
            }
            val linkUrl = if (!link.startsWith("http")) {
                "http://app.example/".deleteLastChar() + link
            } else {
                link
            }
            openSharedBoard(title, desc, imageUrl, linkUrl)
        }

        /**
         * 调出分享面板：
         *
         * appImgUrl：分享图片；
         * desc：分享内容；
         * title：分享标题
         * link： 分享正文的链接；
         * 自定义nav按钮
         */
        @JavascriptInterface
        fun doShare(title: String, desc: String, appImgUrl: String, link: String, isNavItem: Boolean) {
            val imageUrl = if (!appImgUrl.startsWith("http")) {
                "http://app.example/".deleteLastChar() + appImgUrl
            } else {
                appImgUrl
            }
            val linkUrl = if (!link.startsWith("http")) {
                "http://app.example/".deleteLastChar() + link
            } else {
                link
            }
            // With isNavItem true nothing opens now: the share icon appears and the card is kept
            // for a later tap, handled in onClick. Otherwise the board opens at once.
            if (isNavItem) {
                runOnUiThread { right_share.visibility = View.VISIBLE }
                shareCard = ShareCard(title, desc, imageUrl, linkUrl)
            } else {
                openSharedBoard(title, desc, imageUrl, linkUrl)
            }
        }

        /**
         * 检查更新
         */
        @JavascriptInterface
        fun checkUpdate() {
            MyApp.zdApi.checkVersion()
                    .subscribe({
                        if (it.isSuccess()) {
                            val versionCard = it.data

                            // 获取当前版本号
                            val curVersion = AppUtils.getVersionName(this@WebActivity)
                            val newVersion = versionCard.lastestVersion
                            // The update dialog appears only when compareVersion(current, latest)
                            // returns exactly -1. Errors from the request are dropped.
                            if (AppUtils.compareVersion(curVersion, newVersion) == -1) {
                                UpdateApkManager.getInstance(this@WebActivity)
                                        .showUpdateDialog(
                                                versionCard.downloadUrl,
                                                versionCard.isForceOrNot(),
                                                versionCard.content
                                        )
                            }
                        }
                    }, { })
        }

        /**
         * H5 页面登录成功后返回 josn 信息给客户端，客户端保存信息到本地
         */
        @JavascriptInterface
        fun setUserInfo(infoJson: String) {
            // Same origin gate as setSid. The user info and sid from the JSON are stored, but
            // unlike setSid no screen is opened.
            if (!WebViewHelper.isOwnPage(pageUrl)) return
            val userCard = Gson().fromJson<UserCard>(infoJson, UserCard::class.java)
            val userInfo = UserInfo()
            userInfo.value = userCard.info
            LoginPreferences.putUserLogin(userInfo)
            LoginPreferences.putToken(userCard.sid)
        }
    }

    companion object {
        private const val TAG = "WebActivity"
        /**
         * These share values are shared by the whole process. Values set for one teacher page stay
         * in effect for every WebActivity until setShareUrl runs again.
         */
        private var shareUrl = ""
        private var shareTitle = ""
        private var shareImageUrl = ""

        @JvmStatic
        fun start(context: Context, url: String, type: Int) {
            UMShareAPI.get(context)
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("type", type)

            // type 为 1 时添加到待跳转的url集合中
            if (type == 1) {
                Constant.webUrls.add(url.split("?")[0])
            }
            context.startActivity(intent)
        }

        /**
         * 保存老师页的分享参数（分享按钮在网页未给出分享参数时使用）
         */
        @JvmStatic
        fun setShareUrl(url: String, title: String, imageUrl: String) {
            shareUrl = url
            shareTitle = title
            shareImageUrl = imageUrl
        }
    }

    /**
     * The no-argument Handler binds to the thread that creates the activity, so handleMessage runs
     * on the main thread and can show toasts and start activities. The payment worker thread posts
     * what = 1 with the result map.
     */
    private val payHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val resultMap = msg.obj as Map<*, *>
                    val payResult = PayResult(resultMap as Map<String, String>)
                    // Only the result status "9000" counts as success. Any other status shows a
                    // failure toast, and jumpUrl is not used.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        onPaySuccess()
                    } else {
                        Toast.makeText(this@WebActivity, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }
    }

    /**
     * 支付宝支付
     *
     * @param params 请求支付的后台返回参数
     */
    private fun alipay(params: String) {
        // 在子线程中调用支付
        val payRunnable = Runnable {
            val alipay = PayTask(this@WebActivity)
            // payV2 blocks until the payment flow returns, which is why it runs on the separate
            // Thread started below.
            val result = alipay.payV2(params, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            payHandler.sendMessage(msg)
        }

        val payThread = Thread(payRunnable)
        payThread.start()
    }

    private fun onCollectClick(id: String, isCollect: Boolean) {
        // Each call replaces right_btn's listener, so taps act on the latest id. Users who are not
        // logged in are sent to login instead.
        right_btn.setOnClickListener {
            if (UserUtils.isLogin()) {
                toggleCollect(id)
            } else {
                startActivity<LoginGuideActivity>()
            }
        }
        runOnUiThread {
            setIsCollectedBtn(isCollect)
            right_share.visibility = View.VISIBLE
            right_btn.visibility = View.VISIBLE
        }
    }

    private fun toggleCollect(id: String) {
        // Decides from right_btn's tag. The button changes only after the server reports success;
        // a failure shows a toast and leaves the state as it was.
        if (right_btn.tag == "1") {
            MyApp.zdApi.cancelCollect(id)
                    .subscribe({
                        if (it.isSuccess()) {
                            setIsCollectedBtn(false)
                        }
                    }, {
                        Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
                    })

        } else {
            MyApp.zdApi.collect(id)
                    .subscribe({
                        if (it.isSuccess()) {
                            setIsCollectedBtn(true)
                        }
                    }, {
                        Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show()
                    })
        }
    }

    fun refreshPage(json: String) {
        // Example: callbackFunction 'onVoice' with json '{"ok":1}' runs
        // 'javascript:onVoice({"ok":1})'. json is inserted as it is, so it must be a valid
        // JavaScript expression.
        webView.evaluateJavascript("javascript:" + callbackFunction + "(" + json + ")", null)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with MobclickAgent.onResume in onResume.
        MobclickAgent.onPause(this)
    }

    /**
     * 将系统 UA 中的非可见 ASCII 字符转义为 \\uXXXX
     */
    private fun getUserAgent(): String {
        val sb = StringBuffer()
        val agent = System.getProperty("http.agent")
        if (agent != null) {
            var i = 0
            while (i < agent.length) {
                val c = agent[i]
                if (c > '\u001F' && c < '\u007F') {
                    sb.append(c)
                } else {
                    sb.append(String.format("\\u%04x", c.toInt()))
                }
                i++
            }
        }
        return sb.toString()
    }
}
