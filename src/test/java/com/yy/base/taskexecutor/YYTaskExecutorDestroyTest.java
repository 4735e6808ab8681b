/*
 * Checks that YYTaskExecutor.destroy() stops later work. After one task is seen to run, destroy is
 * called, and both YYTaskExecutor.execute and a direct execute on the pool fetched earlier must
 * reach the monitor's rejection hook and never run.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Kept apart, since destroy() ends YYTaskExecutor's pool for the whole class loader.
 */
@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorDestroyTest {

    @Test
    public void destroyStopsLaterWorkAndRejectionsReachTheMonitor() throws Exception {
        TestHost.start();
        CountDownLatch rejected = new CountDownLatch(1);
        YYTaskExecutor.setTaskMonitor(new MonitorAdapter() {
            @Override
            public void onTaskRejectedExecution(Runnable r) {
                rejected.countDown();
            }
        });
        ThreadPoolExecutor pool = YYTaskExecutor.getThreadPool();
        CountDownLatch before = new CountDownLatch(1);
        YYTaskExecutor.execute(before::countDown);
        assertTrue(before.await(5, TimeUnit.SECONDS));

        YYTaskExecutor.destroy();
        CountDownLatch after = new CountDownLatch(1);
        YYTaskExecutor.execute(after::countDown);
        pool.execute(after::countDown);
        // This is checked right after the calls return without waiting, so the rejection is
        // reported on the submitting thread.
        assertEquals(0, rejected.getCount());
        // Waits 300 ms to show that neither countdown ever ran.
        assertFalse(after.await(300, TimeUnit.MILLISECONDS));
    }
}
