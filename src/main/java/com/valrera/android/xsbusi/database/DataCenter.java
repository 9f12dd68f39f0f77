/*
 * The SDK's stored values, kept in SharedPreferences so that they survive a restart.
 */
package com.valrera.android.xsbusi.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrera.android.xsbusi.XSBusi;

public class DataCenter {
    /**
     * The preferences are looked up by name from XSBusi.context on every call, so every method
     * here needs XSBusi.init to have set the context first.
     */
    private static SharedPreferences prefs() {
        return XSBusi.context.getSharedPreferences("xsbusi_data", Context.MODE_PRIVATE);
    }

    /**
     * A missing key returns defValue. A key stored under another type throws ClassCastException,
     * per SharedPreferences.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply writes to disk in the background. The new value can be read at once in this
        // process, but it may be lost if the process is killed right after.
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * After removal, the getters return their defValue for this key.
     */
    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
