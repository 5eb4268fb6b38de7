package com.syrivik.student.ShengWang;

public interface ConnectionListener {
    /**
     * Headset plugged (true) or unplugged (false); extra holds the receiver's "microphone" value.
     */
    void onConnectionChanged(boolean available, Object... extra);
}
