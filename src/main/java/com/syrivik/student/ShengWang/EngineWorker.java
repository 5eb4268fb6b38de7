/*
 * Owns one RtcEngine built with the app id and EngineEventHandler's callback object. It records
 * the joined channel and uid in an EngineConfig so that exit can leave that channel. Pages join,
 * leave and mute through it, and register for engine events through eventHandler().
 */
package com.syrivik.student.ShengWang;

import android.content.Context;

import io.agora.rtc.RtcEngine;

/**
 * 声网语音: 一个 RtcEngine 及其频道配置和事件分发 (ShengWangBaseActivity.worker())
 */
public class EngineWorker {

    private final EngineConfig config = new EngineConfig();
    private final EngineEventHandler eventHandler = new EngineEventHandler();
    private final RtcEngine rtcEngine;

    public EngineWorker(Context context, String appId) throws Exception {
        rtcEngine = RtcEngine.create(context, appId, eventHandler.rtcEventHandler);
    }

    public void joinChannel(String channelKey, String channel, int uid) {
        rtcEngine.joinChannel(channelKey, channel, null, uid);
        // Channel and uid are stored as soon as the join is requested, not when the join success
        // callback arrives.
        config.mChannel = channel;
        config.mUid = uid;
    }

    public void leaveChannel(String channel) {
        rtcEngine.leaveChannel();
        config.reset();
    }

    public void muteLocalAudioStream(boolean muted) {
        rtcEngine.muteLocalAudioStream(muted);
    }

    public EngineConfig getEngineConfig() {
        return config;
    }

    public EngineEventHandler eventHandler() {
        return eventHandler;
    }

    public RtcEngine getRtcEngine() {
        return rtcEngine;
    }

    /**
     * 离开频道并销毁引擎
     */
    public void exit() {
        leaveChannel(config.mChannel);
        // The engine is destroyed only after leaving the channel and resetting the config.
        RtcEngine.destroy();
    }
}
