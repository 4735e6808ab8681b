/*
 * Forwards debug-tool calls by reflection to plugin classes looked up by name, and only when
 * RuntimeContext.sIsDebuggable was true as this class loaded. Each public method returns at once
 * when disabled. Otherwise it resolves a class with Class.forName, finds a static method by exact
 * signature and invokes it with a null receiver. Any failure, including a plugin class absent from
 * the build, is caught and logged rather than thrown, so callers need no guards of their own.
 */
package com.yy.base.sword;

import android.app.Application;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.utils.DontProguardClass;

import java.lang.reflect.Method;

@DontProguardClass
public class SwordHelper {
    private static final String TAG = "SwordHelper";

    /**
     * Read once during class initialization and never reassigned here, so for the life of the
     * process it decides whether every method below does any work.
     */
    private static boolean ENABLED = RuntimeContext.sIsDebuggable;


    /**
     * Integer codes for the type argument of onFileOperate, handed to the plugin unchanged.
     */
    public final static class FileOptFlag {
        public static final int FILE_COPY = 1;
        public static final int FILE_READ = 2;
        public static final int FILE_WRITE = 3;
        public static final int FILE_MD5 = 4;
        public static final int FILE_UNZIP = 5;
    }


    public static void leakWatch(Object target, String name) {
        if (!ENABLED) {
            return;
        }
        try {
            Class        clazz  = Class.forName("com.yy.sword.plugin.PluginHelper");
            // The parameter types must match the plugin's declaration exactly; a mismatch raises
            // NoSuchMethodException, which the catch below logs.
            Method       method = clazz.getMethod("watch", new Class[]{Object.class, String.class});
            // The receiver is null because watch is static; an exception thrown inside it arrives
            // wrapped in InvocationTargetException and is only logged.
            method.invoke(null, target, name);
            if (MLog.isLogLevelBlowInfo()) {
                MLog.info(TAG, "leakCanary watch : %s", target.getClass().getSimpleName());
            }
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    public static void install(Application context) {
        if (!ENABLED) {
            return;
        }
        try {
            Class  clazz  = Class.forName("com.yy.sword.display.DisplayHelper");
            // Resolved against the declared Application parameter, so a plugin method taking
            // Context would not be found.
            Method method = clazz.getMethod("install", new Class[]{Application.class});
            method.invoke(null, context);
            MLog.debug(TAG, "install sword");
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    public static void showToolPanel() {
        if (!ENABLED) {
            return;
        }
        try {
            Class  clazz  = Class.forName("com.yy.sword.display.DisplayHelper");
            // No parameter types are given, so only a no-argument showToolPanel matches.
            Method method = clazz.getMethod("showToolPanel");
            method.invoke(null);
            MLog.debug(TAG, "showToolPanel");
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    public static void stop() {
        if (!ENABLED) {
            return;
        }
        try {
            Class  clazz  = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("stop");
            method.invoke(null);
            MLog.debug(TAG, "sword stop");
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    public static void destroy() {
        if (!ENABLED) {
            return;
        }
        try {
            Class  clazz  = Class.forName("com.yy.sword.display.DisplayHelper");
            Method method = clazz.getMethod("destroy");
            method.invoke(null);
            MLog.debug(TAG, "sword destroy");
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }

    public static void onFileOperate(int type, String filePath, long size, long costTimeMs) {
        if (!ENABLED) {
            return;
        }
        // Logged before the reflective lookup, so this line appears even when the plugin class
        // cannot be loaded.
        MLog.debug(TAG, "onFileOperate  type=%d, filePath=%s, size=%d, costTime=%d",
                type, filePath, size, costTimeMs);
        try {
            Class  clazz  = Class.forName("com.yy.sword.plugin.PluginHelper");
            Method method = clazz.getMethod("onFileOperate", new Class[]{int.class, String.class, long.class, long.class});
            // The primitives are boxed into the Object varargs, and invoke unboxes them to match
            // int, String, long, long.
            method.invoke(null, type, filePath, size, costTimeMs);
            MLog.debug(TAG, "sword onFileOperate");
        } catch (Exception e) {
            MLog.error(TAG, e);
        }
    }
}
