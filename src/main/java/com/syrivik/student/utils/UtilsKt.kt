/*
 * Collects extension and top-level helpers shared across the app's screens: confirmation dialogs,
 * connectivity and version queries, view tweaks, JPEG-to-Base64 encoding, a countdown for a
 * verification-code button, settings and gallery intents, substring counting, a payment request
 * and WebView setup. The functions keep no shared state and need no call order. Each works on its
 * receiver or arguments alone, except that the payment helper reads the application instance from
 * MyApp and the WebView setup reads the version and device id from AppUtils.
 */
package com.syrivik.student.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.NotificationManagerCompat

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.view.RxView
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.syrivik.student.app.MyApp
import com.syrivik.student.model.card.WxPayCard

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Shows a confirmation alert first, and starts activity T with the given extras only when the
 * positive button is pressed; cancelable decides whether back or an outside tap can dismiss the
 * dialog without starting anything.
 */
inline fun <reified T : Activity> Context.startActivity(info: String, params: Array<out Pair<String, Any?>>, cancelable: Boolean = true) {
    alert(info) {
        isCancelable = cancelable
        positiveButton(android.R.string.yes) {
            AnkoInternals.internalStartActivity(this@startActivity, T::class.java, params)
        }
    }.show()

}

fun Context.getAppVersion(): String {
    return packageManager.getPackageInfo(packageName, 0).versionName
}

fun Context.isNetConnected(): Boolean {
    val connectionManager = (this
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    // activeNetworkInfo is null when there is no default network, so null counts as offline.
    val networkInfo = connectionManager.activeNetworkInfo
    return (networkInfo != null && networkInfo.isConnected)
}

fun View.setMargins(l: Int, t: Int, r: Int, b: Int) {
    // Does nothing when the layout params are not MarginLayoutParams, which includes when they are
    // null.
    if (this.layoutParams is ViewGroup.MarginLayoutParams) {
        val p = this.layoutParams as ViewGroup.MarginLayoutParams
        p.setMargins(l, t, r, b)
        // The params are changed in place, which does not trigger a new layout on its own, so one
        // is requested explicitly.
        this.requestLayout()
    }
}

fun View.clickOnce(): Observable<Any> {
    // throttleFirst passes the first click and drops any further clicks in the following one
    // second, so a double tap fires once.
    return RxView.clicks(this)
            .throttleFirst(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
}

/**
 * 获取短信
 */
@SuppressLint("SetTextI18n")
fun sendMsg(view: TextView): Job {
    return GlobalScope.launch(Dispatchers.Main) {
        view.isEnabled = false
        run loop@{
            // it runs from 0 to 59, so the label counts down from 60 to 1, one step per second,
            // before the button is re-enabled below.
            repeat(60) {
                view.text = "剩余${60 - it}秒"
                delay(1000)
            }
        }
        view.isEnabled = true
        view.text = "获取验证码"
    }
}

/**
 * 打开APP详情界面
 */
fun Activity.gotoAppDetailIntent() {
    val intent = Intent()
    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    intent.data = Uri.parse("package:" + packageName)
    startActivity(intent)
}

/**
 * 打开相册
 */
fun Activity.openGallery(requestCode: Int) {
    val getImageIntent = Intent(Intent.ACTION_GET_CONTENT)
    getImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
    getImageIntent.type = "image/*"
    val chooserIntent = Intent.createChooser(getImageIntent, "Image Chooser")
    // The chooser lets the user pick any app that can return an openable image; the result comes
    // back to onActivityResult under requestCode.
    startActivityForResult(chooserIntent, requestCode)
}


fun File.toBytesBase64(quality: Int = 100): String {
    // decodeFile returns null when the file is missing or not a decodable image, and that case
    // yields an empty string.
    val bitmap: Bitmap? = BitmapFactory.decodeFile(absolutePath)
    if (bitmap != null) {
        val bos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }
    return ""
}

fun Drawable.toBytesBase64(quality: Int = 100): String {
    // Requires a BitmapDrawable; any other drawable type makes this cast throw ClassCastException.
    val bitmap = (this as BitmapDrawable).bitmap
    val bos = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos)
    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
}

fun Bitmap.toBytesBase64(quality: Int = 100): String {
    val bos = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, quality, bos)
    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
}

fun TextInputLayout.showError(errorStr: String) {
    error = errorStr
    // The error text is set even when the layout has no EditText; focus is moved only when one
    // exists.
    editText?.apply {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }
}

/**
 * 对于通知的设置，会出现用户不打开的情况
 *
 * 判断是否已经打开了通知，未打开时提示用户打开通知设置
 *            NotificationManagerCompat.from(this).areNotificationsEnabled()
 */
fun Context.isOpenNotification() {
    /**
     * 根据Android版本打开通知设置
     *
     * >= 26 打开对应应用的通知设置
     * >= 21 打开通知设置，传入包名和uid
     * 其余打开应用详情
     */
    fun openNotification() {
        val intent: Intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below API 26 the action is given as a raw string, with the package and uid passed as
            // plain extras.
            intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
        }
        // NEW_TASK is needed because the receiver may be a non-Activity Context, which cannot
        // start an activity without it.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    // When notifications are already enabled, nothing is shown.
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
        alert("打开消息通知开关") {
            isCancelable = false
            positiveButton("打开") { openNotification() }
            negativeButton("取消") {}
        }.show()
    }
}

/**
 * 获取每个字符串中包含子字符串的次数
 * @param str:宿主字符串
 * @param key：检索字符串
 */
fun getKeyTime(str: String, key: String): Int {
    var count = 0
    var index = 0
    // Counts non-overlapping matches, because the search resumes after the end of each one. For
    // example, with "aaaa" and "aa", matches are found at 0 and 2, and the next search from 4
    // returns -1, giving 2. An empty key returns 0.
    do {
        index = str.indexOf(key, index)
        if (index == -1 || key.isEmpty()) {
            return count
        } else {
            index += key.length
            count++
        }
    } while (true)
}

/**
 * 删除字符串中的最后一个字符
 */
fun String.deleteLastChar(): String {
    // Requires a non-empty string; on an empty one, substring(0, -1) throws.
    return this.substring(0, this.length - 1)
}

fun wechatPay(card: WxPayCard) {
    val msgApi = WXAPIFactory.createWXAPI(MyApp.instance, "YOUR_WECHAT_APP_ID", false)
    // The app is registered with the SDK before the request is sent.
    msgApi.registerApp("YOUR_WECHAT_APP_ID")
    val request = PayReq()  //调用微信支付的方法
    request.appId = card.appid
    request.partnerId = card.partnerid
    request.prepayId = card.prepayid
    request.nonceStr = card.noncestr
    request.timeStamp = card.timestamp
    request.sign = card.sign
    // This field is a fixed literal; every other field is copied from the card.
    request.packageValue = "Sign=WXPay"
    msgApi.sendReq(request)
}

fun WebView.alertFinish(title: String, msg: String) {
    context.alert(msg, title) {
        // Confirming navigates the WebView back one page in its history; the negative button only
        // closes the dialog.
        positiveButton(android.R.string.yes) { goBack() }
        negativeButton(android.R.string.no) {}
    }.show()
}


fun WebView.initWebView() {
    // Remote content debugging is turned on only when the app is built debuggable.
    WebView.setWebContentsDebuggingEnabled(0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
    val webSettings = settings
    webSettings.javaScriptEnabled = true
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.domStorageEnabled = true
    setHorizontalScrollBarEnabled(false)//水平不显示
    setVerticalScrollBarEnabled(false)//垂直不显示

    x5WebViewExtension?.setScrollBarFadingEnabled(false)
    // A wide viewport together with overview mode makes pages fit the screen width.
    webSettings.useWideViewPort = true//关键点
    webSettings.loadWithOverviewMode = true
    webSettings.setSupportZoom(true)
    webSettings.builtInZoomControls = true
    webSettings.displayZoomControls = false
    webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    webSettings.allowFileAccess = true
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.textSize= WebSettings.TextSize.NORMAL
    val versionName = AppUtils.getVersionName(context)
    val deviceId = AppUtils.deviceId
    // Appends a fixed app tag, the version and the device id to the default user agent, so pages
    // can recognize requests from this app.
    val userAgent =
        settings.userAgentString + "/dingniuAndroidApp/" + versionName + "/" + deviceId
    webSettings.userAgentString = userAgent

}

fun Activity.showAlert(msg: String, onClicked: (dialog: DialogInterface) -> Unit) {
    alert(msg, "提示") {
        isCancelable = false
        // The dialog cannot be cancelled, so this single button is the only way to close it, and
        // onClicked always receives that dialog.
        negativeButton("确定", onClicked)
    }.show()
}
