// Stand-in for the Umeng SDK (com.umeng), which can't be had here (its jars fail JVM verification).
package com.umeng.analytics;

import android.content.Context;

import com.umeng.socialize.utils.ContextUtil;

/** Page statistics: nothing is counted or sent here. */
public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        ContextUtil.setContext(context);
    }

    public static void onPause(Context context) {
    }
}
