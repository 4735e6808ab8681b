package com.yy.hago.xlog;

/**
 * Stand-in for the host app's native log (xlog) bridge, which is not served by a registry here.
 * That log is never opened in this build, so it always reports not initialized.
 */
public class KLogUtils {

    public static boolean isInitialized() {
        return false;
    }
}
