package com.yy.sword.plugin;

import android.util.Log;

/**
 * Stand-in for the Sword debug tool's plug-in entry, which SwordHelper finds by name. It logs what
 * it receives under the tag "PluginHelper".
 */
public class PluginHelper {

    private static final String TAG = "PluginHelper";

    public static void watch(Object target, String name) {
        Log.d(TAG, "watch " + target + " " + name);
    }

    public static void onFileOperate(int type, String filePath, long size, long costTimeMs) {
        Log.d(TAG, "onFileOperate " + type + " " + filePath + " " + size + " " + costTimeMs);
    }
}
