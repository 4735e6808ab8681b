package com.yy.base.env;

import android.content.Context;

/**
 * What the host app tells the library about itself. The host sets these fields at start, before
 * the library is used; the defaults are those of a release build.
 */
public class RuntimeContext {

    /**
     * Null until the host sets it; ResourceUtils and FileStorageUtils call it directly, so they
     * fail before that.
     */
    public static Context sApplicationContext;

    public static boolean sIsDebuggable = false;

    public static boolean sIsMainProcess = true;

    public static String sPackageName;

    /**
     * 1 is a low-end phone; above 1 a better one.
     */
    public static int sPhoneType = 0;

    public static boolean sIsInGray = false;

    public static boolean sIsLocalBuild = false;

    public static boolean sIsPhoneSuperLow = false;

    public static boolean sIsShowToast = true;

    /**
     * Stays 0, below both ranges described above, until the host sets a type.
     */
    public static int getPhoneType() {
        return sPhoneType;
    }

    public static boolean isInGray() {
        return sIsInGray;
    }

    public static boolean isLocalBuild() {
        return sIsLocalBuild;
    }

    public static boolean isPhoneSuperLow() {
        return sIsPhoneSuperLow;
    }

    public static boolean isShowToast() {
        return sIsShowToast;
    }
}
