package com.yy.base.taskexecutor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs its tasks one at a time, in the order given, on a YYTaskExecutor serial queue instead of a
 * thread of its own. It may be shared, so shutdown calls are ignored.
 */
public class YYSingleThreadExecutor extends AbstractExecutorService {

    /**
     * Each instance has its own queue, so tasks given to two instances are not ordered against
     * each other.
     */
    private final IQueueTaskExecutor mQueue = YYTaskExecutor.createAQueueExcuter();

    @Override
    public void execute(Runnable command) {
        mQueue.execute(command, 0);
    }

    @Override
    public void shutdown() {
        // do not shutdown
    }

    @Override
    public List<Runnable> shutdownNow() {
        // do not shutdown
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns false at once, since this executor never shuts down; callers never block here.
        return false;
    }
}
