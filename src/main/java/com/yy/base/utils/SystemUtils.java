package com.yy.base.utils;

public class SystemUtils {

    /**
     * Set by the host in builds that show the environment-settings panel.
     */
    public static boolean sShowEnvSetting = false;

    /**
     * A plain static field, not volatile; the host sets it before other threads read it.
     */
    public static boolean isShowEnvSetting() {
        return sShowEnvSetting;
    }
}
