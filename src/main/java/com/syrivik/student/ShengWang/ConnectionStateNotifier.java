/*
 * Holds the one process-wide list of headset listeners; both broadcast receivers call
 * notifyConnectionChanged on it to reach every listener. The copy-on-write list lets a listener
 * add or remove itself during a notification, because the loop walks a snapshot.
 */
package com.syrivik.student.ShengWang;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 耳机连接状态分发
 */
public class ConnectionStateNotifier {
    private static final ConnectionStateNotifier INSTANCE = new ConnectionStateNotifier();

    private final CopyOnWriteArrayList<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    private ConnectionStateNotifier() {
    }

    public static ConnectionStateNotifier getInstance() {
        return INSTANCE;
    }

    public void addListener(ConnectionListener listener) {
        // addIfAbsent keeps one entry per listener, so registering the same listener twice still
        // gives one call per change.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void notifyConnectionChanged(boolean available, Object... extra) {
        for (ConnectionListener listener : listeners) {
            listener.onConnectionChanged(available, extra);
        }
    }
}
