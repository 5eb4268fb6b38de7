/*
 * Converts dp to px with the system display density; the int form rounds to the nearest pixel, so
 * 10 dp at density 2.625 gives 26.
 */
package com.syrivik.student.utils;

import android.content.res.Resources;

public class DimenUtils {

    public static float dp2px(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2pxInt(float dp) {
        return (int) (dp2px(dp) + 0.5f);
    }
}
