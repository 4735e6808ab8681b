package com.yy.base.taskexecutor.util;

import android.os.Process;

/**
 * Keeps thread priorities inside Android's range, -20 (most urgent) to 19.
 */
public class PriorityHelper {

    private static final int MOST_URGENT = -20;

    public static int getAdjustPriority(int priority) {
        return getAdjustPriority(priority, false);
    }

    /**
     * @param notAboveDefault also keep it no more urgent than {@link Process#THREAD_PRIORITY_DEFAULT}
     */
    public static int getAdjustPriority(int priority, boolean notAboveDefault) {
        // Example: -30 becomes -20, 25 becomes 19, 10 stays 10.
        int adjusted = Math.max(MOST_URGENT, Math.min(Process.THREAD_PRIORITY_LOWEST, priority));
        if (notAboveDefault) {
            // THREAD_PRIORITY_DEFAULT is 0, so -8 becomes 0 while 5 stays 5.
            adjusted = Math.max(Process.THREAD_PRIORITY_DEFAULT, adjusted);
        }
        return adjusted;
    }
}
