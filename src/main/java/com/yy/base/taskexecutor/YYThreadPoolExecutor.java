/*
 * Builds ThreadPoolExecutors of four kinds (common, cached, single, or fixed when the type is none
 * of those) through createPool and a Builder. Every kind except single uses
 * YYPriorityPoolBlockingQueue, whose offer refuses a task while the pool can still grow and no
 * thread is idle. ThreadPoolExecutor then adds a thread instead of queuing. execute wraps commands
 * into NewYYTaskExecutor.Task and has a fallback path for rejected tasks. newTaskFor wraps
 * submitted work in LoadTask, which orders by priority and then by submission order. Shutdown
 * calls are ignored, and core threads are kept from timing out.
 */
package com.yy.base.taskexecutor;

import android.os.Process;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.utils.HardwareUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class YYThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "YYThreadPoolExecutor";
    
    private final BlockingQueue<Runnable> mWorkQueue;
    
    /**
     * Limits depend on cores and phone class. With more than 4 cores and sPhoneType above 1,
     * common gets 20 and cached 64. Otherwise super-low phones get 8 and 16, and all others get 15
     * and 32.
     */
    private static final int CPU_COUNT =
            HardwareUtils.getCpuCoreCount();

    private static final long KEEP_ALIVE_TIME_MS;
    private static final long CACHE_KEEP_ALIVE_TIME_MS;
    private static final int MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT;
    private static final int MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT;
    static {
        KEEP_ALIVE_TIME_MS = TimeUnit.SECONDS.toMillis(30);
        CACHE_KEEP_ALIVE_TIME_MS = TimeUnit.SECONDS.toMillis(60);
        MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT = CPU_COUNT > 4 && RuntimeContext.sPhoneType > 1 ? 20 :
                RuntimeContext.isPhoneSuperLow() ? 8 : 15;
        MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT = CPU_COUNT > 4 && RuntimeContext.sPhoneType > 1 ? 64 :
                RuntimeContext.isPhoneSuperLow() ? 16 : 32;
    }

    /**
     * Filled on first use by calculateBestCommonThreadCount. Its inputs are static finals, so
     * every computation gives the same value.
     */
    private static int bestCommonThreadCount = 0;

    public static ExecutorService createPool(final int type) {
        return createPool(type, PriorityHelper.getAdjustPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    //priority线程的优先级
    public static ExecutorService createPool(final int type, final int priority) {
        // For the default branch, type is also the thread count. Any value other than COMMON,
        // CACHED or SINGLE becomes a fixed pool with that many threads.
        switch (type) {
            case NewYYTaskExecutor.ExecutorType.COMMON:
                return newCommonBuilder(type, priority).build();
            case NewYYTaskExecutor.ExecutorType.CACHED:
                return newCachedBuilder(type, priority).build();
            case NewYYTaskExecutor.ExecutorType.SINGLE:
                return newSingleBuilder(type, priority).build();
            default:
                return newFixedBuilder(type, priority).build();
        }
    }

    /**
     * Core and max are equal, so the pool keeps a constant thread count. Threads idle for 30 s are
     * released only above core, which cannot happen here.
     */
    private static Builder newCommonBuilder(final int type, final int priority) {
        return new Builder(type)
                .setCoreThreadCount(calculateBestCommonThreadCount())
                .setMaxThreadCount(calculateBestCommonThreadCount())
                .setPriority(priority)
                .setThreadTimeoutMillis(KEEP_ALIVE_TIME_MS);
    }

    /**
     * Paired in build with an unbounded LinkedBlockingQueue, so tasks run one at a time in FIFO
     * order. The timeout stays at 0.
     */
    private static Builder newSingleBuilder(final int type, final int priority) {
        return new Builder(type)
                .setCoreThreadCount(1)
                .setPriority(priority)
                .setMaxThreadCount(1);
    }

    /**
     * No core threads, 60 s idle timeout, and a queue capacity of 0 through
     * tryAddNonCoreThreadFirst. Busy pools grow up to the cached maximum before anything is
     * queued.
     */
    private static Builder newCachedBuilder(final int type, final int priority) {
        return new Builder(type)
                .setCoreThreadCount(0)
                .setMaxThreadCount(MAXIMUM_AUTOMATIC_CACHE_CORE_THREAD_COUNT)
                .setThreadTimeoutMillis(CACHE_KEEP_ALIVE_TIME_MS)
                .setPriority(priority)
                .tryAddNonCoreThreadFirst(true);
    }

    private static Builder newFixedBuilder(final int type, final int priority) {
        // Core and max = type. The queue has unbounded capacity and offer never refuses, so only
        // core threads can give the pool its size.
        return  new Builder(type)
                .setCoreThreadCount(type)
                .setMaxThreadCount(type)
                .setPriority(priority)
                .allowCoreThreadTimeOut(true);
    }

    /**
     * Takes the lower of 2×CPU_COUNT+5 and the common cap. For example, 4 cores on an ordinary
     * phone gives min(15, 13) = 13, and 8 cores with sPhoneType 2 gives min(20, 21) = 20.
     */
    private static int calculateBestCommonThreadCount() {
        if (bestCommonThreadCount == 0) {
            bestCommonThreadCount = Math.min(MAXIMUM_AUTOMATIC_COMMON_THREAD_COUNT, (CPU_COUNT << 1) + 5);
        }
        return bestCommonThreadCount;
    }

    /**
     * ThreadPoolExecutor reads a false from offer as "try adding a non-core thread" and rejects
     * only if that also fails. This queue uses the rule to grow the pool ahead of queuing.
     */
    private static final class YYPriorityPoolBlockingQueue extends PriorityBlockingQueue<Runnable> {

        /**
         * Creates a {@code PriorityBlockingQueue} with the default initial
         * capacity (11) that orders its elements according to their
         * {@linkplain Comparable natural ordering}.
         */
        YYPriorityPoolBlockingQueue() {
        }

        YYPriorityPoolBlockingQueue(boolean tryAddNonCoreThreadFirst) {
            if (tryAddNonCoreThreadFirst){
                mCapacity = 0;
            }
        }

        YYPriorityPoolBlockingQueue(final int newCapacity) {
            mCapacity = newCapacity;
        }

        private static final long serialVersionUID = -8433631594405999454L;

        private volatile YYThreadPoolExecutor mPool;
        /**
         * Default is no limit. It is 0 when the non-core-first constructor receives true, so a
         * task waits in the queue only while a thread is idle or the pool is full.
         */
        private int mCapacity = Integer.MAX_VALUE;

        @Override
        public boolean offer(@NonNull Runnable runnable) {
            // mPool is read here before any null check. The executor constructor sets it before
            // the pool can receive a task.
            int poolSize = mPool.getPoolSize();
            // 如果队列为空且所有线程都在忙的话，那么肯定是要申请新的线程的（未到最大线程数时）
            if (isEmpty() && mPool.getActiveCount() >= poolSize && poolSize < mPool.getMaximumPoolSize()) {
                return false;
            }

            // 1.有空闲的线程（边界条件也是新建线程），放到queue里等待执行
            // 如果 poolSize < core_size 每次都会新建线程
            // 如果 poolSize >= core_size && poolSize < max_size 有空闲的线程去获取任务执行，没有的话创建新的线程
            if (mPool != null && mPool.getActiveCount() < poolSize) {
                return super.offer(runnable);
            }

            // 2.无空闲线程，队列未满，放到queue里等待执行
            if (mCapacity > size() || mPool == null || poolSize >= mPool.getMaximumPoolSize()) {
                return super.offer(runnable);
            }

            // 3.无空闲线程，队列已满，无法执行
            return false;
        }
    }

    /**
     * The queue is linked back to this pool because its offer reads live pool counts. mWorkQueue
     * is kept for the rejection fallback in execute.
     */
    @VisibleForTesting
    YYThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                         long keepAliveTime, TimeUnit unit,
                         BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        if (workQueue instanceof YYPriorityPoolBlockingQueue) {
            ((YYPriorityPoolBlockingQueue)workQueue).mPool = this;
        }
        mWorkQueue = workQueue;
    }

    public static final class Builder {

        private int type;

        // 核心线程数
        private int corePoolSize;

        // 最大线程数
        private int maximumPoolSize;

        // 针对非核心线程
        private long threadTimeoutMillis = 0;

        private boolean allowCoreThreadTimeOut;

        private int priority = Process.THREAD_PRIORITY_BACKGROUND;

        private boolean tryAddNonCoreThreadFirst;


        Builder(int type) {
            this.type = type;
        }

        /**
         * see{@link ThreadPoolExecutor#allowCoreThreadTimeOut(boolean)}
         */
        public Builder allowCoreThreadTimeOut(boolean allowCoreThreadTimeOut) {
            this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
            return this;
        }

        public Builder tryAddNonCoreThreadFirst(boolean tryAddNonCoreThreadFirst) {
            this.tryAddNonCoreThreadFirst = tryAddNonCoreThreadFirst;
            return this;
        }


        public Builder setThreadTimeoutMillis(long threadTimeoutMillis) {
            this.threadTimeoutMillis = threadTimeoutMillis;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setCoreThreadCount(@IntRange(from = 0)int coreThreadCount) {
            this.corePoolSize = coreThreadCount;
            return this;
        }

        public Builder setMaxThreadCount(@IntRange(from = 1) int maxThreadCount) {
            this.maximumPoolSize = maxThreadCount;
            return this;
        }


        /**
         * SINGLE gets the FIFO LinkedBlockingQueue. Every other type gets the priority queue, with
         * capacity 0 when tryAddNonCoreThreadFirst is set. Threads are named by getPrefixByType.
         */
        public YYThreadPoolExecutor build() {
            YYThreadPoolExecutor poolExecutor;
            if (type == NewYYTaskExecutor.ExecutorType.SINGLE) {
                poolExecutor = new YYThreadPoolExecutor(corePoolSize,
                        maximumPoolSize,
                        threadTimeoutMillis,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        new DefaultNewThreadFactory(getPrefixByType(), priority));
            } else {
                poolExecutor = new YYThreadPoolExecutor(corePoolSize,
                        maximumPoolSize,
                        threadTimeoutMillis,
                        TimeUnit.MILLISECONDS,
                        new YYPriorityPoolBlockingQueue(tryAddNonCoreThreadFirst),
                        new DefaultNewThreadFactory(getPrefixByType(), priority));
            }
            return poolExecutor;
        }

        /**
         * Other types show their number, so a type of 3 that matches no named constant gives
         * "fixed(3)".
         */
        private String getPrefixByType() {
            if (type == NewYYTaskExecutor.ExecutorType.SINGLE) {
                return "single";
            }
            if (type == NewYYTaskExecutor.ExecutorType.CACHED) {
                return "cached";
            }
            if (type == NewYYTaskExecutor.ExecutorType.COMMON){
                return "common";
            }
            return "fixed(" + type + ")";
        }
    }

    /**
     * Future task ordered by priority first, then by submission order.
     */
    static class LoadTask<T> extends FutureTask<T> implements Prioritized, Comparable<Prioritized> {

        private final int priority;
        private final int order;

        /**
         * A runnable that does not implement Prioritized gets THREAD_PRIORITY_BACKGROUND.
         */
        LoadTask(final Runnable runnable,final  T result, final int order) {
            super(runnable, result);
            if (runnable instanceof Prioritized) {
                this.priority = ((Prioritized) runnable).getPriority();
            } else {
                this.priority = Process.THREAD_PRIORITY_BACKGROUND;
            }
            this.order = order;
        }

        /**
         * Compares the same two fields as compareTo, so LoadTasks that compare as equal are also
         * equal.
         */
        @Override public boolean equals(Object o) {
            if (o instanceof LoadTask) {
                LoadTask loadTask = (LoadTask) o;
                return order == loadTask.order && priority == loadTask.priority;
            }
            return false;
        }

        @Override public int hashCode() {
            int result = priority;
            result = 31 * result + order;
            return result;
        }

        /**
         * The larger numeric priority sorts to the head of the queue. For example, this 10 against
         * other 0 gives 0 - 10 = -10, so this runs first. Ties go to the lower order: 3 against 5
         * gives -2.
         */
        @Override public int compareTo(@NonNull Prioritized task) {
            int result = task.getPriority() - priority;
            if (result == 0 && task instanceof LoadTask) {
                result = order - ((LoadTask<?>) task).order;
            }
            return result;
        }

        @Override public int getPriority() {
            return priority;
        }
    }


    /**
     * Gives each task built through newTaskFor (the submit path) a rising number that breaks
     * priority ties.
     */
    private final AtomicInteger ordering = new AtomicInteger();

    @Override protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new LoadTask<>(runnable, value, ordering.getAndIncrement());
    }

    @Override
    public void execute(@NonNull Runnable command) {
        if (isShutdown()) {
            return;
        }
        Runnable task = null;
        try {
            // Commands that are not already a NewYYTaskExecutor.Task are wrapped, so every queued
            // element is a Task.
            if (!(command instanceof NewYYTaskExecutor.Task)) {
                task = NewYYTaskExecutor.Task.obtain(command, -9999, null);
            } else {
                task = command;
            }

            super.execute(task);
        } catch (RejectedExecutionException ignore) {
            MLog.error("YYTaskExecutor", "This will not happen!");
            if (task != null) {
                if (!mWorkQueue.offer(task)) {
                    MLog.error("YYTaskExecutor", "can not offer to queue!");
                    NewYYTaskExecutor.execute(task);
                }
            }
        } catch (Throwable t) {
            // Any other failure is logged and swallowed, so callers of execute never see an
            // exception.
            MLog.error("YYTaskExecutor", "execute fail: ", t);
        }
    }

    /**
     * Ignored, so pools keep accepting work and their threads stay alive. shutdownNow interrupts
     * nothing and returns an empty list.
     */
    @Override
    public void shutdown() {
        // do not shutdown
    }

    @Override
    public List<Runnable> shutdownNow() {
        // do not shutdown
        return Collections.emptyList();
    }

    public enum UncaughtThrowableStrategy {
        IGNORE,
        LOG {
            @Override
            protected void handle(Throwable t) {
                MLog.error("YYThreadPoolExecutor", "Request threw uncaught throwable", t);
            }
        },
        /**
         * Runs the base handle, which does nothing, then rethrows the throwable wrapped in a
         * RuntimeException.
         */
        THROW {
            @Override
            protected void handle(Throwable t) {
                super.handle(t);
                throw new RuntimeException(t);
            }
        };

        protected void handle(Throwable t) {
            // just ignore
        }
    }

    /**
     * Always IGNORE, so failures found in afterExecute are dropped.
     */
    private final UncaughtThrowableStrategy uncaughtThrowableStrategy = UncaughtThrowableStrategy.IGNORE;

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // FutureTask keeps a task's exception inside itself. Calling get on a finished,
        // non-cancelled future brings it out without blocking, because isDone was checked first.
        if ((t == null) && (r instanceof Future<?>)) {
            final Future<?> future = (Future<?>) r;
            if (future.isDone() && !future.isCancelled()) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    uncaughtThrowableStrategy.handle(e);
                } catch (ExecutionException e) {
                    uncaughtThrowableStrategy.handle(e);
                }
            }
        }
    }

    // core threads never time out, whatever is requested
    @Override
    public void allowCoreThreadTimeOut(boolean value) {
        super.allowCoreThreadTimeOut(false);
    }
}
