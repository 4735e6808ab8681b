/*
 * Reads go through one preferences handle that init sets; until then every getter returns the
 * default it was given.
 */
package com.yy.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Switches the host app writes into the SharedPreferences file {@link #PREF_NAME}. Before init
 * every read gives its default.
 */
public class SettingFlags {

    public static final String PREF_NAME = "setting_flags";

    /**
     * The field is volatile, so a thread reading after init on another thread sees the handle.
     */
    private static volatile SharedPreferences sPreferences;

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasInited() {
        return sPreferences != null;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Copying the field into a local reads it once, so the null check and the lookup use the
        // same handle.
        SharedPreferences preferences = sPreferences;
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }

    public static int getIntValue(String key, int defValue) {
        SharedPreferences preferences = sPreferences;
        return preferences == null ? defValue : preferences.getInt(key, defValue);
    }
}
