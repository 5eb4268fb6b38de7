// Stand-in for KLog (com.socks.library), which can't be had here (not served on Maven Central).
package com.socks.library;

import android.util.Log;

public final class KLog {
    private KLog() {
    }

    public static void e(String tag, Object... objects) {
        StringBuilder message = new StringBuilder();
        for (Object o : objects) {
            if (message.length() > 0) message.append(' ');
            message.append(o instanceof Throwable ? Log.getStackTraceString((Throwable) o) : String.valueOf(o));
        }
        Log.e(tag, message.toString());
    }
}
