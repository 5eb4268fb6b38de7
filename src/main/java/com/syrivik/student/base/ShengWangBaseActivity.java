/*
 * Adds a lazily built EngineWorker to BaseActivity. config, event and rtcEngine all go through
 * worker(), so whichever is called first creates it. worker() and onDestroy both lock this
 * activity, so creation and teardown never overlap.
 */
package com.syrivik.student.base;

import com.syrivik.student.R;
import com.syrivik.student.ShengWang.EngineConfig;
import com.syrivik.student.ShengWang.EngineEventHandler;
import com.syrivik.student.ShengWang.EngineWorker;

import io.agora.rtc.RtcEngine;

/**
 * 声网语音页的基类: BaseActivity 加一个声网引擎 (首次用到时创建)，页面销毁时离开频道并销毁引擎
 */
public abstract class ShengWangBaseActivity extends BaseActivity {

    private EngineWorker worker;

    protected synchronized EngineWorker worker() {
        if (worker == null) {
            try {
                worker = new EngineWorker(getApplicationContext(), getString(R.string.private_app_id));
            } catch (Exception e) {
                // A failed construction is rethrown as an unchecked exception and the field stays
                // null, so a later call tries again.
                throw new RuntimeException(e);
            }
        }
        return worker;
    }

    protected EngineConfig config() {
        return worker().getEngineConfig();
    }

    protected EngineEventHandler event() {
        return worker().eventHandler();
    }

    protected RtcEngine rtcEngine() {
        return worker().getRtcEngine();
    }

    @Override
    protected void onDestroy() {
        synchronized (this) {
            if (worker != null) {
                worker.exit();
                worker = null;
            }
        }
        super.onDestroy();
    }
}
