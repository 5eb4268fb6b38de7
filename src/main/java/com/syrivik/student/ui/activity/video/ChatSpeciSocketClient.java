/*
 * Connects a ChatSpeciActivity to its chat WebSocket and drives the activity's keep-alive fields.
 * Opening resets the reconnect budget to 3, starts the ping timer and sends the message given at
 * construction. Each incoming message marks a ping pending, resets the countdown to 3 and is
 * dispatched, and a close calls the activity's reconnect.
 */
package com.syrivik.student.ui.activity.video;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

class ChatSpeciSocketClient extends WebSocketClient {
    final ChatSpeciActivity activity;
    final String pendingMessage;
    ChatSpeciSocketClient(ChatSpeciActivity activity, URI serverUri, Draft draft, String message) {
        super(serverUri, draft);
        this.activity = activity;
        this.pendingMessage = message;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        activity.reconnectTries = 3;
        activity.startPingTimer();
        activity.sendSocketMessage(pendingMessage);
    }

    @Override
    public void onMessage(String message) {
        try {
            // Any exception from dispatchMessage is caught and printed below, so these ping fields
            // are already reset even when handling fails.
            activity.pingPending = true;
            activity.pingCountdown = 3;
            activity.dispatchMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        activity.reconnect();
        Log.d("ChatSpeciActivity", "mStuSocketClient onclose");
    }

    @Override
    public void onError(Exception ex) {
        Log.d("ChatSpeciActivity", "mStuSocketClient onerror" + ex);
    }
}
