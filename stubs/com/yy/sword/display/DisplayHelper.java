package com.yy.sword.display;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Sword debug tool's display panel, which SwordHelper finds by name. It logs what
 * it receives under the tag "DisplayHelper".
 */
public class DisplayHelper {

    private static final String TAG = "DisplayHelper";

    public static void install(Application application) {
        Log.d(TAG, "install " + application);
    }

    public static void showToolPanel() {
        Log.d(TAG, "showToolPanel");
    }

    public static void stop() {
        Log.d(TAG, "stop");
    }

    public static void destroy() {
        Log.d(TAG, "destroy");
    }
}
