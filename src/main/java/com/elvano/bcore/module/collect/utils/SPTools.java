/*
 * Thin SharedPreferences wrapper: values persist across launches in one private file, and reads
 * return "" or 0 for a key that was never saved.
 */
package com.elvano.bcore.module.collect.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The collect module's values, kept in one SharedPreferences file.
 */
public class SPTools {
    private static final String SP_NAME = "bcore_collect";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a read
        // right after this sees the new value.
        sp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void saveLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return sp(context).getLong(key, 0);
    }
}
