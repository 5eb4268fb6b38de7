/*
 * Application that stores its application context in a companion object for static access, and
 * registers ActivityStack before the base onCreate runs. appContext is lateinit, so getContext
 * throws if it is called before onCreate. getProxy builds one HttpProxyCacheServer from the
 * application context on first use and reuses it afterwards.
 */
package com.syrivik.student.app

import android.app.Application
import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer

/**
 * desc: Application基类, 持有全局Context并登记当前Activity (ActivityStack)
 */
open class App : Application() {

    companion object {
        @JvmStatic
        lateinit var appContext: Context

        /** 推送设备token, 未注册时为null */
        @JvmField
        var DeviceToken: String? = null

        @JvmStatic
        fun getContext(): Context = appContext

        private var proxy: HttpProxyCacheServer? = null

        /** 音视频缓存代理 (AndroidVideoCache), 首次使用时创建 */
        @JvmStatic
        fun getProxy(context: Context): HttpProxyCacheServer =
            proxy ?: HttpProxyCacheServer(context.applicationContext).also { proxy = it }
    }

    override fun onCreate() {
        appContext = applicationContext
        registerActivityLifecycleCallbacks(ActivityStack.getInstance())
        super.onCreate()
    }
}
