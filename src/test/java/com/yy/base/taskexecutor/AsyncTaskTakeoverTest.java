/*
 * Turns the thread-pool hook switch on, then expects a runnable given straight to
 * AsyncTask.THREAD_POOL_EXECUTOR to run in the same pool as a YYTaskExecutor task. The two threads
 * are compared by the part of their names before "-t-".
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.yy.base.TestHost;
import com.yy.base.tmp.PageResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTakeoverTest {

    private static String poolOf(String threadName) {
        // Cuts the name at the last "-t-", so a name "pool-t-3" gives "pool". A name without "-t-"
        // throws, because lastIndexOf returns -1.
        return threadName.substring(0, threadName.lastIndexOf("-t-"));
    }

    @Test
    public void asyncTaskWorkRunsOnYYTaskExecutorPool() throws Exception {
        TestHost.start(PageResponse.KEY_HOOK_THREAD_POOL);
        String[] names = new String[2];
        CountDownLatch ran = new CountDownLatch(2);
        YYTaskExecutor.execute(() -> {
            names[0] = Thread.currentThread().getName();
            ran.countDown();
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            names[1] = Thread.currentThread().getName();
            ran.countDown();
        });
        // The wait is bounded at 5 s, so a task that never runs fails the test instead of hanging
        // it.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(poolOf(names[0]), poolOf(names[1]));
    }
}
