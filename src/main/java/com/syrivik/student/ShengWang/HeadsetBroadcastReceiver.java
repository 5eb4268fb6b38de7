/*
 * Maps wired headset plug broadcasts onto ConnectionStateNotifier. A state extra of 1 means
 * plugged and anything else, or no extra, means unplugged; the microphone extra (0 when absent) is
 * passed as the single extra value.
 */
package com.syrivik.student.ShengWang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 耳机插拔广播，注册 Intent.ACTION_HEADSET_PLUG
 */
public class HeadsetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            int microphone = intent.getIntExtra("microphone", 0);
            ConnectionStateNotifier.getInstance().notifyConnectionChanged(plugged, microphone);
        }
    }
}
