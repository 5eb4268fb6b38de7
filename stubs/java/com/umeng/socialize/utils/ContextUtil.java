// Stand-in for the Umeng SDK (com.umeng), which can't be had here (its jars fail JVM verification).
package com.umeng.socialize.utils;

import android.content.Context;

/** Holds the application context that the SDK's entry points are handed. */
public final class ContextUtil {
    private static Context context;

    private ContextUtil() {
    }

    public static void setContext(Context c) {
        if (c != null) context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context == null ? null : context.getPackageName();
    }
}
