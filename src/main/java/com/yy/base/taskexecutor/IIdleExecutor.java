package com.yy.base.taskexecutor;

/**
 * Runs work when the app is idle.
 */
public interface IIdleExecutor {

    void execute(Runnable r);

    void execute(Runnable r, long delayMills);

    /**
     * @param delayMillsWhileNotIdle how long to wait while the app is busy
     * @param maxWaitMill            the longest wait before it runs anyway
     */
    void execute(Runnable r, long delayMillsWhileNotIdle, long maxWaitMill);

    /**
     * Pairs with the execute methods above, for a task given to one of them.
     */
    void remove(Runnable r);
}
