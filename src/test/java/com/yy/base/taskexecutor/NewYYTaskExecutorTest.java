/*
 * Exercises NewYYTaskExecutor under Robolectric, mixing real pool threads with a main looper that
 * TestHost advances by hand through idleMainFor and idleMainUntil. Callbacks are expected to do
 * their work on the pool thread named "common" and to report success or failure on the main
 * thread. Runnables run at once, after a delay, or at a fixed rate until cancelled. A timed-out
 * task must tell its listener without holding up later work. YYTaskExecutor must route through
 * this executor once its switch is on.
 */
package com.yy.base.taskexecutor;

import static com.yy.base.TestHost.assertRemovedTaskNeverRuns;
import static com.yy.base.TestHost.idleMainFor;
import static com.yy.base.TestHost.idleMainUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yy.base.TestHost;
import com.yy.base.taskexecutor.NewYYTaskExecutor.ExecutorType;
import com.yy.base.tmp.PageResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NewYYTaskExecutorTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /**
     * Logs each stage into a copy-on-write list, because doInBackground runs on a pool thread
     * while the other hooks are checked from the main thread. A non-null failure is thrown after
     * the work entry is logged, so a failing run still records where it ran.
     */
    private static class RecordingCallback implements NewYYTaskExecutor.Callback<String> {
        final List<String> events = new CopyOnWriteArrayList<>();
        final RuntimeException failure;

        RecordingCallback(RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public String doInBackground() {
            // The regex strips the pool prefix and the thread suffix, so a worker named
            // "p-1-common-t-2" is logged as "work on common".
            events.add("work on " + Thread.currentThread().getName().replaceAll("p-\\d+-|-t-\\d+", ""));
            if (failure != null) {
                throw failure;
            }
            return "result";
        }

        @Override
        public void onSuccess(String result) {
            events.add(result + " on main: " + YYTaskExecutor.isMainThread());
        }

        @Override
        public void onCancel() {
            events.add("cancel");
        }

        @Override
        public void onFail(Throwable throwable) {
            events.add("fail " + throwable.getMessage() + " on main: " + YYTaskExecutor.isMainThread());
        }
    }

    @Test
    public void callbacksGetResultFailureOrCancel() {
        RecordingCallback ok = new RecordingCallback(null);
        NewYYTaskExecutor.execute(ok);
        // Two events mean both the background entry and the main-thread result have been recorded;
        // the looper has to be idled for the second one to arrive.
        assertTrue(idleMainUntil(() -> ok.events.size() == 2));
        assertEquals(List.of("work on common", "result on main: true"), ok.events);

        RecordingCallback failing = new RecordingCallback(new IllegalStateException("boom"));
        NewYYTaskExecutor.execute(failing);
        assertTrue(idleMainUntil(() -> failing.events.size() == 2));
        assertEquals(List.of("work on common", "fail boom on main: true"), failing.events);

        RecordingCallback cancelled = new RecordingCallback(null);
        // The work is queued with a 500 ms delay and cancelled before it can start. After idling
        // past the delay only "cancel" is logged, which shows that doInBackground never ran.
        NewYYTaskExecutor.executeWithDelay(ExecutorType.COMMON, cancelled, 500);
        NewYYTaskExecutor.cancel(cancelled);
        idleMainFor(1000);
        assertEquals(List.of("cancel"), cancelled.events);
    }

    @Test
    public void runnablesRunOnceAfterDelayOrRepeatUntilCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        NewYYTaskExecutor.execute(runs::incrementAndGet);
        assertTrue(idleMainUntil(() -> runs.get() == 1));

        AtomicInteger delayed = new AtomicInteger();
        NewYYTaskExecutor.executeWithDelay(ExecutorType.COMMON, delayed::incrementAndGet, 500);
        // 400 ms of looper time plus 100 ms of real sleep must still leave the task unrun. Only
        // the final 100 ms of looper time releases it, so the delay is counted on the looper
        // clock.
        idleMainFor(400);
        Thread.sleep(100);
        assertEquals(0, delayed.get());
        idleMainFor(100);
        assertTrue(idleMainUntil(() -> delayed.get() == 1));

        AtomicInteger repeated = new AtomicInteger();
        Runnable tick = repeated::incrementAndGet;
        // Initial delay 0 and period 100 ms: idling 0 gives the first run and 100 more gives the
        // second. After cancel(tick), 500 ms of looper time plus a real sleep must leave the count
        // at 2.
        NewYYTaskExecutor.executeAtFixedRate(ExecutorType.COMMON, tick, 0, 100);
        idleMainFor(0);
        assertTrue(idleMainUntil(() -> repeated.get() == 1));
        idleMainFor(100);
        assertTrue(idleMainUntil(() -> repeated.get() == 2));
        NewYYTaskExecutor.cancel(tick);
        idleMainFor(500);
        Thread.sleep(100);
        assertEquals(2, repeated.get());
    }

    /**
     * Signals started, then blocks until release opens, and retries the wait after every
     * interrupt, so interrupting the thread cannot end the task early. The tests use it to occupy
     * a pool thread.
     */
    private static Runnable holdUntil(CountDownLatch started, CountDownLatch release) {
        return () -> {
            started.countDown();
            while (true) {
                try {
                    release.await();
                    return;
                } catch (InterruptedException ignored) {
                }
            }
        };
    }

    @Test
    public void timedOutTaskTellsItsListenerAndIsNotReusedWhileStillRunning() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        boolean[] timedOut = {false};
        // Wraps the blocker at priority 10 with a 100 ms timeout whose listener sets the flag.
        // Once the task has started, 100 ms of looper time must fire the listener even though the
        // task is still blocked.
        NewYYTaskExecutor.getCommonPool().execute(NewYYTaskExecutor.Task.obtain(holdUntil(started, release), 10, null)
                .setTimeout(100, () -> timedOut[0] = true));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        idleMainFor(100);
        assertTrue(timedOut[0]);

        CountDownLatch secondStarted = new CountDownLatch(1);
        CountDownLatch secondRelease = new CountDownLatch(1);
        Runnable second = holdUntil(secondStarted, secondRelease);
        RecordingCallback next = new RecordingCallback(null) {
            @Override
            public String doInBackground() {
                second.run();
                return super.doInBackground();
            }
        };
        // This callback blocks its own thread first. secondStarted opens while the timed-out task
        // is still held, so the new work was not queued behind it. The order of releases, first
        // then second, checks that the callback still finishes with both events.
        NewYYTaskExecutor.execute(next);
        assertTrue(secondStarted.await(5, TimeUnit.SECONDS));
        release.countDown();
        Thread.sleep(100);
        secondRelease.countDown();
        assertTrue(idleMainUntil(() -> next.events.size() == 2));
    }

    @Test
    public void runnableResubmittedWithDelayBeforeItsFirstRunStartsRunsTwice() throws Exception {
        ExecutorService pool = NewYYTaskExecutor.getSinglePool();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        pool.execute(holdUntil(started, release));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        // The pool thread is held, so both submissions of the same runnable are pending: one with
        // no delay and one with 500 ms. The expected count of 2 shows the delayed resubmission is
        // kept, not merged with the first.
        NewYYTaskExecutor.execute(pool, task, 10, null, 0, 0);
        NewYYTaskExecutor.execute(pool, task, 10, null, 500, 0);
        release.countDown();
        assertTrue(idleMainUntil(() -> runs.get() == 1));
        idleMainFor(500);
        assertTrue(idleMainUntil(() -> runs.get() == 2));
    }

    @Test
    public void yyTaskExecutorGoesThroughItWhenSwitchedOn() throws Exception {
        // With KEY_NEW_TASK_EXECUTE on, the plain YYTaskExecutor entry points must run the task on
        // the "common" pool and the callback on main. Removal through removeTask must also cancel
        // a delayed task.
        TestHost.setSwitch(PageResponse.KEY_NEW_TASK_EXECUTE, true);
        List<String> events = new CopyOnWriteArrayList<>();
        YYTaskExecutor.execute(() -> events.add(Thread.currentThread().getName().replaceAll("p-\\d+-|-t-\\d+", "")),
                () -> events.add("callback on main: " + YYTaskExecutor.isMainThread()));
        assertTrue(idleMainUntil(() -> events.size() == 2));
        assertEquals(List.of("common", "callback on main: true"), events);

        assertRemovedTaskNeverRuns(r -> YYTaskExecutor.execute(r, 500), YYTaskExecutor::removeTask);
    }
}
