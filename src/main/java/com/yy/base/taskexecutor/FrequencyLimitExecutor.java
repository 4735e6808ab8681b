package com.yy.base.taskexecutor;

import android.os.SystemClock;

/**
 * Runs at most one task per mTime ms. A task given when the last run was at least mTime ago runs
 * at once; one given sooner waits until mTime has passed since that run, and a task given while
 * one waits replaces it, so only the newest waiting task runs.
 */
public class FrequencyLimitExecutor implements IFrequencyLimitExecutor {

    private final long mTime;
    private final boolean mRunInMainThread;
    private final IQueueTaskExecutor mTaskExecutor;

    private Runnable mWaitingTask;
    /**
     * 0 means nothing has run yet, so the first task gets no delay.
     */
    private long mLastRunTime = 0;

    private final Runnable mRunWaitingTask = new Runnable() {
        @Override
        public void run() {
            Runnable task;
            synchronized (FrequencyLimitExecutor.this) {
                task = mWaitingTask;
                mWaitingTask = null;
                // Stamped when the run starts, so a long task does not push the next one later.
                mLastRunTime = SystemClock.uptimeMillis();
            }
            // Run outside the lock, so other threads can call execute while it runs.
            task.run();
        }
    };

    public FrequencyLimitExecutor(long time, boolean runInMainThread) {
        this(time, runInMainThread, null);
    }

    public FrequencyLimitExecutor(long time, boolean runInMainThread, IQueueTaskExecutor taskExecutor) {
        mTime = time;
        mRunInMainThread = runInMainThread;
        mTaskExecutor = taskExecutor;
    }

    @Override
    public void execute(Runnable r) {
        long delay;
        synchronized (this) {
            boolean oneWaits = mWaitingTask != null;
            mWaitingTask = r;
            if (oneWaits) {
                // A run is already scheduled; when it fires, it takes r as the waiting task.
                return;
            }
            // Example: mTime 1000, last run at uptime 5000, now 5300, gives a delay of 700. At
            // 6400 it gives -400, clamped to 0.
            delay = mLastRunTime == 0 ? 0 : Math.max(0, mLastRunTime + mTime - SystemClock.uptimeMillis());
        }
        if (mRunInMainThread) {
            YYTaskExecutor.postToMainThread(mRunWaitingTask, delay);
        } else if (mTaskExecutor != null) {
            mTaskExecutor.execute(mRunWaitingTask, delay);
        } else {
            YYTaskExecutor.execute(mRunWaitingTask, delay);
        }
    }
}
