package com.yy.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SettingFlags;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Does for a test what the host app does at start: sets RuntimeContext and SettingFlags, with the
 * given switches written on.
 */
public final class TestHost {

    public static Application start(String... switchesOn) {
        Application app = RuntimeEnvironment.getApplication();
        RuntimeContext.sApplicationContext = app;
        RuntimeContext.sPackageName = app.getPackageName();
        for (String key : switchesOn) {
            setSwitch(key, true);
        }
        SettingFlags.init(app);
        return app;
    }

    public static void setSwitch(String key, boolean on) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingFlags.PREF_NAME, 0)
                .edit().putBoolean(key, on).commit();
    }

    /**
     * Runs what is due on the main looper until the condition holds; false after 5 s without it.
     */
    public static boolean idleMainUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
