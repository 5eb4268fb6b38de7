/*
 * Bridges the engine's single callback object to any number of registered pages. EngineWorker
 * passes rtcEventHandler to RtcEngine.create, and join success and user offline are replayed to
 * every handler in the set. The set ignores a handler that is added twice, and copy-on-write
 * iteration lets handlers register or unregister while callbacks run.
 */
package com.syrivik.student.ShengWang;

import io.agora.rtc.IRtcEngineEventHandler;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 把 RtcEngine 的回调转给登记的页面 (AGEventHandler)
 */
public class EngineEventHandler {

    private final CopyOnWriteArraySet<AGEventHandler> handlers = new CopyOnWriteArraySet<>();

    final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            for (AGEventHandler handler : handlers) {
                handler.onJoinChannelSuccess(channel, uid, elapsed);
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            for (AGEventHandler handler : handlers) {
                handler.onUserOffline(uid, reason);
            }
        }
    };

    public void addEventHandler(AGEventHandler handler) {
        handlers.add(handler);
    }

    public void removeEventHandler(AGEventHandler handler) {
        handlers.remove(handler);
    }
}
