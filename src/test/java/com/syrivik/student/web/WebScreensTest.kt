/*
 * Drives the web screens under Robolectric against the test server from TestSupport: the web
 * page's file chooser, the voice recorder dialog, the my-orders list and the launcher's ad page.
 * Each test builds its activities through launch, which records them in screens so tearDown can
 * take every one through pause, stop and destroy. Network results arrive off the main thread, so
 * tests poll with waitFor instead of asserting at once, and run idle to drain the main looper
 * before checking views. Accounts come from login or newAccount and are put in place by useAccount
 * before a screen that needs a user is launched.
 */
package com.syrivik.student.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syrivik.student.PaySuccessEvent
import com.syrivik.student.R
import com.syrivik.student.TestSupport
import com.syrivik.student.TestSupport.waitFor
import com.syrivik.student.app.MyApp
import com.syrivik.student.model.UerLogin.UserInfo
import com.syrivik.student.model.api.account.LoginModel
import com.syrivik.student.model.api.account.RegisterModel
import com.syrivik.student.network.RetrofitClient
import com.syrivik.student.ui.activity.CaptureActivity
import com.syrivik.student.ui.activity.MyOrdersActivity
import com.syrivik.student.ui.activity.guide.StartActivity
import com.syrivik.student.ui.activity.web.PushWebViewActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.ui.fragment.dialog.VoiceRecordDialog
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.PersistTool
import com.syrivik.student.utils.record.MediaManager
import com.syrivik.student.widet.LineWaveVoiceView
import com.zlw.main.recorderlib.RecordManager
import kotlinx.android.synthetic.main.activity_my_orders.no_data_ll
import kotlinx.android.synthetic.main.activity_my_orders.recycler
import kotlinx.android.synthetic.main.activity_my_orders.swipe
import kotlinx.android.synthetic.main.activity_push.iv_close
import kotlinx.android.synthetic.main.activity_push.webview
import kotlinx.android.synthetic.main.activity_webview.webView
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/** The file chooser, the voice recorder, my orders and the ad page. */
@RunWith(RobolectricTestRunner::class)
class WebScreensTest {
    /**
     * A getter, so the application is read from RuntimeEnvironment on every access rather than
     * once when the test class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller made by launch, so tearDown can end its lifecycle; the host activity built
     * inside open is not added here.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        TestSupport.server()
    }

    @After
    fun tearDown() {
        // setup() left each activity resumed, so they are walked back in lifecycle order before
        // the next test.
        screens.forEach { it.pause().stop().destroy() }
        // Closes the idle pooled connections of the shared OkHttp client so none is reused by the
        // next test.
        RetrofitClient.client.connectionPool().evictAll()
    }

    /**
     * setup() runs create, start and resume, so the returned activity is already showing.
     */
    private fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(screen, intent).setup().also { screens.add(it) }.get()

    /**
     * WebActivity is started through its own start() from a plain host, and the intent that
     * start() fired is taken from the host's shadow to build the real screen, so it gets exactly
     * the extras start() writes.
     */
    private fun open(url: String): WebActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebActivity.start(host, url, 0)
        return launch(WebActivity::class.java, shadowOf(host).nextStartedActivity)
    }

    /**
     * Runs every task queued on the main looper so posted UI work has happened before an
     * assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Robolectric removes the intent it returns, so each call yields the next started activity and
     * then null.
     */
    private fun Activity.next(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * Stores the session id and an empty UserInfo so screens treat the user as logged in.
     */
    private fun useAccount(sid: String) {
        LoginPreferences.putToken(sid)
        LoginPreferences.putUserLogin(UserInfo())
    }

    /**
     * The success callback sets sid on whatever thread delivers it; waitFor polls until it is set,
     * then the id is returned.
     */
    private fun login(): String {
        var sid: String? = null
        MyApp.zdApi.login(LoginModel("13800000000", "123456")).subscribe({ sid = it.data.sid }, { throw it })
        waitFor("login") { sid != null }
        return sid!!
    }

    /**
     * The code must be sent first: registerUser reads it back from the test server with
     * smsCode(phone).
     */
    private fun newAccount(phone: String): String {
        var sent = false
        MyApp.zdApi.sendVerifyCode(phone).subscribe({ sent = true }, { throw it })
        waitFor("sms") { sent }
        var sid: String? = null
        MyApp.zdApi.registerUser(RegisterModel(phone, "123456", TestSupport.server().smsCode(phone), "新同学"))
                .subscribe({ sid = it.data.sid }, { throw it })
        waitFor("register") { sid != null }
        return sid!!
    }

    /** The page's file input opens the chooser: the picked photo (camera or gallery) or nothing goes back to the page. */
    @Test
    fun fileChooserHandsThePhotoToThePage() {
        val act = open("http://app.example/h5/stu.html#/feedback")
        val chooser = shadowOf(act.webView.view as android.webkit.WebView).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        // Asks the web view's chrome client for a file chooser, with a callback that records the
        // chosen uris (or null), then taps one button on the fragment tagged "WebActivity"; each
        // round adds one entry to answers: camera 1, cancel 2, gallery 3, dismiss 4.
        fun choose(button: Int) {
            chooser.onShowFileChooser(act.webView.view as android.webkit.WebView, { answers.add(it?.toList()) }, null)
            idle()
            act.supportFragmentManager.findFragmentByTag("WebActivity")!!.requireView().findViewById<View>(button).performClick()
            idle()
        }
        // Camera permission is granted first so the camera button goes on to CaptureActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose(R.id.tv_camera)
        val capture = act.next()!!
        assertEquals("TYPE_WEB", capture.getStringExtra("CAPTURE_TYPE"))
        val camera = launch(CaptureActivity::class.java, capture)
        // The EXTRA_OUTPUT uri is where the camera should write the photo; the same uri is
        // expected as the page's answer.
        val shot = shadowOf(camera).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        val photo = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())
        assertTrue(camera.isFinishing)

        choose(R.id.tv_camera)
        val cancelled = launch(CaptureActivity::class.java, act.next())
        // A cancelled capture still calls the page back, with null, so answers grows to 2.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
        assertEquals(2, answers.size)

        choose(R.id.tv_gallery)
        // The gallery goes through a system chooser started by WebActivity itself, not by
        // CaptureActivity.
        val gallery = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), answers.last())

        // Dismissing the sheet also answers the page, with null, as the fourth entry.
        choose(R.id.tv_dismiss)
        assertEquals(4, answers.size)
        assertNull(answers.last())
    }

    /** recordVoice: hold to record (countdown "0:05" near the end), send uploads the file, the page's callback gets the reply. */
    @Test
    fun recordVoiceUploadsAndCallsThePage() {
        // The voice upload needs a logged-in account.
        useAccount(login())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val act = open("http://app.example/h5/stu.html#/ask")
        (shadowOf(act.webView.view as android.webkit.WebView).getJavascriptInterface("myObj") as WebActivity.MyObject)
                .recordVoice("onVoice")
        idle()
        val dialog = act.supportFragmentManager.findFragmentByTag("MainFragment") as VoiceRecordDialog
        val sheet = dialog.requireView()
        val record = sheet.findViewById<View>(R.id.record_view)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // After 55 s of simulated hold the wave view reads five seconds left.
        ShadowLooper.idleMainLooper(55, TimeUnit.SECONDS)
        assertEquals(" 倒计时 0:05 ", sheet.findViewById<LineWaveVoiceView>(R.id.wave_view).text)
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val send = sheet.findViewById<TextView>(R.id.tv_send)
        assertEquals(View.VISIBLE, send.visibility)
        // Waits for the recorder's thread to end so the file is complete before it is sent.
        waitFor("recording") { Thread.getAllStackTraces().keys.none { it.name == "RecordManager" } }
        idle()
        send.performClick()
        // The reply reaches the page as a "javascript:onVoice({...})" call, evaluated after the
        // upload returns.
        waitFor("page callback") { act.webView.let { shadowOf(it.view as android.webkit.WebView).lastEvaluatedJavascript }?.startsWith("javascript:onVoice({") == true }
        val js = shadowOf(act.webView.view as android.webkit.WebView).lastEvaluatedJavascript
        // The script is the failure message, so a mismatch shows what the page received.
        assertTrue(js, js.contains("TRAN0000") && js.contains("\"name\":\"record_"))
        assertTrue(dialog.isRemoving || !dialog.isAdded)
    }

    /** Closing the recorder after listening stops the player without an illegal state (MediaManager.stopPlay). */
    @Test
    fun closingTheRecorderAfterListeningStopsThePlayer() {
        val act = open("http://app.example/h5/stu.html#/ask")
        VoiceRecordDialog().show(act.supportFragmentManager, "MainFragment")
        idle()
        // 64 zero bytes; the shadow player only needs a data source registered below.
        val file = File(app.cacheDir, "take.wav").apply { writeBytes(ByteArray(64)) }
        // Registers the file as playable: 3000 ms long, prepared without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        // Reads the private player of the MediaManager singleton so its shadow state can be
        // checked.
        val player = MediaManager::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }
                .get(MediaManager.getInstance()) as android.media.MediaPlayer
        // With EMULATE a call in the wrong state moves the shadow to its error state instead of
        // passing, so IDLE below shows cancel stopped it in a legal order.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        MediaManager.getInstance().startPlay(file.absolutePath)
        MediaManager.getInstance().pausePlay()
        idle()
        val dialog = act.supportFragmentManager.findFragmentByTag("MainFragment") as VoiceRecordDialog
        dialog.requireView().findViewById<View>(R.id.tv_cancel).performClick()
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).state)
        assertEquals(MediaManager.MEDIA_STATUS_STOP, MediaManager.MEDIA_STATUS)
        idle()
        assertTrue(!dialog.isAdded)
    }

    /** Presses too short, before and after the grant: no crash, the recorder stops and keeps no file. */
    @Test
    fun shortPressesStopTheRecorderAndKeepNoFile() {
        val act = open("http://app.example/h5/stu.html#/ask")
        VoiceRecordDialog().show(act.supportFragmentManager, "MainFragment")
        idle()
        val record = act.supportFragmentManager.findFragmentByTag("MainFragment")!!.requireView().findViewById<View>(R.id.record_view)
        // Files already in the record folder are counted (0 if it does not exist) so only new ones
        // show.
        val dir = File(RecordManager.getInstance().recordConfig.recordDir)
        val files = dir.list()?.size ?: 0
        // The first press comes before RECORD_AUDIO is granted, the second after; the grant at the
        // end of round two changes nothing.
        repeat(2) {
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        }
        waitFor("recorder stopped") { Thread.getAllStackTraces().keys.none { it.name == "RecordManager" } }
        idle()
        assertEquals(files, dir.list()?.size ?: 0)
    }

    /** My orders: course orders ("(待支付)" for unpaid), tap opens the order page, the answer orders tab. */
    @Test
    fun myOrdersListsBothKindsAndOpensAnOrder() {
        useAccount(login())
        val act = launch(MyOrdersActivity::class.java)
        waitFor("course orders") { act.recycler.adapter!!.itemCount == 2 }
        // The list lays out no rows until it is measured and laid out; 480 by 800 fits the first
        // row.
        act.recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        act.recycler.layout(0, 0, 480, 800)
        val row = act.recycler.getChildAt(0)
        assertEquals("1200(待支付)", row.findViewById<TextView>(R.id.price_tv).text.toString())
        row.performClick()
        val order = act.next()!!
        // The order page url carries the current session id and the order's id.
        assertTrue(order.getStringExtra("url")!!.startsWith("https://app.example:8008/appview/logic/Student/Indent.detailById?platform=mobile&sid=${LoginPreferences.getToken()}&indentId=5002"))
        act.findViewById<View>(R.id.tv_answer_order).performClick()
        waitFor("answer orders") { act.recycler.adapter!!.javaClass.simpleName == "AnswerAdapter" && act.recycler.adapter!!.itemCount == 2 }
        // Switching away and back reloads the answer orders; after 1.5 s the count must still be
        // 2, not 4.
        act.findViewById<View>(R.id.tv_subject_order).performClick()
        act.findViewById<View>(R.id.tv_answer_order).performClick()
        val end = System.currentTimeMillis() + 1500
        waitFor("answer orders again") { System.currentTimeMillis() > end }
        assertEquals(2, act.recycler.adapter!!.itemCount)
    }

    /** Refresh and a paid order fetch the first page again, after a load-more moved on. */
    @Test
    fun refreshAndPaymentReloadFromTheFirstPage() {
        useAccount(newAccount("13712340001"))
        val act = launch(MyOrdersActivity::class.java)
        waitFor("no orders") { act.no_data_ll.visibility == View.VISIBLE }
        // Moves the list past its first page while there are no orders.
        act.onLoadMore(act.swipe)
        // Toasts shown in this test are counted as the sign that the empty load-more has finished.
        waitFor("load more") { ShadowToast.shownToastCount() >= 2 }
        // Books a course through the API so the account gains one unpaid order.
        fun reserve(course: Int) {
            var done = false
            MyApp.zdApi.getReservePublic(JSONObject().put("courseId", course)).subscribe({ done = true }, { throw it })
            waitFor("order $course") { done }
        }
        reserve(201)
        // One row after refresh shows the first page was fetched again despite the earlier
        // load-more.
        act.onRefresh(act.swipe)
        waitFor("refreshed") { act.recycler.adapter!!.itemCount == 1 }
        reserve(202)
        // The payment event alone must trigger the reload that shows the second order.
        EventBus.getDefault().post(PaySuccessEvent())
        waitFor("reloaded after payment") { act.recycler.adapter!!.itemCount == 2 }
    }

    /** The launcher's ad page: shows the ad, back walks history, close goes on (privacy unsigned, else main). */
    @Test
    fun adPageShowsTheAdThenGoesOn() {
        val start = launch(StartActivity::class.java)
        var next: Intent? = null
        // Polls until StartActivity has started its next screen, keeping that intent.
        waitFor("ad page") { next = start.next(); next != null }
        val ad = launch(PushWebViewActivity::class.java, next)
        val page = shadowOf(ad.webview)
        assertEquals("http://learning.example/h5/stu.html#/ad", page.lastLoadedUrl)
        // With history available, back goes back inside the page instead of leaving it.
        page.setCanGoBack(true)
        ad.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertEquals(View.VISIBLE, ad.iv_close.visibility)
        ad.iv_close.performClick()
        // With the privacy flag unset, closing the ad leads to PrivacyActivity.
        assertEquals("PrivacyActivity", ad.next()!!.component!!.shortClassName.substringAfterLast('.'))
        assertTrue(ad.isFinishing)

        PersistTool.saveBoolean("IS_SIGN_PRIVACY", true)
        // Launched without an intent, now with privacy signed; back goes on to MainActivity.
        val signed = launch(PushWebViewActivity::class.java)
        signed.onBackPressed()
        assertEquals("MainActivity", signed.next()!!.component!!.shortClassName.substringAfterLast('.'))
    }
}
