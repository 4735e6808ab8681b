package com.yy.base.taskexecutor;

import android.os.HandlerThread;

import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.DontProguardClass;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

@DontProguardClass
public class ThreadHookHelper {

    private static final String TAG = "ThreadHookHelper";

    /**
     * Every createYYThread overload forwards its arguments unchanged to the matching YYThread
     * constructor. Whether the thread really gets its own OS thread is decided later, in
     * YYThread.start.
     */
    public static Thread createYYThread() {
        return new YYThread();
    }

    public static Thread createYYThread(final Runnable target) {
        return new YYThread(target);
    }

    public static Thread createYYThread(final ThreadGroup group, final Runnable target) {
        return new YYThread(group, target);
    }

    public static Thread createYYThread(final String name) {
        return new YYThread(name);
    }

    public static Thread createYYThread(final ThreadGroup group, final String name) {
        return new YYThread(group, name);
    }

    public static Thread createYYThread(final Runnable target, final String name) {
        return new YYThread(target, name);
    }

    public static Thread createYYThread(final ThreadGroup group, final Runnable target, final String name) {
        return new YYThread(group, target, name);
    }

    public static Thread createYYThread(final ThreadGroup group, final Runnable target, final String name,
                                        final long stackSize) {
        return new YYThread(group, target, name, stackSize);
    }

    /**
     * When the handler-thread hook is on, YYHandlerThread.get ignores the name and returns its one
     * lazily built thread, so different names can give back the same object.
     */
    public static HandlerThread createYYHandlerThread(String name) {
        return YYHandlerThread.get(name);
    }

    public static HandlerThread createYYHandlerThread(String name, int priority) {
        return YYHandlerThread.get(name, priority);
    }


    /**
     * The hook flag is checked first and the new-executor flag second. Hook off gives a fresh
     * Executors single-thread executor, hook on with the new executor gives
     * NewYYTaskExecutor.getSinglePool(), and otherwise a new YYSingleThreadExecutor is made on
     * each call.
     */
    public static ExecutorService newSingleThreadExecutor() {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                return NewYYTaskExecutor.getSinglePool();
            } else {
                return new YYSingleThreadExecutor();
            }
        } else {
            return Executors.newSingleThreadExecutor();
        }
    }

    /**
     * The threadFactory is used only on the fallback path. Both hooked branches give the same
     * result as the no-argument overload.
     */
    public static ExecutorService newSingleThreadExecutor(ThreadFactory threadFactory) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                return NewYYTaskExecutor.getSinglePool();
            } else {
                return new YYSingleThreadExecutor();
            }
        } else {
            return Executors.newSingleThreadExecutor(threadFactory);
        }
    }

    /**
     * Three flags are checked in order: hook, new executor, then priority. For example, hook on,
     * new executor on, priority off and nThreads 4 gives getFixedPool(4). With the new executor
     * off, nThreads is ignored and YYTaskExecutor's shared pool is returned.
     */
    public static ExecutorService newFixedThreadPool(int nThreads) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                if (PageResponse.isNewTaskPriorityEnable()) {
                    return NewYYTaskExecutor.getCommonPool();
                }

                return NewYYTaskExecutor.getFixedPool(nThreads);
            }

            return YYTaskExecutor.getThreadPool();
        }

        return Executors.newFixedThreadPool(nThreads);
    }

    /**
     * Same branching as newFixedThreadPool(int); threadFactory reaches only the Executors
     * fallback.
     */
    public static ExecutorService newFixedThreadPool(int nThreads, ThreadFactory threadFactory) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                if (PageResponse.isNewTaskPriorityEnable()) {
                    return NewYYTaskExecutor.getCommonPool();
                }

                return NewYYTaskExecutor.getFixedPool(nThreads);
            }

            return YYTaskExecutor.getThreadPool();
        }

        return Executors.newFixedThreadPool(nThreads, threadFactory);
    }

    /**
     * Cached requests map to NewYYTaskExecutor's cache pool, or to YYTaskExecutor's pool when the
     * new executor is off. Only the fallback builds a fresh pool.
     */
    public static ExecutorService newCachedThreadPool() {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                return NewYYTaskExecutor.getCachePool();
            }

            return YYTaskExecutor.getThreadPool();
        }

        return Executors.newCachedThreadPool();
    }

    public static ExecutorService newCachedThreadPool(ThreadFactory threadFactory) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                return NewYYTaskExecutor.getCachePool();
            }

            return YYTaskExecutor.getThreadPool();
        }

        return Executors.newCachedThreadPool(threadFactory);
    }

    /**
     * With the hook on, the result comes from
     * YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor() instead of a new executor
     * on each call.
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor() {
        if (PageResponse.isHookThreadPoolEnable()) {
            return YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor();
        }

        return Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * The threadFactory is used only when the hook is off.
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor(ThreadFactory threadFactory) {
        if (PageResponse.isHookThreadPoolEnable()) {
            return YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor();
        }

        return Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    /**
     * Under the hook, corePoolSize only chooses a target: 1 gives the single scheduled executor,
     * and any other value, such as 0 or 8, gives the common scheduled pool. The size itself is
     * honoured only by the fallback.
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (corePoolSize == 1) {
                return YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor();
            }

            return YYScheduledThreadPoolExecutor.getCommonScheduledThreadPoolExecutor();
        }

        return Executors.newScheduledThreadPool(corePoolSize);
    }

    /**
     * Same mapping as newScheduledThreadPool(int); threadFactory reaches only the fallback.
     */
    public static ScheduledExecutorService newScheduledThreadPool(int corePoolSize,
                                                                  ThreadFactory threadFactory) {
        if (PageResponse.isHookThreadPoolEnable()) {
            if (corePoolSize == 1) {
                return YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor();
            }

            return YYScheduledThreadPoolExecutor.getCommonScheduledThreadPoolExecutor();
        }

        return Executors.newScheduledThreadPool(corePoolSize, threadFactory);
    }

    /**
     * These two accessors ignore every PageResponse flag and always return YYTaskExecutor's pools.
     */
    public static ThreadPoolExecutor getThreadPool() {
        return YYTaskExecutor.getThreadPool();
    }

    public static ScheduledThreadPoolExecutor getScheduledThreadPool() {
        return YYTaskExecutor.getScheduledThreadPool();
    }


}
