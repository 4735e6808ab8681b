/*
 * Each level method passes a Throwable to android.util.Log only when it is the last of the args. A
 * Throwable in that place still counts as a format argument, and String.format ignores arguments
 * that the pattern has no specifier for. The two-argument error overload uses the throwable's own
 * string as the message.
 */
package com.yy.base.logger;

import android.util.Log;

/**
 * Logs through android.util.Log. A message is formatted only when args are given, and a trailing
 * Throwable argument is logged with its stack.
 */
public class MLog {

    private static final String TAG = "MLog";

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args), throwableOf(args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args), throwableOf(args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args), throwableOf(args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args), throwableOf(args));
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    /**
     * True when info lines are written.
     */
    public static boolean isLogLevelBlowInfo() {
        // The level is checked for the fixed tag "MLog", not for the tag a caller logs under, so
        // one setting covers every caller.
        return Log.isLoggable(TAG, Log.INFO);
    }

    private static String format(String format, Object[] args) {
        // Without args the text is logged as it is, so a message such as "100%" is safe; the same
        // text with args would go through String.format and throw on the stray '%'.
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }

    private static Throwable throwableOf(Object[] args) {
        // For example, info(t, "failed %s", "x", e) logs "failed x" with e's stack, while info(t,
        // "failed %s", e) also attaches e's stack and puts e's string in the message.
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        return (Throwable) args[args.length - 1];
    }
}
