/*
 * Checks ThreadHookHelper's replacements for the Executors factories, the Thread constructors and
 * HandlerThread. With every hook switch off they must behave like the JDK or Android originals. As
 * PageResponse switches are turned on through TestHost, they hand back shared pools, a single
 * shared HandlerThread, or serial execution. Switches are flipped in the middle of tests, so each
 * assertion depends on the switches set above it. KEY_NEW_TASK_EXECUTE and KEY_NEW_TASK_PRIORITY
 * then redirect the same requests to NewYYTaskExecutor's pools.
 */
package com.yy.base.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.yy.base.TestHost;
import com.yy.base.tmp.PageResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadHookHelperTest {

    /**
     * A plain factory, passed so that every overload taking a ThreadFactory is covered as well.
     */
    private static final ThreadFactory FACTORY = Thread::new;

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Waits up to 5 seconds for a submitted countdown, proving the executor really runs work and
     * is not only of the right type.
     */
    private static void assertRuns(ExecutorService pool) throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        pool.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void hookOffGivesWhatExecutorsWould() throws Exception {
        // Each row pairs a helper call with the matching Executors call. With no hook on, both
        // must be of the same class and the helper's executor must run tasks. Both are shut down
        // so their threads do not outlive the test.
        ExecutorService[][] pairs = {
                {ThreadHookHelper.newSingleThreadExecutor(), Executors.newSingleThreadExecutor()},
                {ThreadHookHelper.newSingleThreadExecutor(FACTORY), Executors.newSingleThreadExecutor(FACTORY)},
                {ThreadHookHelper.newFixedThreadPool(2), Executors.newFixedThreadPool(2)},
                {ThreadHookHelper.newFixedThreadPool(2, FACTORY), Executors.newFixedThreadPool(2, FACTORY)},
                {ThreadHookHelper.newCachedThreadPool(), Executors.newCachedThreadPool()},
                {ThreadHookHelper.newCachedThreadPool(FACTORY), Executors.newCachedThreadPool(FACTORY)},
                {ThreadHookHelper.newSingleThreadScheduledExecutor(), Executors.newSingleThreadScheduledExecutor()},
                {ThreadHookHelper.newSingleThreadScheduledExecutor(FACTORY), Executors.newSingleThreadScheduledExecutor(FACTORY)},
                {ThreadHookHelper.newScheduledThreadPool(2), Executors.newScheduledThreadPool(2)},
                {ThreadHookHelper.newScheduledThreadPool(2, FACTORY), Executors.newScheduledThreadPool(2, FACTORY)},
        };
        for (ExecutorService[] pair : pairs) {
            assertEquals(pair[1].getClass(), pair[0].getClass());
            assertRuns(pair[0]);
            pair[0].shutdown();
            pair[1].shutdown();
        }
    }

    @Test
    public void hookOnGivesSharedPools() throws Exception {
        // With KEY_HOOK_THREAD_POOL on, fixed and cached requests collapse onto YYTaskExecutor's
        // thread pool whatever the factory. A scheduled request of size 1 maps to the single
        // scheduled executor and size 4 to the common one.
        TestHost.setSwitch(PageResponse.KEY_HOOK_THREAD_POOL, true);
        assertSame(YYTaskExecutor.getThreadPool(), ThreadHookHelper.newFixedThreadPool(2, FACTORY));
        assertSame(YYTaskExecutor.getThreadPool(), ThreadHookHelper.newCachedThreadPool());
        assertSame(YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor(),
                ThreadHookHelper.newScheduledThreadPool(1));
        assertSame(YYScheduledThreadPoolExecutor.getCommonScheduledThreadPoolExecutor(),
                ThreadHookHelper.newScheduledThreadPool(4, FACTORY));
        assertRuns(ThreadHookHelper.newScheduledThreadPool(4));
        assertRuns(ThreadHookHelper.newSingleThreadScheduledExecutor());

        ExecutorService single = ThreadHookHelper.newSingleThreadExecutor();
        assertTrue(single instanceof YYSingleThreadExecutor);
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(10);
        for (int i = 0; i < 10; i++) {
            final int n = i;
            single.execute(() -> {
                order.add(n);
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), order);

        // Adding KEY_NEW_TASK_EXECUTE moves single, fixed(3) and cached requests to
        // NewYYTaskExecutor's pools. Adding KEY_NEW_TASK_PRIORITY as well sends fixed(3) to the
        // common pool instead of getFixedPool(3).
        TestHost.setSwitch(PageResponse.KEY_NEW_TASK_EXECUTE, true);
        assertSame(NewYYTaskExecutor.getSinglePool(), ThreadHookHelper.newSingleThreadExecutor(FACTORY));
        assertSame(NewYYTaskExecutor.getFixedPool(3), ThreadHookHelper.newFixedThreadPool(3));
        assertSame(NewYYTaskExecutor.getCachePool(), ThreadHookHelper.newCachedThreadPool(FACTORY));
        assertRuns(ThreadHookHelper.newCachedThreadPool());
        TestHost.setSwitch(PageResponse.KEY_NEW_TASK_PRIORITY, true);
        assertSame(NewYYTaskExecutor.getCommonPool(), ThreadHookHelper.newFixedThreadPool(3));
    }

    @Test
    public void createdThreadsRunTheirTarget() throws Exception {
        // The latch reaches zero only if each of the four createYYThread overloads runs its target
        // once when started.
        CountDownLatch ran = new CountDownLatch(4);
        Runnable target = ran::countDown;
        ThreadHookHelper.createYYThread(target).start();
        ThreadHookHelper.createYYThread(target, "named").start();
        ThreadHookHelper.createYYThread(null, target, "grouped").start();
        ThreadHookHelper.createYYThread(null, target, "sized", 0).start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void handlerThreadIsSharedOnlyWithTheHook() throws Exception {
        // With KEY_HOOK_HANDLER_THREAD on, every request returns the same HandlerThread whatever
        // the arguments. A second start() does not throw, as it would on a plain Thread. quit and
        // quitSafely return true, yet the looper keeps taking posts.
        TestHost.setSwitch(PageResponse.KEY_HOOK_HANDLER_THREAD, true);
        HandlerThread shared = ThreadHookHelper.createYYHandlerThread("a");
        assertSame(shared, ThreadHookHelper.createYYHandlerThread("b", 5));
        shared.start();
        shared.start();
        assertTrue(shared.quit());
        assertTrue(shared.quitSafely());
        CountDownLatch ran = new CountDownLatch(1);
        new Handler(shared.getLooper()).post(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // With the switch off, each call builds a fresh, ordinary HandlerThread under the given
        // name.
        TestHost.setSwitch(PageResponse.KEY_HOOK_HANDLER_THREAD, false);
        HandlerThread own = ThreadHookHelper.createYYHandlerThread("a");
        assertNotSame(own, ThreadHookHelper.createYYHandlerThread("a"));
        assertEquals("a", own.getName());
        assertFalse(own instanceof YYHandlerThread);
    }

    @Test
    public void yyThreadRunsOnSerialQueueOnlyWhenHooked() throws Exception {
        TestHost.setSwitch(PageResponse.KEY_HOOK_ONE_THREAD, true);
        // For each of the types 2 and 3, both a YYThread given a target and a subclass overriding
        // run() must execute on a thread whose name contains "YYTaskExecutor". The YYThread
        // objects stay in state NEW, so start() handed the work off instead of starting them.
        for (int type : new int[]{2, 3}) {
            YYTaskExecutor.setThreadOptAopType(type);
            Thread[] runners = new Thread[2];
            CountDownLatch ran = new CountDownLatch(2);
            Thread withTarget = new YYThread(() -> {
                runners[0] = Thread.currentThread();
                ran.countDown();
            });
            Thread overriding = new YYThread() {
                @Override
                public void run() {
                    runners[1] = Thread.currentThread();
                    ran.countDown();
                }
            };
            withTarget.start();
            overriding.start();
            assertTrue(ran.await(5, TimeUnit.SECONDS));
            assertEquals(Thread.State.NEW, withTarget.getState());
            assertEquals(Thread.State.NEW, overriding.getState());
            assertTrue(runners[0].getName().contains("YYTaskExecutor"));
            assertTrue(runners[1].getName().contains("YYTaskExecutor"));
        }

        // Either AOP_TYPE_NONE or turning the switch off must restore normal behaviour, where the
        // thread runs its own target.
        YYTaskExecutor.setThreadOptAopType(YYTaskExecutor.AOP_TYPE_NONE);
        assertRunsOnItself();
        YYTaskExecutor.setThreadOptAopType(2);
        TestHost.setSwitch(PageResponse.KEY_HOOK_ONE_THREAD, false);
        assertRunsOnItself();
    }

    /**
     * Passes only if the target saw this very YYThread as the current thread. join bounds the wait
     * to 5 s.
     */
    private static void assertRunsOnItself() throws Exception {
        Thread[] runner = new Thread[1];
        Thread thread = new YYThread(() -> runner[0] = Thread.currentThread());
        thread.start();
        thread.join(5000);
        assertSame(thread, runner[0]);
    }
}
