/*
 * Every task a worker takes comes off the priority queue. afterExecute then reads each finished
 * Future, so an exception thrown inside a submitted task reaches the uncaught-throwable strategy
 * instead of staying inside the Future.
 */
package com.yy.base.taskexecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * YYTaskExecutor's pool: its queue orders waiting tasks by priority. Comparable runnables are
 * queued as they are, so remove(runnable) finds them; any other runnable is wrapped as a
 * YYThreadPoolExecutor.LoadTask, first in first out among equal priorities.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Each wrapped task gets the next number from this counter, which breaks ties so that tasks of
     * equal priority leave in the order given.
     */
    private final AtomicInteger ordering = new AtomicInteger();
    private final YYThreadPoolExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy;

    public FifoPriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                          YYThreadPoolExecutor.UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // The PriorityBlockingQueue is unbounded, so offers never fail and the pool does not grow
        // past corePoolSize; the rejection handler is reached once the pool is shut down.
        super(corePoolSize, maximumPoolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(),
                new DefaultNewThreadFactory("YYTaskExecutor"),
                (r, executor) -> YYTaskExecutor.onTaskRejectedExecution(r, executor));
        this.uncaughtThrowableStrategy = uncaughtThrowableStrategy;
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new YYThreadPoolExecutor.LoadTask<>(runnable, value, ordering.getAndIncrement());
    }

    @Override
    public void execute(Runnable command) {
        // PriorityBlockingQueue orders its elements by comparing them, so a runnable that is not
        // Comparable is wrapped first; without the wrapper, inserting it would throw
        // ClassCastException.
        super.execute(command instanceof Comparable ? command : newTaskFor(command, null));
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // For a Future, t is null even when the task threw, because FutureTask catches the
        // exception and get() rethrows it as ExecutionException. Cancelled futures are skipped,
        // since get() would throw CancellationException, which is not caught here.
        if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone() && !((Future<?>) r).isCancelled()) {
            try {
                ((Future<?>) r).get();
            } catch (InterruptedException | ExecutionException e) {
                uncaughtThrowableStrategy.handle(e);
            }
        }
    }
}
