// A stand-in for the Agora RTC SDK 3.x VideoCanvas (io.agora.rtc.video), which can't be had here: the SDK is native code.
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
