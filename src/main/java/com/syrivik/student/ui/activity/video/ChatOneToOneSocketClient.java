/*
 * Relays a one-to-one chat WebSocket's events to its owning ChatOneToOneActivity. When the socket
 * opens it sends the message given at construction. Each incoming text message is handed to the
 * activity and restarts its ping, and a close asks the activity to reconnect. Errors are only
 * logged here.
 */
package com.syrivik.student.ui.activity.video;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

import org.json.JSONException;

class ChatOneToOneSocketClient extends WebSocketClient {
    final ChatOneToOneActivity activity;
    final String pendingMessage;

    ChatOneToOneSocketClient(ChatOneToOneActivity activity, URI serverUri, Draft draft, String message) {
        super(serverUri, draft);
        this.activity = activity;
        this.pendingMessage = message;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        activity.sendSocketMessage(pendingMessage);
    }

    @Override
    public void onMessage(String message) {
        try {
            // firstPing is set before the message is handled. A JSONException from onSocketMessage
            // skips startPing but leaves this flag set.
            activity.firstPing = true;
            activity.onSocketMessage(message);
            activity.startPing();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        activity.retryConnect();
        Log.d("ChatOneToOneActivity", "mStuSocketClient onclose" + reason);
    }

    @Override
    public void onError(Exception ex) {
        Log.d("ChatOneToOneActivity", "mStuSocketClient onerror" + ex);
    }
}
