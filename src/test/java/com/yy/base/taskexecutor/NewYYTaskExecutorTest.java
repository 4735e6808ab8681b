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
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NewYYTaskExecutorTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    private static class RecordingCallback implements NewYYTaskExecutor.Callback<String> {
        final List<String> events = new CopyOnWriteArrayList<>();
        final RuntimeException failure;

        RecordingCallback(RuntimeException failure) {
            this.failure = failure;
        }

        @Override
        public String doInBackground() {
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
        assertTrue(idleMainUntil(() -> ok.events.size() == 2));
        assertEquals(List.of("work on common", "result on main: true"), ok.events);

        RecordingCallback failing = new RecordingCallback(new IllegalStateException("boom"));
        NewYYTaskExecutor.execute(failing);
        assertTrue(idleMainUntil(() -> failing.events.size() == 2));
        assertEquals(List.of("work on common", "fail boom on main: true"), failing.events);

        RecordingCallback cancelled = new RecordingCallback(null);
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
        idleMainFor(400);
        Thread.sleep(100);
        assertEquals(0, delayed.get());
        idleMainFor(100);
        assertTrue(idleMainUntil(() -> delayed.get() == 1));

        AtomicInteger repeated = new AtomicInteger();
        Runnable tick = repeated::incrementAndGet;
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

    @Test
    public void yyTaskExecutorGoesThroughItWhenSwitchedOn() throws Exception {
        TestHost.setSwitch(PageResponse.KEY_NEW_TASK_EXECUTE, true);
        List<String> events = new CopyOnWriteArrayList<>();
        YYTaskExecutor.execute(() -> events.add(Thread.currentThread().getName().replaceAll("p-\\d+-|-t-\\d+", "")),
                () -> events.add("callback on main: " + YYTaskExecutor.isMainThread()));
        assertTrue(idleMainUntil(() -> events.size() == 2));
        assertEquals(List.of("common", "callback on main: true"), events);

        assertRemovedTaskNeverRuns(r -> YYTaskExecutor.execute(r, 500), YYTaskExecutor::removeTask);
    }
}
