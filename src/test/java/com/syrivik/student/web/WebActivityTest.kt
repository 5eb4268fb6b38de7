/*
 * Exercises WebActivity the way pages reach it. open() calls WebActivity.start from a plain host
 * activity, builds the screen from the intent that start issued, and keeps its controller so
 * tearDown can destroy it. Each test then calls the "myObj" bridge or the page's WebViewClient
 * directly and checks the effect through the shadow WebView, the next started intent, toasts,
 * dialogs and the events collected from EventBus. Static state is reset around each test:
 * Constant.webUrls before, and the share data and the Retrofit connection pool after. login()
 * signs in through MyApp.zdApi when a test needs the server to know the session.
 */
package com.syrivik.student.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.syrivik.student.RefreshWebEvent
import com.syrivik.student.TabPageEvent
import com.syrivik.student.TestSupport
import com.syrivik.student.TestSupport.waitFor
import com.syrivik.student.WxPaySuccessEvent
import com.syrivik.student.app.MyApp
import com.syrivik.student.constant.Constant
import com.syrivik.student.model.UerLogin.UserInfo
import com.syrivik.student.model.api.account.LoginModel
import com.syrivik.student.network.RetrofitClient
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.UserUtils
import kotlinx.android.synthetic.main.activity_webview.iv_close
import kotlinx.android.synthetic.main.activity_webview.right_btn
import kotlinx.android.synthetic.main.activity_webview.right_share
import kotlinx.android.synthetic.main.activity_webview.tv_web
import kotlinx.android.synthetic.main.activity_webview.webView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** WebActivity as pages use it: started by WebActivity.start, then each myObj bridge call. */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * Controllers of every opened screen, all destroyed in tearDown; a test that destroys one
     * itself removes it from here first.
     */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Filled by onEvent; tests read it with single(), so exactly one event is expected per check.
     */
    private val events = mutableListOf<Any>()
    private lateinit var host: Activity

    /**
     * Only TabPageEvent is collected; other event types posted during a test are not recorded.
     */
    @Subscribe
    fun onEvent(event: TabPageEvent) {
        events.add(event)
    }

    @Before
    fun setUp() {
        TestSupport.server()
        // webUrls is static and the screen adds to it on start, so it is emptied before each test
        // asserts on its content.
        Constant.webUrls.clear()
        EventBus.getDefault().register(this)
        // The host activity only serves as the context for WebActivity.start, whose intent is then
        // read from the host's shadow.
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        screens.forEach { it.pause().stop().destroy() }
        // Share data is held statically by WebActivity, so blanking it keeps one test's share from
        // reaching the next.
        WebActivity.setShareUrl("", "", "")
        // Evicting pooled connections makes the next test open fresh connections.
        RetrofitClient.client.connectionPool().evictAll()
    }

    private fun open(url: String, type: Int = 0): WebActivity {
        WebActivity.start(host, url, type)
        // nextStartedActivity consumes the intent, so each open() picks up the one that start just
        // issued.
        val controller = Robolectric.buildActivity(WebActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        screens.add(controller)
        return controller.get()
    }

    /**
     * The screen's CustomWebView wraps an android WebView, whose shadow records loads, reloads,
     * back calls and bridges.
     */
    private fun WebActivity.page() = shadowOf(webView.view as android.webkit.WebView)

    private fun WebActivity.bridge() = page().getJavascriptInterface("myObj") as WebActivity.MyObject

    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Reduces an intent to its activity's simple class name, or null when nothing was started.
     */
    private fun Intent?.screen() = this?.component?.className?.substringAfterLast('.')

    private fun login() {
        var sid: String? = null
        // Errors are rethrown; the sid arrives asynchronously, so waitFor polls until it is set.
        MyApp.zdApi.login(LoginModel("13800000000", "123456")).subscribe({ sid = it.data.sid }, { throw it })
        waitFor("login") { sid != null }
        LoginPreferences.putToken(sid)
        LoginPreferences.putUserLogin(UserInfo())
    }

    /**
     * Runs queued main-thread work, needed after bridge calls or clicks that post to the UI
     * thread.
     */
    private fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

    @Test
    fun startLoadsThePageAndBackWalksHistory() {
        val act = open("http://app.example/h5/a.html?x=1", 1)
        assertEquals("http://app.example/h5/a.html?x=1", act.page().lastLoadedUrl)
        // The screen records the URL without its query string.
        assertEquals(listOf("http://app.example/h5/a.html"), Constant.webUrls)
        act.page().setCanGoBack(true)
        // With history, back goes back in the WebView and shows the close button; without history,
        // back finishes the screen.
        act.onBackPressed()
        assertEquals(1, act.page().goBackInvocations)
        assertEquals(View.VISIBLE, act.iv_close.visibility)
        act.page().setCanGoBack(false)
        act.onBackPressed()
        assertTrue(act.isFinishing)
        // Destroying the screen removes its entry from webUrls, and taking the controller out of
        // screens keeps tearDown from destroying it twice.
        screens.removeAt(0).pause().stop().destroy()
        assertTrue(Constant.webUrls.isEmpty())
    }

    @Test
    fun backOnPagesThatSayHowToLeave() {
        val pay = open("http://app.example:8008/appview/logic/Student/Indent.detailById?indentId=5002")
        pay.onBackPressed()
        // On this order page back does not leave but asks the page for its payment state, and the
        // screen finishes only when the page answers true.
        assertEquals("javascript:native_getPaymentState()", pay.page().lastEvaluatedJavascript)
        pay.bridge().getPaymentState(false)
        assertFalse(pay.isFinishing)
        pay.bridge().getPaymentState(true)
        assertTrue(pay.isFinishing)

        // A goBack marker in the URL makes back leave even though the WebView has history.
        val goBack = open("http://app.example/dingclient?goBack")
        goBack.page().setCanGoBack(true)
        goBack.onBackPressed()
        assertTrue(goBack.isFinishing)

        // A showAlert URL makes back show a dialog with the URL's decoded message instead of
        // leaving.
        val alert = open("http://app.example/dingclient?showAlert&title=%E6%8F%90%E7%A4%BA&message=%E7%A1%AE%E5%AE%9A%E7%A6%BB%E5%BC%80")
        alert.page().setCanGoBack(true)
        alert.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("确定离开", (dialog as android.app.AlertDialog).findViewById<android.widget.TextView>(android.R.id.message).text)
        assertFalse(alert.isFinishing)
    }

    @Test
    fun sessionCalls() {
        val act = open("http://app.example/h5/stu.html#/login")
        val js = act.bridge()
        // setUserInfo stores the sid and the nick from the JSON, and nativeToken hands that sid
        // back to the page.
        js.setUserInfo("""{"info":{"nick":"小明","phone":"13800000000"},"sid":"s1"}""")
        assertEquals("s1", js.nativeToken)
        assertEquals("小明", UserUtils.getUserInfo().nick)
        js.setSid("s2")
        assertEquals("s2", LoginPreferences.getToken())
        // Setting the sid also starts MainActivity.
        assertEquals("MainActivity", act.next().screen())
        js.updatePsd()
        val psd = act.next()
        assertEquals("ForgetPsdActivity", psd.screen())
        assertTrue(psd!!.getBooleanExtra("IS_UPDATE_PSD", false))
        js.goLogin()
        assertEquals("LoginGuideActivity", act.next().screen())
        // A pause followed by resume reloads this page once.
        screens[0].pause().resume()
        assertEquals(1, act.page().reloadInvocations)
        js.activityLogin()
        assertEquals("LoginGuideActivity", act.next().screen())
        // activityLogin opens the login guide and also finishes this screen.
        assertTrue(act.isFinishing)
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheSession() {
        LoginPreferences.putToken("s1")
        val act = open("http://app.example/h5/stu.html#/user")
        val js = act.bridge()
        assertEquals("s1", js.nativeToken)
        // Once the page starts loading a host outside the app's, nativeToken is empty and both
        // session setters are ignored: the stored token stays s1 and no screen is started.
        act.page().webViewClient.onPageStarted(act.webView.view as android.webkit.WebView, "http://other.test/a.html", null)
        assertEquals("", js.nativeToken)
        js.setSid("s2")
        js.setUserInfo("""{"info":{"nick":"x"},"sid":"s3"}""")
        assertEquals("s1", LoginPreferences.getToken())
        assertNull(act.next())
    }

    @Test
    fun navItemsSetFromTheBridgeThread() {
        val act = open("http://app.example/h5/list.html")
        // The bridge calls come from a worker thread and their view updates are posted to the main
        // looper, so idle() must run before asserting.
        TestSupport.onWorkerThread { act.bridge().rightNavItem("筛选", "/h5/filter.html"); act.bridge().doShare("t", "d", "/a.png", "/a.html", true) }
        idle()
        assertEquals("筛选", act.tv_web.text)
        assertEquals(View.VISIBLE, act.right_share.visibility)
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        login()
        val sid = LoginPreferences.getToken()
        val act = open("http://app.example/h5/stu.html#/user")
        // Logout clears the local login, returns to MainActivity and posts a TabPageEvent with
        // index 0.
        act.bridge().goLogout()
        assertFalse(UserUtils.isLogin())
        assertEquals("MainActivity", act.next().screen())
        assertEquals(0, (events.single() as TabPageEvent).tabIndex)
        // The old sid is put back so the server can be asked about it; the wait ends when the
        // server answers with the rspCd it checks for.
        LoginPreferences.putToken(sid)
        var dead = false
        // asking keeps a single getUserInfo request in flight while waitFor polls; it is reset on
        // both reply and error, so the next poll sends another.
        var asking = false
        waitFor("session ended on the server") {
            if (!asking) {
                asking = true
                MyApp.zdApi.getUserInfo().subscribe({ dead = it.rspCd == "10000402"; asking = false }, { asking = false })
            }
            dead
        }
    }

    @Test
    fun navigationCalls() {
        val act = open("http://app.example/h5/stu.html#/home")
        val js = act.bridge()
        // "message" maps to tab index 2, and the new page travels in the event.
        js.switchTab("message", "http://app.example/h5/stu.html#/msg")
        val tab = events.single() as TabPageEvent
        assertEquals(2, tab.tabIndex)
        assertEquals("http://app.example/h5/stu.html#/msg", tab.newPage)
        // A bare path is made absolute with https and the app's host and opened as type 1; with
        // true, the login guide opens instead, no login having been done in this test.
        js.innerPages("/h5/x.html", false)
        val inner = act.next()!!
        assertEquals("https://app.example/h5/x.html", inner.getStringExtra("url"))
        assertEquals(1, inner.getIntExtra("type", 0))
        js.innerPages("/h5/x.html", true)
        assertEquals("LoginGuideActivity", act.next().screen())
        js.rightNavItem("筛选", "/h5/filter.html")
        assertEquals("筛选", act.tv_web.text)
        // The nav click posts its start, hence idle() before reading the intent.
        act.tv_web.performClick()
        idle()
        assertEquals("https://app.example/h5/filter.html", act.next()!!.getStringExtra("url"))
        assertFalse(act.isFinishing)
        // The third argument makes the screen finish after starting the new one.
        js.innerPages("http://app.example/h5/y.html", false, true)
        assertEquals("WebActivity", act.next().screen())
        assertTrue(act.isFinishing)

        val teacher = open("http://app.example/h5/list.html")
        // The teacher URL is passed on unchanged, and this screen finishes.
        teacher.bridge().goTeacherDetail("http://app.example/appview/t?id=1")
        assertEquals("http://app.example/appview/t?id=1", teacher.next()!!.getStringExtra("url"))
        assertTrue(teacher.isFinishing)
        val done = open("http://app.example/h5/done.html")
        done.bridge().gobackAction()
        assertTrue(done.isFinishing)
    }

    @Test
    fun classroomEntryAsksTheServerThenOpensTheRoom() {
        login()
        val act = open("http://app.example/h5/stu.html#/myCourse")
        val js = act.bridge()
        // goClassRoom asks the server before starting a room, so the started intent is polled for;
        // the first argument is empty for these types.
        fun room(type: String, id: String): Intent {
            js.goClassRoom("", type, id)
            var started: Intent? = null
            waitFor("room $type") { started = act.next(); started != null }
            return started!!
        }
        val one = room("1", "1001")
        assertEquals("ChatOneToOneActivity", one.screen())
        // Entering the room opened TLS connections to both hosts, as recorded by the test server.
        assertTrue(TestSupport.server().tlsHosts().containsAll(listOf("app.example:443", "tutoring.example:8008")))
        assertTrue(one.getStringExtra("teacherdata")!!.contains("\"courseId\":\"101\""))
        val answer = room("6", "1001")
        // Type 6 opens the same one-to-one room with IsAnswer set.
        assertTrue(answer.getBooleanExtra("IsAnswer", false))
        assertEquals("ChatSpeciActivity", room("2", "1002").screen())
        val replay = room("3", "1001")
        assertEquals("OneToOnePlayBackActivity", replay.screen())
        // Replays are given the playback request rather than a reply; its spaced "method" key
        // shows it was re-serialized.
        assertTrue(replay.getStringExtra("teacherdata")!!.contains("\"method\" : \"Student/Course.playback\""))
        assertEquals("SpecPlayBackActivity", room("4", "1002").screen())
        val voice = room("5", "1003")
        assertEquals("ShengWangChartActivity", voice.screen())
        // With type 7 the second argument is a page URL, started at once with the type passed
        // through.
        js.goClassRoom("7", "http://app.example/h5/voice.html")
        val voice2 = act.next()!!
        assertEquals("http://app.example/h5/voice.html", voice2.getStringExtra("url"))
        assertEquals(7, voice2.getIntExtra("type", 0))
    }

    @Test
    fun collectAndCancelCollectATeacher() {
        val act = open("http://app.example/appview/logic/Student/Course.teacherInfo?id=1")
        // Shows both the collect and share buttons.
        act.bridge().showCollectBtn("2", false)
        assertEquals(View.VISIBLE, act.right_btn.visibility)
        assertEquals(View.VISIBLE, act.right_share.visibility)
        act.right_btn.performClick()
        // Collecting needs a login, so without one the click opens the login guide.
        assertEquals("LoginGuideActivity", act.next().screen())
        login()
        act.right_btn.performClick()
        // After login the tag flips to "1" and then "0" on successive clicks, each once the
        // server's answer has arrived.
        waitFor("collected") { act.right_btn.tag == "1" }
        act.right_btn.performClick()
        waitFor("cancelled") { act.right_btn.tag == "0" }
    }

    @Test
    fun shareOpensTheBoard() {
        val act = open("http://app.example/h5/article.html")
        act.right_share.performClick()
        // With no share data the click only shows a toast; after setShareUrl it reaches the share
        // board, which reports a cancel here.
        assertEquals("分享参数不完整", ShadowToast.getTextOfLatestToast())
        WebActivity.setShareUrl("http://app.example/share?id=1", "王老师", "http://files.example/t.png")
        act.right_share.performClick()
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // With the last argument true, doShare only shows the share button and opens no board;
        // without it the board opens at once.
        act.bridge().doShare("标题", "内容", "/img/a.png", "/h5/a.html", true)
        assertEquals(View.VISIBLE, act.right_share.visibility)
        assertNull(ShadowToast.getTextOfLatestToast())
        act.bridge().doShare("标题", "内容", "/img/a.png", "/h5/a.html")
        assertEquals("取消分享", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localCssAndJsAreServedFromAssets() {
        val act = open("http://app.example/h5/page.html")
        val client = act.page().webViewClient
        // A minimal request is built by hand, because interception here depends on the URL.
        fun load(url: String) = client.shouldInterceptRequest(act.webView.view as android.webkit.WebView,
                object : android.webkit.WebResourceRequest {
                    override fun getUrl() = Uri.parse(url)
                    override fun isForMainFrame() = false
                    override fun isRedirect() = false
                    override fun hasGesture() = false
                    override fun getMethod() = "GET"
                    override fun getRequestHeaders() = mapOf<String, String>()
                })
        // Known library files are answered from the app's assets with a matching MIME type; any
        // other URL gets null, so the WebView loads it itself.
        val css = load("http://cdn.example/css/bootstrap.min.css")!!
        assertEquals("text/css", css.mimeType)
        assertTrue(String(css.data.readBytes()).contains("Bootstrap v3.3.7"))
        assertTrue(String(load("http://cdn.example/js/jquery-2.2.4.min.js")!!.data.readBytes()).contains("jQuery v2.2.4"))
        assertNull(load("http://cdn.example/js/app.js"))
    }

    @Test
    fun paymentAndReloadEvents() {
        val act = open("http://app.example/appview/logic/Student/Indent.detailById?indentId=5002")
        // Posting RefreshWebEvent reloads the page once.
        EventBus.getDefault().post(RefreshWebEvent())
        assertEquals(1, act.page().reloadInvocations)
        act.bridge().goRecharge("alipay", "http://app.example/appview/logic/Student/Indent.paySuccess?id=1", "order=1")
        // The "alipay" call ends in a failure toast here, and nothing is started.
        waitFor("alipay answer") { ShadowToast.getTextOfLatestToast() == "支付失败" }
        assertNull(act.next())
        act.bridge().goRecharge("wxpay", "http://app.example/appview/logic/Student/Indent.paySuccess?id=2",
                """{"appid":"wx1","partnerid":"p","prepayid":"pp","noncestr":"n","timestamp":"1","sign":"s"}""")
        assertNull(act.next())
        // A "wxpay" order starts nothing until WxPaySuccessEvent arrives; then the success URL
        // opens and the screen finishes.
        EventBus.getDefault().post(WxPaySuccessEvent())
        assertEquals("http://app.example/appview/logic/Student/Indent.paySuccess?id=2", act.next()!!.getStringExtra("url"))
        assertTrue(act.isFinishing)
    }

    @Test
    fun checkUpdateShowsTheNewVersion() {
        val act = open("http://app.example/h5/stu.html#/user")
        act.bridge().checkUpdate()
        // The update check is asynchronous; the test passes once any dialog is showing.
        waitFor("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    }
}
