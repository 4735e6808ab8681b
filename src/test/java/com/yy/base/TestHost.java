package com.yy.base;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.yy.base.env.RuntimeContext;
import com.yy.base.utils.SettingFlags;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does for a test what the host app does at start: sets RuntimeContext and SettingFlags, with the
 * given switches written on.
 */
public final class TestHost {

    public static Application start(String... switchesOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the library runs, as a host app would at start.
        RuntimeContext.sApplicationContext = app;
        RuntimeContext.sPackageName = app.getPackageName();
        for (String key : switchesOn) {
            // Written into the same file SettingFlags reads, so setSwitch calls made after start
            // also take effect without a new init.
            setSwitch(key, true);
        }
        SettingFlags.init(app);
        return app;
    }

    public static void setSwitch(String key, boolean on) {
        // Mode 0 is Context.MODE_PRIVATE, the mode SettingFlags.init uses; commit writes before
        // returning.
        RuntimeEnvironment.getApplication().getSharedPreferences(SettingFlags.PREF_NAME, 0)
                .edit().putBoolean(key, on).commit();
    }

    /**
     * Runs what is due on the main looper until the condition holds; false after 5 s without it.
     */
    public static boolean idleMainUntil(BooleanSupplier condition) {
        // A wall-clock deadline, so background threads get real time to post their results.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs only what is due now on Robolectric's paused main looper.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives other threads a moment to post before the next pass.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    public static void idleMainFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives a task to schedule, which must hold it for less than a second, takes it back with
     * remove, and checks that it never runs.
     */
    public static void assertRemovedTaskNeverRuns(Consumer<Runnable> schedule, Consumer<Runnable> remove)
            throws InterruptedException {
        boolean[] ran = {false};
        // An array, so the lambda can write the flag.
        Runnable task = () -> ran[0] = true;
        schedule.accept(task);
        remove.accept(task);
        // Moves the looper clock a full second so any main-thread delay under it comes due.
        idleMainFor(1000);
        // A real sleep, so work on other threads has time to run.
        Thread.sleep(100);
        assertFalse(ran[0]);
    }
}
