/*
 * Callback for headset plug changes, with extra values passed as varargs.
 */
package com.syrivik.student.ShengWang;

public interface IHeadsetPlugListener {
    void notifyHeadsetPlugged(boolean plugged,Object... args);
}
