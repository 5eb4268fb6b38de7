/*
 * Hosts the app's four bottom tabs in a FragmentTabHost and runs startup work from the base
 * Activity's init hooks: it sets the status bar color, builds the tabs, requests runtime
 * permissions, starts push, checks for a new version, fetches user info and syncs the privacy
 * signing. Tabs change in three ways: the pendingTab value stored by startAtTab before the tabs
 * are built, touches on the tab widget (gated by login for every tab but the first), and EventBus
 * events handled on the main thread. EventBus registration in initData is undone in onDestroy.
 * Back needs a second press within 1.5 seconds to finish and end the process.
 */
package com.syrivik.student.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTabHost
import com.gyf.immersionbar.ImmersionBar
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.syrivik.student.R
import com.syrivik.student.SelectPersonalCenterEvent
import com.syrivik.student.TabPageEvent
import com.syrivik.student.app.MyApp
import com.syrivik.student.base.Activity
import com.syrivik.student.base.BaseFragment
import com.syrivik.student.ui.activity.account.LoginGuideActivity
import com.syrivik.student.ui.activity.web.WebActivity
import com.syrivik.student.ui.fragment.tab.MainFragment
import com.syrivik.student.ui.fragment.tab.MessageFragment
import com.syrivik.student.ui.fragment.tab.MyCenterFragment
import com.syrivik.student.ui.fragment.tab.MyClassFragment
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.PersistTool
import com.syrivik.student.utils.UpdateApkManager
import com.syrivik.student.utils.UserUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import kotlin.system.exitProcess

@SuppressLint("CheckResult")
class MainActivity : Activity(), View.OnTouchListener {
    private val TAG = "MainActivity"

    override fun getContentLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initWidows() {
        super.initWidows()
        ImmersionBar.with(this).statusBarColor("#007AFF").init()
    }

    /**
     * initTabView consumes pendingTab here, so startAtTab only has an effect if it is called
     * before this runs.
     */
    override fun initWidget() {
        super.initWidget()
        initTabView()
        applyPermission()
    }

    override fun initData() {
        super.initData()
        EventBus.getDefault().register(this)
        PushAgent.getInstance(this).onAppStart()
        checkVersionUpdate()
        getUserInfo()
        ifRemoteNotSignThenSign()
    }

    /**
     * The server is only queried when the local flag is set and a non-empty token exists, and
     * signPrivacy is only sent when the server reports the user as not signed, so a local signing
     * is pushed at most when the server lacks it.
     */
    private fun ifRemoteNotSignThenSign() {
        if (isLocalSignedPrivacy())
            signRemotePrivacy()
    }

    private fun isLocalSignedPrivacy(): Boolean {
        return PersistTool.getBoolean("IS_SIGN_PRIVACY", false) && UserUtils.getToken().isNotEmpty()
    }

    private fun signRemotePrivacy() {
        MyApp.zdApi.getPrivacyInfo()
                .subscribe({
                    if (!it.data.isSignPrivacy)
                        signedPrivacy()
                }, { Log.e(TAG, "isSignPrivacy():${it.message}") })
    }

    private fun signedPrivacy() {
        MyApp.zdApi.signPrivacy()
                .subscribe({ Log.d(TAG, "signPrivacy():${it.rspInf}") },
                        { Log.e(TAG, "signPrivacy():${it.message}") })
    }

    /**
     * The success callback is empty, so only failures leave a trace, as a log line.
     */
    private fun getUserInfo() {
        MyApp.zdApi.getUserInfo().subscribe({ },
            { Log.e(TAG, "getUserInfo():${it.message}") })
    }

    /**
     * The update dialog appears only when the response is successful and compareVersion returns
     * exactly -1 for the installed name against lastestVersion; any other result, or a failed
     * request (which is only logged), leaves the app unchanged.
     */
    private fun checkVersionUpdate() {
        MyApp.zdApi.checkVersion()
            .subscribe({
                if (it.isSuccess) {
                    val card = it.data
                    val curVersion = AppUtils.getVersionName(this@MainActivity)
                    val newVersion = card.lastestVersion
                    if (AppUtils.compareVersion(curVersion, newVersion) == -1) {
                        UpdateApkManager.getInstance(this@MainActivity)
                            .showUpdateDialog(card.downloadUrl, card.isForceOrNot, card.content)
                    }
                }
            },
            { Log.e(TAG, "checkVersion():${it.message}") })
    }

    private fun applyPermission() {
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
        )
        // The emitted value is ignored; each permission is checked on its own in a fixed order
        // (write storage, audio, phone state, camera), so at most one notice is shown, and it is
        // for the first missing one.
        mRxPermissions.request(*permissions)
            .subscribe {
                if (!mRxPermissions.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    onDineWritePermission()
                } else if (!mRxPermissions.isGranted(Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this, "无法获取录音权限", Toast.LENGTH_SHORT).show()
                } else if (!mRxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, "无法获取设备码", Toast.LENGTH_SHORT).show()
                } else if (!mRxPermissions.isGranted(Manifest.permission.CAMERA)) {
                    Toast.makeText(this, "无法获取相机权限", Toast.LENGTH_SHORT).show()
                }
            }
    }

    /**
     * Lazy, so RxPermissions is built on first use inside applyPermission rather than during field
     * initialization.
     */
    private val mRxPermissions by lazy { RxPermissions(this) }

    private fun onDineWritePermission() {
        // The positive button only dismisses the dialog, while the negative button opens the
        // system settings page from systemSettingIntent.
        alert("上课需要开启存储权限，请在手机【设置】中开启存储权限，否则会影响正常使用哦", "提示?").apply {
            positiveButton("我知道了") {}
            negativeButton("设置") { startActivity(systemSettingIntent()) }
        }.show()
    }

    // Opens this app's page in the system settings
    private fun systemSettingIntent(): Intent {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        return intent
    }

    private val mTabHost by lazy { findViewById<FragmentTabHost>(android.R.id.tabhost) }
    private val mTextViewArray by lazy { resources.getStringArray(R.array.tabs_text_array) }
    /**
     * Fragments and icons are matched to the tab labels by position, and the loop in initTabView
     * runs over the label array's indices, so the string array must not have more entries than
     * these four-element arrays.
     */
    private val mFragmentArray: Array<Class<out BaseFragment>> = arrayOf(
            MainFragment::class.java, MyClassFragment::class.java,
            MessageFragment::class.java, MyCenterFragment::class.java)
    private val mImageViewArray: IntArray = intArrayOf(
            R.drawable.selector_tab_yueke, R.drawable.selector_tab_my_class,
            R.drawable.selector_tab_message, R.drawable.selector_tab_my_center)

    private fun initTabView() {
        mTabHost.setup(this, supportFragmentManager, R.id.content_container)
        mTabHost.setOnTabChangedListener { }

        for (i in mTextViewArray.indices) {
            val tabSpec = mTabHost.newTabSpec(mTextViewArray[i]).setIndicator(getTabItemView(i))
            mTabHost.addTab(tabSpec, mFragmentArray[i], null)
            mTabHost.tabWidget.dividerDrawable = null
            mTabHost.tabWidget.getChildAt(i).setBackgroundColor(ContextCompat.getColor(this,
                R.color.white))
            // The tab index is stored as the view tag so onTouch can read it back with an Int
            // cast.
            mTabHost.tabWidget.getChildAt(i).tag = i
            mTabHost.tabWidget.getChildAt(i).setOnTouchListener(this)
        }
        // pendingTab is applied once and then reset to 0, so a later MainActivity opens on the
        // first tab unless startAtTab is called again.
        mTabHost.currentTab = pendingTab
        pendingTab = 0
    }

    // Tabs other than the first require login; touching them while logged out opens the login guide
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val pos = view.tag as Int
        // Returning true on ACTION_DOWN consumes the gesture, so the tab does not switch;
        // returning false lets the tab widget handle the touch normally.
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (!UserUtils.isLogin() && pos != 0) {
                startActivity<LoginGuideActivity>()
                return true
            }
            return false
        }
        return false
    }

    private fun getTabItemView(index: Int): View {
        val view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null)
        view.findViewById<ImageView>(R.id.tab_ico_img).setBackgroundResource(mImageViewArray[index])
        view.findViewById<TextView>(R.id.tab_name_tv).text = mTextViewArray[index]
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPersonalCenterEvent) {
        // Index 3 is MyCenterFragment in mFragmentArray's order.
        mTabHost.currentTab = 3
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TabPageEvent) {
        // The tab switch waits 600 ms. If newPage is non-empty, that page is then opened in
        // WebActivity after the switch.
        GlobalScope.launch(Dispatchers.Main) {
            delay(600)
            mTabHost.currentTab = event.tabIndex
            if (event.newPage.isNotEmpty()) {
                WebActivity.start(this@MainActivity, event.newPage, 1)
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so the value is shared by every MainActivity instance; startAtTab
         * only stores it, and start must still be called to show the activity.
         */
        private var pendingTab = 0

        @JvmStatic
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }

        @JvmStatic
        fun startAtTab(tab: Int) {
            pendingTab = tab
        }
    }

    override fun onBackPressed() {
        exit()
    }

    private var exitTime: Long = 0

    private fun exit() {
        // With exitTime starting at 0, the first press always shows the toast and records the
        // time; for example, a press at t followed by one at t+1000 gives 1000 ≤ 1500, which
        // finishes and ends the process, while t+2000 only shows the toast again.
        if (System.currentTimeMillis() - exitTime <= 1500) {
            finish()
            exitProcess(0)
        } else {
            Toast.makeText(this, "连按两次退出程序", Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        }
    }

    override fun onPause() {
        super.onPause()
        // The onPause and onResume calls are paired so the analytics agent sees when this screen
        // is visible.
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in initData, so this activity stops receiving tab events once
        // destroyed.
        EventBus.getDefault().unregister(this)
    }
}
