/*
 * Reads and writes single values in the private "student_config" preferences of the application
 * context. Each call looks the preferences up again, and the platform returns the same cached
 * instance for that name.
 */
package com.syrivik.student.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrivik.student.app.App;

/**
 * desc: SharedPreferences 存取
 */
public class PersistTool {

    private static final String NAME = "student_config";

    private static SharedPreferences sp() {
        return App.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        sp().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void clearItem(String key) {
        sp().edit().remove(key).apply();
    }
}
