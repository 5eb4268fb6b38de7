// Stand-in for the Umeng SDK (com.umeng), which can't be had here (its jars fail JVM verification).
package com.umeng.message;

import android.content.Context;

import com.umeng.socialize.utils.ContextUtil;

/** Push service: no push channel exists here, so no message ever arrives. */
public class PushAgent {
    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        ContextUtil.setContext(context);
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    public void onAppStart() {
    }
}
