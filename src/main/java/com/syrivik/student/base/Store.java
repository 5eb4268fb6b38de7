package com.syrivik.student.base;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syrivik.student.app.App;
import com.syrivik.student.app.MyApp;
import com.syrivik.student.network.ApiService2;

import java.util.ArrayList;
import java.util.List;

/**
 * Flux store: acts on the dispatched actions it knows, fetches through zdApi and tells its views
 * with a StoreChangeEvent (delivered on the main thread).
 */
public abstract class Store {

    public static final Integer STATE_SUCSSCE = 0;

    /**
     * Set by a store when its last request succeeded; read by its view on the change event.
     */
    public boolean isNetSucssce;

    protected ApiService2 zdApi = MyApp.zdApi;

    private final List<StoreChangeListener> listeners = new ArrayList<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract StoreChangeEvent changeEvent(String type);

    public abstract void onAction(Action action);

    public void register(StoreChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(StoreChangeListener listener) {
        listeners.remove(listener);
    }

    protected void emitStoreChange(String type) {
        final StoreChangeEvent event = changeEvent(type);
        runOnMain(() -> {
            for (StoreChangeListener listener : new ArrayList<>(listeners)) {
                listener.onStoreChange(event);
            }
        });
    }

    protected void showToast(String msg) {
        runOnMain(() -> Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show());
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public interface StoreChangeListener {
        void onStoreChange(StoreChangeEvent event);
    }

    public static class StoreChangeEvent {

        private final String type;

        public StoreChangeEvent(String type) {
            this.type = type;
        }

        public String getOperationType() {
            return type;
        }
    }
}
