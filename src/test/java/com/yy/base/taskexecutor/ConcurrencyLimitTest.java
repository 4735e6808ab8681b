/*
 * The tests share two atomic counters. counted wraps each task so that it raises running, records
 * the peak in mostAtOnce, notes its start order, sleeps 20 ms and then releases its count. The
 * first test fills a SdkNormalExecutorAdapter while one task blocks a slot, then checks start
 * order, peak and removal. The second gives 30 tasks to SharedPreferencesExecutor and checks that
 * all ran within a core-dependent limit.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.TestHost;
import com.yy.base.utils.HardwareUtils;
import com.yy.base.utils.SharedPreferencesExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SdkNormalExecutorAdapter and SharedPreferencesExecutor: limits on how many tasks run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ConcurrencyLimitTest {

    /**
     * JUnit builds a new instance for each test method, so both counters start at zero in every
     * test.
     */
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostAtOnce = new AtomicInteger();

    @Before
    public void setUp() {
        TestHost.start();
    }

    private Runnable counted(List<Integer> started, int n, CountDownLatch done) {
        return () -> {
            // accumulateAndGet with max keeps the highest count seen at one time; for example,
            // running going 1, 2, 1 leaves mostAtOnce at 2.
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            started.add(n);
            try {
                // The 20 ms sleep keeps tasks running at the same time, so the peak shows how many
                // the executor let run at once.
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
            running.decrementAndGet();
            done.countDown();
        };
    }

    @Test
    public void sdkAdapterRunsAtMostNInOrderAndDropsRemoved() throws Exception {
        // The first task below holds one of the two slots until release, leaving one slot for the
        // counted tasks; that is why the expected peak is 1.
        SdkNormalExecutorAdapter adapter = new SdkNormalExecutorAdapter(2, "test");
        List<Integer> started = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        adapter.execute(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // This task must give its slot back after throwing; otherwise the counted tasks could not
        // start and done would time out.
        adapter.execute(() -> {
            throw new IllegalStateException("boom");
        });
        for (int i = 0; i < 4; i++) {
            // Task 3 is given THREAD_PRIORITY_HIGH and the others -1, yet the expected start order
            // is still 0, 1, 2, 3.
            adapter.execute(counted(started, i, done), i == 3 ? YYTaskExecutor.THREAD_PRIORITY_HIGH : -1);
        }
        Runnable removed = () -> started.add(-1);
        adapter.execute(removed);
        // A task counts as waiting to run until it is removed, and the removed task must never add
        // -1 to started.
        assertTrue(adapter.isTaskToRun(removed));
        adapter.remove(removed);
        assertFalse(adapter.isTaskToRun(removed));
        // One slot stays taken by the first task; the one that threw gave its slot back.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Release comes only after the counted tasks finish, so the blocking task holds its slot
        // for the whole run.
        release.countDown();
        assertEquals(List.of(0, 1, 2, 3), started);
        assertEquals(1, mostAtOnce.get());
    }

    @Test
    public void sharedPreferencesExecutorRunsEveryTaskWithinItsLimit() throws Exception {
        SharedPreferencesExecutor executor = new SharedPreferencesExecutor();
        int tasks = 30;
        List<Integer> started = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(tasks);
        for (int i = 0; i < tasks; i++) {
            // addTask is expected to accept every one of the 30 tasks.
            assertTrue(executor.addTask(counted(started, i, done)));
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(tasks, started.size());
        // The bound is 8 when the device has more than four cores and 4 otherwise; for example, a
        // six-core device allows at most 8 at once.
        assertTrue(mostAtOnce.get() <= (HardwareUtils.getCpuCoreCount() > 4 ? 8 : 4));
    }
}
