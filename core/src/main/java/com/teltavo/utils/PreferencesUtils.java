/*
 * Opens the named private SharedPreferences file on every call, then reads or changes one key, or
 * clears the whole file.
 */
package com.teltavo.utils;

import android.content.Context;

/**
 * Reads and writes values in a named SharedPreferences file.
 */
public final class PreferencesUtils {
    private PreferencesUtils() {
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        // The default comes back when the key is absent.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        // commit writes synchronously and blocks the calling thread until the change is on disk;
        // its boolean result is dropped.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String name, String key, long defaultValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String name, String key, long value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    public static void remove(Context context, String name, String key) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    public static void clear(Context context, String name) {
        // Removes every key in the named file, not just those this class wrote.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
