/*
 * Two shared scheduled pools are reached through static getters: one with a single thread, and one
 * with as many threads as there are CPU cores. Each is built in its own holder class, so a pool is
 * created only on the first call to its getter. Both pools use a keep-alive of 10 seconds.
 */
package com.yy.base.taskexecutor;

import com.yy.base.utils.HardwareUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * A scheduled pool that may be shared by many owners, so shutdown calls are ignored.
 */
public class YYScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    private static final class SingleHolder {
        static final YYScheduledThreadPoolExecutor INSTANCE = new YYScheduledThreadPoolExecutor(1, 1, 10,
                new DefaultNewThreadFactory("single-scheduled"));
    }

    private static final class CommonHolder {
        /**
         * Core and maximum sizes both come from availableProcessors(), for example 8 on an
         * eight-core device. The value is read once, when CommonHolder is loaded.
         */
        static final YYScheduledThreadPoolExecutor INSTANCE = new YYScheduledThreadPoolExecutor(
                HardwareUtils.getCpuCoreCount(), HardwareUtils.getCpuCoreCount(), 10,
                new DefaultNewThreadFactory("common-scheduled"));
    }

    public YYScheduledThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveSeconds,
                                         ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        setMaximumPoolSize(maximumPoolSize);
        // keepAliveSeconds is read as seconds, so the 10 passed by both holders means 10 s.
        setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
    }

    public static YYScheduledThreadPoolExecutor getSingleThreadScheduledExecutor() {
        return SingleHolder.INSTANCE;
    }

    public static YYScheduledThreadPoolExecutor getCommonScheduledThreadPoolExecutor() {
        return CommonHolder.INSTANCE;
    }

    /**
     * Ignoring shutdown keeps a shared instance usable by every other owner after one owner tries
     * to close it.
     */
    @Override
    public void shutdown() {
        // do not shutdown
    }

    /**
     * An empty list is returned because no queued task is drained or cancelled.
     */
    @Override
    public List<Runnable> shutdownNow() {
        // do not shutdown
        return Collections.emptyList();
    }
}
