/*
 * Shares the app's login sid with pages in the Tencent smtt WebView through cookies and
 * localStorage, and asks for camera permission to create a photo file. isOwnPage limits the token
 * to hosts ending with OWN_DOMAIN. writeLocalStorage applies that check and, on own pages, also
 * refreshes the yueke cookies through synCookiesToDateClass. Each cookie method creates the
 * CookieSyncManager instance before using CookieManager and syncs after its changes.
 */
package com.syrivik.student.web

import android.Manifest
import android.annotation.SuppressLint
import android.net.Uri
import android.text.TextUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebView
import com.syrivik.student.app.App
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.LoginPreferences
import java.io.IOException

object WebViewHelper {
    // 本站页面的域名：登录信息只交给这些页面
    private const val OWN_DOMAIN = ".example"

    fun isOwnPage(url: String?) = Uri.parse(url ?: "").host?.endsWith(OWN_DOMAIN) == true

    fun synCookies(url: String) {
        val sid = LoginPreferences.getToken()
        // When logged out the token is empty and no cookie is written.
        if (sid.isNotEmpty()) {
            CookieSyncManager.createInstance(App.appContext)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            cookieManager.setCookie(url, "sid=$sid")
            CookieSyncManager.getInstance().sync()
        }
    }

    //yueke 同步cookie
    private fun synCookiesToDateClass(url: String?) {
        val sid = LoginPreferences.getToken()
        // Only URLs containing the yueke path get these cookies; any other URL leaves the cookies
        // untouched.
        if (!url.isNullOrEmpty() && url.contains("h5/stu.html#/yueke")) {//约课H5
            CookieSyncManager.createInstance(App.appContext)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // This clears every stored cookie, not only this page's, before the two cookies
            // carrying the same sid are set.
            cookieManager.removeAllCookie()
            cookieManager.setCookie(url, "PHPSESSID=$sid")
            cookieManager.setCookie(url, "ACCESS_TOKEN=$sid")
            CookieSyncManager.getInstance().sync()
        }
    }

    //清理cookie
    fun clearCookies() {
        CookieSyncManager.createInstance(App.appContext)
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        CookieSyncManager.getInstance().sync()
    }

    //根据登录状态写入或删除本地存储中的token
    fun writeLocalStorage(webView: WebView) {
        // The same key is used for both removal and writing, so a logout clears exactly what a
        // login wrote.
        val key:String = "_sid_token"
        val sid = LoginPreferences.getToken()
        // Logged out removes the key so the page sees no stale token. Logged in writes it, on the
        // app's own pages only, and refreshes the yueke cookies for the current page URL.
        if (TextUtils.isEmpty(sid)) {
            //删除
            webView.evaluateJavascript("window.localStorage.removeItem('$key');", null)
        } else if (isOwnPage(webView.url)) {
            //更新
            webView.evaluateJavascript("window.localStorage.setItem('$key','$sid');", null)
            synCookiesToDateClass(webView.url)//yueke同步cookie
        }
    }

    //申请使用相机的权限，授权后（可能在返回之后）把拍照文件交给 onUri
    @SuppressLint("CheckResult")
    fun initFilePath(activity: WebActivity, onUri: (Uri) -> Unit = {}): Uri? {
        var uri: Uri? = null
        RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe { isGranted ->
            try {
                if (isGranted) {
                    // The new file's Uri goes to onUri first and is then kept in uri.
                    uri = AppUtils.createCameraFile().also(onUri)
                } else {
                    AppUtils.showToast("无权限无法进行拍照:(")
                }
            } catch (e: IOException) {
                AppUtils.showToast("初始化文件路径失败:(")
            }
        }
        // If the permission result arrives after subscribe returns, this is still null and only
        // onUri receives the file.
        return uri
    }

}
