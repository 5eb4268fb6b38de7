/*
 * Callbacks a screen implements to get voice engine events; EngineEventHandler calls join success
 * and user offline on each registered handler.
 */
package com.syrivik.student.ShengWang;

/**
 * 声网引擎事件 (EngineEventHandler 分发给页面)
 */
public interface AGEventHandler {

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onExtraCallback(int type, Object... data);

    void onApiCallExcute(String api, int error);

    void onAudioRouteChanged(int routing);
}
