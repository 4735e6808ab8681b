/*
 * Exercises YYTaskExecutor on the path with all switches off, using real pool threads and a main
 * looper advanced by TestHost. It covers tasks with main-thread callbacks, delayed and removable
 * tasks, serial queues, frequency-limited and idle executors, main-thread posting, and the pools
 * it hands out. Helpers bound every wait at 5 s and can fill a pool's core threads so that new
 * work has to queue.
 */
package com.yy.base.taskexecutor;

import static com.yy.base.TestHost.assertRemovedTaskNeverRuns;
import static com.yy.base.TestHost.idleMainFor;
import static com.yy.base.TestHost.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.opensource.svgaplayer.SVGAExecutorService;
import com.yy.base.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * YYTaskExecutor on the classic path: every PageResponse switch off.
 */
@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    @Before
    public void setUp() {
        TestHost.start();
        // Clears any monitor left by an earlier test, so one test's hooks never see another's
        // tasks.
        YYTaskExecutor.setTaskMonitor(null);
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(5, TimeUnit.SECONDS));
    }

    /**
     * Keeps every core thread of the pool busy until the returned latch is counted down.
     */
    private static CountDownLatch holdCoreThreads(ThreadPoolExecutor pool) throws InterruptedException {
        // One count per core thread makes the helper return only once every core thread is inside
        // a task. Each task gives up after 5 s, so a failing test cannot leave the shared pool
        // blocked.
        CountDownLatch started = new CountDownLatch(pool.getCorePoolSize());
        CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < pool.getCorePoolSize(); i++) {
            pool.execute(() -> {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            });
        }
        await(started);
        return release;
    }

    @Test
    public void backgroundTaskThenCallbackOnMainThread() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // The task must run off the main thread and its callback on main, after it.
        YYTaskExecutor.execute(() -> events.add("task on main: " + YYTaskExecutor.isMainThread()),
                () -> events.add("callback on main: " + YYTaskExecutor.isMainThread()));
        assertTrue(idleMainUntil(() -> events.size() == 2));
        assertEquals(Arrays.asList("task on main: false", "callback on main: true"), events);

        CountDownLatch ran = new CountDownLatch(1);
        // Delay 0 with THREAD_PRIORITY_HIGH must still run.
        YYTaskExecutor.execute(ran::countDown, 0, YYTaskExecutor.THREAD_PRIORITY_HIGH);
        await(ran);
    }

    @Test
    public void throwingTaskReachesMonitorButNotItsCallback() throws Exception {
        List<Runnable> failed = new CopyOnWriteArrayList<>();
        CountDownLatch reported = new CountDownLatch(1);
        // The throwing task must reach the monitor as the same runnable. After 100 ms of looper
        // time its callback must still not have run, so a failed task skips its callback.
        YYTaskExecutor.setTaskMonitor(new MonitorAdapter() {
            @Override
            public void onTaskException(Throwable e, Runnable r) {
                failed.add(r);
                reported.countDown();
            }
        });
        boolean[] callbackRan = {false};
        Runnable task = () -> {
            throw new IllegalStateException("boom");
        };
        YYTaskExecutor.execute(task, () -> callbackRan[0] = true);
        await(reported);
        idleMainFor(100);
        assertEquals(Arrays.asList(task), failed);
        assertFalse(callbackRan[0]);
    }

    @Test
    public void delayedTaskWaitsAndCanBeRemoved() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // With a 1000 ms delay, 900 ms of looper time plus 100 ms of real waiting must not run the
        // task; the last 100 ms of looper time does.
        YYTaskExecutor.execute(ran::countDown, 1000);
        idleMainFor(900);
        assertFalse(ran.await(100, TimeUnit.MILLISECONDS));
        idleMainFor(100);
        await(ran);

        assertRemovedTaskNeverRuns(r -> YYTaskExecutor.execute(r, 500), YYTaskExecutor::removeTask);
    }

    @Test
    public void serialQueueRunsOneAtATimeInOrder() throws Exception {
        // Both queue variants run through the same script.
        for (IQueueTaskExecutor queue : Arrays.asList(YYTaskExecutor.createAQueueExcuter(),
                YYTaskExecutor.createAQueueExcuter(true, false))) {
            List<String> order = new CopyOnWriteArrayList<>();
            AtomicInteger running = new AtomicInteger();
            AtomicInteger mostAtOnce = new AtomicInteger();
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch last = new CountDownLatch(1);
            // "first" blocks the queue, so everything after it is enqueued behind it. Submission
            // order is first, again, throw, a, b, again, last, yet the expected order is first, a,
            // b, again. Resubmitting a still-waiting runnable therefore moves it to the back once
            // instead of running it twice. A task that throws does not stop the queue, and
            // mostAtOnce at 1 shows that no two tasks overlapped.
            Runnable first = () -> {
                order.add("first");
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            };
            Runnable again = () -> order.add("again");
            queue.execute(first, 0);
            queue.execute(again, 0);
            queue.execute(() -> {
                throw new IllegalStateException("boom");
            }, 0);
            for (String name : new String[]{"a", "b"}) {
                queue.execute(() -> {
                    mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
                    order.add(name);
                    running.decrementAndGet();
                }, 0);
            }
            queue.execute(again, 0);
            queue.execute(last::countDown, 0);
            release.countDown();
            await(last);
            assertEquals(Arrays.asList("first", "a", "b", "again"), order);
            assertEquals(1, mostAtOnce.get());
        }
    }

    @Test
    public void serialQueueDelayedTaskJoinsLaterAndRemovalDropsIt() throws Exception {
        // A blocker holds the queue while a queued task and a delayed task are both removed. The
        // expected "now, delayed" shows that removal works on both, and that the surviving 500 ms
        // task joins only after looper time passes, behind "now" even though "now" was submitted
        // later.
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter(false);
        List<String> order = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Runnable waiting = () -> order.add("waiting");
        Runnable delayedAndRemoved = () -> order.add("removed");
        queue.execute(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }, 0);
        queue.execute(waiting, 0);
        queue.execute(() -> order.add("delayed"), 500);
        queue.execute(delayedAndRemoved, 500);
        queue.removeTask(waiting);
        queue.removeTask(delayedAndRemoved);
        queue.execute(() -> order.add("now"), 0);
        release.countDown();
        idleMainFor(500);
        queue.execute(done::countDown, 0);
        await(done);
        assertEquals(Arrays.asList("now", "delayed"), order);
    }

    @Test
    public void serialQueueMovesOnWhenItsHeadIsRemovedBeforeThePoolStartsIt() throws Exception {
        // With every core thread of the shared pool busy, the queue's head is submitted but cannot
        // start. Removing it then must not stall the queue: "next" runs once the cores are freed,
        // and the removed head never does.
        CountDownLatch release = holdCoreThreads(YYTaskExecutor.getThreadPool());
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        List<String> order = new CopyOnWriteArrayList<>();
        Runnable head = () -> order.add("removed head");
        queue.execute(head, 0);
        queue.removeTask(head);
        CountDownLatch done = new CountDownLatch(1);
        queue.execute(() -> {
            order.add("next");
            done.countDown();
        }, 0);
        release.countDown();
        await(done);
        assertEquals(Arrays.asList("next"), order);
    }

    @Test
    public void frequencyLimitRunsNewestOncePerPeriod() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Period 1000 ms on main: the first task runs after idling 0. Two more within the period
        // collapse to the newest, which runs only at the end of the period, absent at 900 ms and
        // present at 1000 ms.
        IFrequencyLimitExecutor onMain = YYTaskExecutor.createAFrequencyLimitExecut(1000, true);
        onMain.execute(() -> ran.add("first on main: " + YYTaskExecutor.isMainThread()));
        idleMainFor(0);
        onMain.execute(() -> ran.add("dropped"));
        onMain.execute(() -> ran.add("newest"));
        idleMainFor(900);
        assertEquals(Arrays.asList("first on main: true"), ran);
        idleMainFor(100);
        assertEquals(Arrays.asList("first on main: true", "newest"), ran);

        CountDownLatch done = new CountDownLatch(2);
        List<String> queued = new CopyOnWriteArrayList<>();
        // The same behaviour on top of a serial queue, which runs off the main thread. The latch
        // of 2 covers the first run and the newest.
        IFrequencyLimitExecutor onQueue = YYTaskExecutor.createAFrequencyLimitExecut(1000,
                YYTaskExecutor.createAQueueExcuter());
        onQueue.execute(() -> {
            queued.add("first on main: " + YYTaskExecutor.isMainThread());
            done.countDown();
        });
        assertTrue(idleMainUntil(() -> queued.size() == 1));
        onQueue.execute(() -> queued.add("dropped"));
        onQueue.execute(() -> {
            queued.add("newest");
            done.countDown();
        });
        idleMainFor(1000);
        await(done);
        assertEquals(Arrays.asList("first on main: false", "newest"), queued);
    }

    @Test
    public void idleExecutorUsesFallbackUntilAProxyIsSet() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        // The fallback idle executor runs work and honours remove. Once a proxy is set, both
        // getters return what it supplies. A later proxy returning null still yields the executor
        // obtained earlier for "tag". Clearing the proxy gives executors other than the proxied
        // one.
        IIdleExecutor fallback = YYTaskExecutor.getDefaultIdleExecutor();
        fallback.execute(ran::countDown);
        await(ran);
        assertRemovedTaskNeverRuns(r -> fallback.execute(r, 500), fallback::remove);

        IIdleExecutor fromProxy = YYTaskExecutor.createAIdleExecutor("proxy");
        YYTaskExecutor.setIdleExecutorProxy(tag -> fromProxy);
        assertSame(fromProxy, YYTaskExecutor.getDefaultIdleExecutor());
        assertSame(fromProxy, YYTaskExecutor.createAIdleExecutor("tag"));
        YYTaskExecutor.setIdleExecutorProxy(tag -> null);
        assertSame(fromProxy, YYTaskExecutor.createAIdleExecutor("tag"));
        YYTaskExecutor.setIdleExecutorProxy(null);
        assertNotSame(fromProxy, YYTaskExecutor.getDefaultIdleExecutor());
        assertNotSame(fromProxy, YYTaskExecutor.createAIdleExecutor("tag"));
    }

    @Test
    public void mainThreadPostsRunThereAndCanBeRemoved() throws Exception {
        // A plain ArrayList is enough because every one of these posts runs on the main thread,
        // which is the test thread. "now" and "idle" run on the first idle. The removed post and
        // the removed idle runnable never run, and the 1000 ms post has run once 11000 ms have
        // been idled.
        List<String> ran = new ArrayList<>();
        YYTaskExecutor.postToMainThread(() -> ran.add("now"));
        YYTaskExecutor.postToMainThread(() -> ran.add("later"), 1000);
        Runnable removedPost = () -> ran.add("removed post");
        Runnable removedIdle = () -> ran.add("removed idle");
        YYTaskExecutor.postToMainThread(removedPost, 500);
        YYTaskExecutor.postIdleRunnableToMainThread(removedIdle);
        YYTaskExecutor.postIdleRunnableToMainThread(() -> ran.add("idle"));
        YYTaskExecutor.removeRunnableFromMainThread(removedPost);
        YYTaskExecutor.removeRunnableFromMainThread(removedIdle);
        idleMainFor(0);
        assertEquals(Arrays.asList("now", "idle"), ran);
        idleMainFor(11000);
        assertEquals(Arrays.asList("now", "idle", "later"), ran);

        assertTrue(YYTaskExecutor.isMainThread());
        boolean[] onMain = {true};
        CountDownLatch ran2 = new CountDownLatch(1);
        YYTaskExecutor.execute(() -> {
            onMain[0] = YYTaskExecutor.isMainThread();
            ran2.countDown();
        });
        await(ran2);
        assertFalse(onMain[0]);

        String[] looperThread = new String[1];
        CountDownLatch posted = new CountDownLatch(1);
        // The looper thread handler must run posts on a thread named "SubThreadHandler".
        YYTaskExecutor.getLooperThreadHandler().post(() -> {
            looperThread[0] = Thread.currentThread().getName();
            posted.countDown();
        });
        await(posted);
        assertEquals("SubThreadHandler", looperThread[0]);
    }

    @Test
    public void handedOutPoolsRunPlainRunnablesWhenCoresAreBusy() throws Exception {
        ThreadPoolExecutor threadPool = YYTaskExecutor.getThreadPool();
        // The pool handed to SVGAExecutorService is this same instance. For each of the three
        // pools, two plain runnables submitted while every core thread is held must both run once
        // the cores are released.
        assertSame(threadPool, SVGAExecutorService.Companion.getExecutorService());
        for (ThreadPoolExecutor pool : Arrays.asList(threadPool, YYTaskExecutor.getScheduledThreadPool(),
                (ThreadPoolExecutor) YYTaskExecutor.getWorkPriorityScheduledThreadPool())) {
            CountDownLatch release = holdCoreThreads(pool);
            CountDownLatch ran = new CountDownLatch(2);
            pool.execute(ran::countDown);
            pool.execute(ran::countDown);
            release.countDown();
            await(ran);
        }
    }
}
