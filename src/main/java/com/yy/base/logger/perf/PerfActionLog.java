package com.yy.base.logger.perf;

import com.yy.base.logger.MLog;

/**
 * Records named performance actions with the time they happened.
 */
public class PerfActionLog {

    private static final String TAG = "PerfActionLog";

    public static void add(String action) {
        // Wall-clock time, so it jumps if the device clock is changed.
        MLog.info(TAG, "%s at %d", action, System.currentTimeMillis());
    }
}
