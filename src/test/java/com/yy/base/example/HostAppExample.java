package com.yy.base.example;

import android.app.Application;
import android.widget.Toast;

import com.yy.base.TestHost;
import com.yy.base.env.RuntimeContext;
import com.yy.base.taskexecutor.IQueueTaskExecutor;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host app under Robolectric: sets RuntimeContext, calls SettingFlags.init, then uses
 * the library and prints what came back. Run it with: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Context is set and SettingFlags.init called before any library call, the order a host
        // app must keep.
        RuntimeContext.sApplicationContext = app;
        RuntimeContext.sPackageName = app.getPackageName();
        SettingFlags.init(app);

        // A background task with a callback on the main thread.
        final String[] worker = new String[1];
        final String[] callback = new String[1];
        // Each task records the name of the thread it ran on, so the printout shows where each
        // part ran.
        YYTaskExecutor.execute(() -> worker[0] = Thread.currentThread().getName(),
                () -> callback[0] = Thread.currentThread().getName());
        // Robolectric runs the main looper only when asked.
        TestHost.idleMainUntil(() -> callback[0] != null);
        System.out.println("background task ran on " + worker[0] + ", its callback on " + callback[0]);

        // A serial queue keeps the order its tasks were given in.
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        // Tasks add from pool threads, so the list has to take concurrent writes.
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(5);
        // On a serial queue the expected printout is [1, 2, 3, 4, 5].
        for (int i = 1; i <= 5; i++) {
            final int n = i;
            queue.execute(() -> {
                order.add(n);
                done.countDown();
            }, 0);
        }
        done.await(5, TimeUnit.SECONDS);
        System.out.println("serial queue ran " + order);

        // A toast from the main thread.
        ToastUtils.showToast(app, "Hello from yy-base", Toast.LENGTH_SHORT);
        // Robolectric keeps the toast instead of drawing it, so its text can be read back.
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
    }
}
