/*
 * Runs submitted Runnables on the shared YYTaskExecutor pools while capping how many of them run
 * at once. addTask wraps each task and appends it to a FIFO list, then executeNext moves the head
 * into a pool only while the active count is under the static limit. Each wrapper, when its task
 * ends normally or by throwing, decrements the count and calls executeNext again, so queued tasks
 * start one by one as slots free up. The list is guarded by the instance monitor, and the count is
 * an AtomicInteger.
 */
package com.yy.base.utils;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.YYTaskExecutor;
import com.yy.base.tmp.PageResponse;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SharedPreferencesExecutor {

    private static final String Tag = "SharedPreferencesExecutor";

    /**
     * 最大并发任务数
     */
    private static int MAX_CONCURRENCY_TASKS;

    /**
     * 核数大于4的设备，则可以用上8个后台线程，否则只能用4个后台线程。
     */
    static {
        // Worked values: 6 cores gives 8 and 4 cores gives 4. The block below can lower this.
        MAX_CONCURRENCY_TASKS = HardwareUtils.getCpuCoreCount() > 4 ? 8 : 4;

        if (PageResponse.isNewTaskExecuteEnable()) {
            // With the new task executor enabled, the limit drops to 4 only when there are more
            // than 4 cores and sPhoneType is above 1. Otherwise it is 2, so 6 cores with
            // sPhoneType 1 gives 2.
            MAX_CONCURRENCY_TASKS = (HardwareUtils.getCpuCoreCount() > 4 && RuntimeContext.sPhoneType > 1)
                    ? 4 : 2;
        }
    }

    /**
     * 等待执行的异步子任务集合
     */
    private ArrayList<SharedPreferencesRunnable> mRunnablesToPost;

    /**
     * 正在异步执行的任务数
     */
    private AtomicInteger mCurrentActiveTasks;

    public SharedPreferencesExecutor() {
        // Starts at zero. It is raised only in executeNext when a task is taken, and lowered only
        // in onTaskFinished.
        mCurrentActiveTasks = new AtomicInteger(0);
        mRunnablesToPost = new ArrayList<>();
    }

    /**
     * Add a task, it will execute ASAP. It may be delayed, if CurrentActiveTasks >= MAX_CONCURRENCY_TASKS.
     *
     * @param task: the task's code.
     * @return: add task or not, due to we may be want to limit the queue size ?
     */
    public boolean addTask(Runnable task) {
        // ArrayList is not thread-safe, so it is changed only under this monitor, the same lock
        // executeNext uses.
        synchronized (this) {
            // We can limit the queue size if needed.
            // No limitation yet!
            mRunnablesToPost.add(new SharedPreferencesRunnable(task));
        }

        // Called outside the lock. If the limit is already reached, the task waits in the list
        // until a running task finishes and calls executeNext.
        executeNext();

        // Nothing is rejected, so every call returns true.
        return true;
    }

    /**
     * The callback when a task is finished.
     *
     * @param runnable: the task which is finished.
     */
    private void onTaskFinished(SharedPreferencesRunnable runnable) {
        // The count is lowered before executeNext checks it, so the freed slot can be given to the
        // next queued task.
        mCurrentActiveTasks.decrementAndGet();
        executeNext();
    }

    /**
     * execute next task if need.
     */
    private void executeNext() {

        SharedPreferencesRunnable myRunnable = null;

        // The size check, the removal and the increment happen together under the lock, so two
        // threads cannot both take a slot when only one is free.
        synchronized (this) {
            // 是否还有请求任务可以并发
            if (mRunnablesToPost.size() > 0 && mCurrentActiveTasks.get() < MAX_CONCURRENCY_TASKS) {
                // Tasks start in the order they were added, because the head of the list is taken
                // first.
                myRunnable = mRunnablesToPost.get(0);
                mRunnablesToPost.remove(0);
                if (myRunnable != null) {
                    //有任务并发，使用中任务数+1
                    mCurrentActiveTasks.incrementAndGet();
                }
            }
        }

        // The task is handed to a pool after the lock is released, so the monitor is not held
        // during the executor call.
        if (myRunnable != null) {
            if (PageResponse.isNewTaskExecuteEnable()) {
                YYTaskExecutor.execute(myRunnable, 0L, 0);
            } else {
                if (YYTaskExecutor.getThreadOptAopType() == YYTaskExecutor.AOP_TYPE_USE_OUR_THREAD_AND_USE_HIGH_PRIORITY_POOL) {
                    YYTaskExecutor.getWorkPriorityScheduledThreadPool().execute(myRunnable);
                } else {
                    YYTaskExecutor.execute(myRunnable, 0L, Thread.NORM_PRIORITY);
                }
            }
        }
    }

    /**
     * Unit task
     */
    private class SharedPreferencesRunnable implements Runnable {

        /**
         * The code which will be executed.
         */
        private Runnable mRunnable;

        public SharedPreferencesRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            // The catch also handles Errors, so a slot is released for any failure of the wrapped
            // task.
            try {
                if (mRunnable != null) {
                    if (MLog.isLogLevelBlowInfo()) {
                        MLog.info(Tag, "onTaskStarted, RunnablesToPost:%d", mRunnablesToPost.size());
                    }
                    mRunnable.run();
                }
                // Releasing the slot here lets the next queued task start on another pool thread
                // before this one finishes logging.
                onTaskFinished(this);
                if (RuntimeContext.sIsDebuggable) {
                    if (mRunnable != null) {
                        synchronized (SharedPreferencesExecutor.this) {
                            if (MLog.isLogLevelBlowInfo()) {
                                MLog.info(Tag, "onTaskFinished:" + mRunnable + "  RunnablesToPost" + mRunnablesToPost.size());
                            }
                        }
                    }
                } else {
                    if (mRunnable != null) {
                        if (MLog.isLogLevelBlowInfo()) {
                            MLog.info(Tag, "onTaskFinished, RunnablesToPost:%d", mRunnablesToPost.size());
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Frees the slot, then rethrows so the failure still reaches the pool thread.
                onTaskFinished(this);
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info(Tag, "onTaskFinished:" + mRunnable + " error:" + throwable);
                }
                throw throwable;
            }
        }
    }
}
