/*
 * Turns Bluetooth headset connection broadcasts into a true or false headset availability and
 * passes it to the shared ConnectionStateNotifier. Broadcasts with any other action are ignored.
 */
package com.syrivik.student.ShengWang;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙耳机连接广播，注册 BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
 */
public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // Only STATE_CONNECTED gives true. Connecting, disconnecting and a missing extra
            // report false, and no extra data is passed on.
            ConnectionStateNotifier.getInstance().notifyConnectionChanged(state == BluetoothProfile.STATE_CONNECTED);
        }
    }
}
