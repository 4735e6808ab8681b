/*
 * The KEY_ constants are the exact preference keys the host writes and that tests pass to
 * TestHost.start. Each getter reads one key through SettingFlags.getBoolean.
 */
package com.yy.base.tmp;

import com.yy.base.utils.SettingFlags;

/**
 * The executor switches, read from SettingFlags on every call. All are off unless the host turns
 * them on under these keys.
 */
public class PageResponse {

    public static final String KEY_NEW_TASK_EXECUTE = "newtaskexecute";
    public static final String KEY_NEW_TASK_PRIORITY = "newtaskpriority";
    public static final String KEY_USE_BG_TIMER_HANDLER = "usebgtimerhandler";
    public static final String KEY_HOOK_THREAD_POOL = "hookthreadpool";
    public static final String KEY_HOOK_HANDLER_THREAD = "hookhandlerthread";
    public static final String KEY_HOOK_ONE_THREAD = "hookonethread";

    /**
     * The default passed is false, so before SettingFlags.init this getter, like every other here,
     * returns false.
     */
    public static boolean isNewTaskExecuteEnable() {
        return SettingFlags.getBoolean(KEY_NEW_TASK_EXECUTE, false);
    }

    public static boolean isNewTaskPriorityEnable() {
        return SettingFlags.getBoolean(KEY_NEW_TASK_PRIORITY, false);
    }

    public static boolean isUseBgTimerHandlerEnable() {
        return SettingFlags.getBoolean(KEY_USE_BG_TIMER_HANDLER, false);
    }

    /**
     * HookThreadPool.takeOverAndroidThreadPool does nothing unless this is true when it is called.
     */
    public static boolean isHookThreadPoolEnable() {
        return SettingFlags.getBoolean(KEY_HOOK_THREAD_POOL, false);
    }

    public static boolean isHookHandlerThreadEnable() {
        return SettingFlags.getBoolean(KEY_HOOK_HANDLER_THREAD, false);
    }

    public static boolean isHookOneThreadEnable() {
        return SettingFlags.getBoolean(KEY_HOOK_ONE_THREAD, false);
    }
}
