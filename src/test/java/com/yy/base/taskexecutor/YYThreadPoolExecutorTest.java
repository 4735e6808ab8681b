/*
 * Checks YYThreadPoolExecutor.createPool, whose type argument selects the pool, as the thread
 * names show. -3 gives the "common" pool, -2 "cached", -1 "single", and 3 gives "fixed(3)". The
 * single pool ignores shutdown and keeps submission order. Busy fixed and cached pools take on
 * another thread, and a one-thread pool runs queued work by priority.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yy.base.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class YYThreadPoolExecutorTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static String threadOf(ExecutorService pool) throws Exception {
        // Runs a task to read the executing thread's name, bounded at 5 s.
        return pool.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void typesGiveNamedPoolsThatIgnoreShutdown() throws Exception {
        assertTrue(threadOf(YYThreadPoolExecutor.createPool(-3)).matches("p-\\d+-common-t-\\d+"));
        assertTrue(threadOf(YYThreadPoolExecutor.createPool(-2)).matches("p-\\d+-cached-t-\\d+"));
        assertTrue(threadOf(YYThreadPoolExecutor.createPool(3)).matches("p-\\d+-fixed\\(3\\)-t-\\d+"));

        ExecutorService single = YYThreadPoolExecutor.createPool(-1);
        // Neither shutdown call takes effect: isShutdown stays false, and the pool goes on
        // accepting and running the next 20 tasks.
        single.shutdown();
        single.shutdownNow();
        assertFalse(single.isShutdown());
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int n = i;
            single.execute(() -> {
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Each index must hold its own number, so the tasks ran strictly one after another in
        // submission order.
        for (int i = 0; i < 20; i++) {
            assertEquals(i, (int) order.get(i));
        }
        assertTrue(threadOf(single).matches("p-\\d+-single-t-\\d+"));
    }

    @Test
    public void fixedAndCachedPoolsGiveABusyPoolAnotherThread() throws Exception {
        // One thread is held in each pool. The second task running within 2 s shows that fixed(2)
        // and the cached pool both start another thread instead of queuing behind the busy one.
        for (int type : new int[]{2, -2}) {
            ExecutorService pool = YYThreadPoolExecutor.createPool(type);
            CountDownLatch secondRan = new CountDownLatch(1);
            holdOneThread(pool, secondRan);
            pool.execute(secondRan::countDown);
            assertTrue("pool " + type, secondRan.await(2, TimeUnit.SECONDS));
        }
    }

    @Test
    public void busyPriorityPoolRunsHigherPriorityFirst() throws Exception {
        // createPool(1) has its single thread held while priorities 0, 10 and 5 are queued. The
        // expected order 10, 5, 0 shows that waiting tasks are taken highest priority first, not
        // in arrival order.
        ExecutorService pool = YYThreadPoolExecutor.createPool(1);
        CountDownLatch release = new CountDownLatch(1);
        holdOneThread(pool, release);
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int priority : new int[]{0, 10, 5}) {
            NewYYTaskExecutor.execute(pool, () -> {
                order.add(priority);
                done.countDown();
            }, priority, null, 0, 0);
        }
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(10, 5, 0), order);
    }

    /** Keeps one of the pool's threads busy until release opens, and returns once it is. */
    private static void holdOneThread(ExecutorService pool, CountDownLatch release) throws InterruptedException {
        CountDownLatch running = new CountDownLatch(1);
        // The task gives up after 5 s, so a failing test cannot leave the pool's thread blocked.
        pool.execute(() -> {
            running.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(running.await(5, TimeUnit.SECONDS));
    }
}
