// Stand-in for the Umeng SDK (com.umeng), which can't be had here (its jars fail JVM verification).
package com.umeng.socialize.media;

import android.content.Context;

/** A share thumbnail: an image url or a drawable resource. */
public class UMImage {
    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }
}
