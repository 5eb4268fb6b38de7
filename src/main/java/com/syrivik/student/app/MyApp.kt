/*
 * Application entry that, on creation, builds the shared API client, starts a background
 * heartbeat, and sets up crash reporting, the WeChat API, the X5 web engine, audio recording and a
 * version check. The companion's lateinit singletons are assigned in onCreate, so reading them
 * before it runs throws. The heartbeat is one IO-dispatcher coroutine that loops while a stored
 * login exists, and the start and stop calls share its job reference. After an upgrade, once the
 * IS_SIGN_PRIVACY flag is set, it stores the new version and posts a LoginStateEvent.
 */
package com.syrivik.student.app

import android.content.Context
import android.util.Log
import androidx.multidex.MultiDex
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import com.syrivik.student.LoginStateEvent
import com.syrivik.student.network.ApiService2
import com.syrivik.student.utils.LoginPreferences
import com.syrivik.student.utils.PersistTool
import com.syrivik.student.utils.UserUtils
import com.syrivik.student.utils.AppUtils
import com.syrivik.student.utils.getAppVersion
import android.media.AudioFormat
import com.zlw.main.recorderlib.RecordManager
import com.zlw.main.recorderlib.recorder.RecordConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger

class MyApp : App(), AnkoLogger {
    companion object {
        lateinit var zdApi: ApiService2


        lateinit var instance: MyApp

        //微信api
        lateinit var wxapi: IWXAPI

        /**
         * A stopped or finished job (stop call, or the loop's exit on logout) lets the next start
         * launch a new one.
         */
        private var intervalJob: Job? = null

        //开始定时器
        fun startIntervalAction() {
            // A null job also counts as inactive, so the first call launches one, and repeated
            // calls while a loop runs add no second loop.
            if (intervalJob?.isActive != true) {
                intervalJob = GlobalScope.launch(Dispatchers.IO) {
                    while (true) {
                        // Login is rechecked before each beat; once it is empty, the loop ends until
                        // the next start.
                        if (LoginPreferences.getUserLogin().isNotEmpty()) {
                            zdApi.sendHeartbeat()
                            // The loop waits 1000*30 = 30000 ms between beats, and this delay is
                            // where a cancel from stopIntervalAction takes effect.
                            delay(1000*30)

                        }else{
                            return@launch
                        }
                    }

                }
            }
        }

        //停止定时器
        fun stopIntervalAction() {
            // Does nothing if no job was ever launched; a cancelled job is no longer active, so a
            // later start can launch again.
            intervalJob?.cancel()
        }
    }


    override fun onCreate() {
        super.onCreate()
        instance = this
        // This must come before startIntervalAction, because the heartbeat loop calls zdApi and an
        // unassigned lateinit would throw.
        zdApi = ApiService2()
        startIntervalAction()
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");
        initX5WebView()
        initRecordManager()
        checkVersion()
    }

    /**
     * 初始化录音模块
     */
    private fun initRecordManager() {
        // 初始化录音
        RecordManager.getInstance().init(this, true)
        RecordManager.getInstance().changeFormat(RecordConfig.RecordFormat.MP3)
        RecordManager.getInstance().changeRecordConfig(RecordManager.getInstance().getRecordConfig().setSampleRate(16000))
        RecordManager.getInstance().changeRecordConfig(RecordManager.getInstance().getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT))
        // Uses instance, which onCreate sets before this runs.
        RecordManager.getInstance().changeRecordDir(instance.cacheDir.absolutePath)
    }


    /**
     * 初始化x5 webview内核
     */
    private fun initX5WebView() {

        val cb: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) { //x5内核初始化完成回调
                if (Log.isLoggable(
                        loggerTag,
                        Log.DEBUG
                    )
                ) Log.d(loggerTag, "onViewInitFinished is $isX5Core")
            }

            override fun onCoreInitFinished() {
            }
        }

        //x5内核初始化接口
        QbSdk.initX5Environment(applicationContext, cb)
    }


    /**
     * Versions are compared part by part as numbers (AppUtils.compareVersion), so "1.10.0" is newer
     * than "1.9.0".
     */
    private fun checkVersion() {
        //获取记录的版本号
        val version: String = PersistTool.getString("APP_VERSION", "")
        // On the first launch the current version is only recorded, so no event is posted.
        if (version.isEmpty()) {
            PersistTool.saveString("APP_VERSION", getAppVersion())
        } else {
            //比较版本号是不是有升级
            if (AppUtils.compareVersion(getAppVersion(), version) > 0 && PersistTool.getBoolean("IS_SIGN_PRIVACY",false)) {
                // The version is saved only when the flag is also true, so an upgrade made before
                // the flag is set is still found on a later launch.
                PersistTool.saveString("APP_VERSION", getAppVersion())
                //发送登录状态事件
                EventBus.getDefault().post(LoginStateEvent(UserUtils.isLogin()))
            }
        }
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs after super.attachBaseContext, which attaches the base context that
        // MultiDex.install needs.
        MultiDex.install(this)
    }
}
