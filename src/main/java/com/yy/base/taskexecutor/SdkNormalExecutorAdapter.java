/*
 * Limits how many runnables run at once by queueing them in submission order and sending them to
 * YYTaskExecutor only while fewer than the limit are active. Each runnable is wrapped in a
 * ProtoRunnable whose completion lowers the active count and pulls the next queued entry, so the
 * queue drains itself without a dispatcher thread. The queue is guarded by this object's monitor,
 * while the active count is atomic and reserved under the same lock.
 */
package com.yy.base.taskexecutor;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.HardwareUtils;
import com.yy.base.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 限制并发任务数的Executor，任务最终交给YYTaskExecutor执行
 */
public class SdkNormalExecutorAdapter implements Executor {
    /**
     * Default limit for adapters built with a limit of zero or less.
     */
    private static int MAX_CONCURRENCY_TASKS = 6;

    static {
        // 12 on four or more cores, otherwise 6; with the new-executor switch on it becomes 6 only
        // with four or more cores and sPhoneType above 1, otherwise 3.
        MAX_CONCURRENCY_TASKS = HardwareUtils.getCpuCoreCount() >= 4 ? 12 : 6;
        if(PageResponse.isNewTaskExecuteEnable()) {
            MAX_CONCURRENCY_TASKS = HardwareUtils.getCpuCoreCount() >= 4 && RuntimeContext.sPhoneType > 1 ? 6 : 3;
        }
    }

    private int mMaxConcurrencyTasks;
    private String mSdkDes;
    private AtomicInteger mCurrentActiveTasks = new AtomicInteger(0);
    private ArrayList<ProtoRunnable> mRunnablesToPost = new ArrayList<ProtoRunnable>(0);

    public SdkNormalExecutorAdapter(int maxConcurrencyTasks, String sdkDes) {
        mMaxConcurrencyTasks = maxConcurrencyTasks;
        mSdkDes = sdkDes;
        // For example, a limit of 0 on an 8-core device with the switch off becomes 12.
        if (mMaxConcurrencyTasks <= 0) {
            mMaxConcurrencyTasks = MAX_CONCURRENCY_TASKS;
        }
        if (StringUtils.isEmpty(mSdkDes)) {
            mSdkDes = "SdkNormalExecutorAdapter";
        }
    }

    public void execute(Runnable task) {
        // -1 means no explicit priority, and executeNext then uses the plain execute.
        execute(task, -1);
    }

    public void execute(Runnable task, int priority) {
        synchronized (this) {
            mRunnablesToPost.add(new ProtoRunnable(task, priority));
        }
        executeNext();
    }

    /**
     * Finds only runnables still waiting in the queue, compared by identity; ones already handed
     * on are not reported.
     */
    public boolean isTaskToRun(Runnable task) {
        synchronized (this) {
            if (mRunnablesToPost.size() > 0) {
                for (ProtoRunnable r : mRunnablesToPost) {
                    if(r.mRunnable == task) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called from the wrapper on the pool thread, so freeing the slot also starts the next task
     * from there.
     */
    private void onTaskFinished(ProtoRunnable runnable) {
        mCurrentActiveTasks.decrementAndGet();
        executeNext();
    }

    private void executeNext() {
        ProtoRunnable myRunnable = null;
        synchronized (this) {
            // The slot is reserved under the lock and the submission happens outside it, so two
            // callers can never both fill the last slot.
            if (mRunnablesToPost.size() > 0
                    && mCurrentActiveTasks.get() < mMaxConcurrencyTasks) {
                myRunnable = mRunnablesToPost.get(0);
                mRunnablesToPost.remove(0);
                if (myRunnable != null) {
                    mCurrentActiveTasks.incrementAndGet();
                }
            }
        }
        if (myRunnable != null) {
            // Tasks with a set priority go through the priority overload, and the others through
            // the plain execute.
            if(myRunnable.getPriority() !=  -1) {
                YYTaskExecutor.execute(myRunnable, 0, myRunnable.getPriority());
            } else {
                YYTaskExecutor.execute(myRunnable);
            }
        }
    }

    /**
     * Only the first queued entry that holds this runnable, compared by identity, is removed; work
     * already submitted keeps running and keeps its slot.
     */
    public void remove(Runnable task) {
        ProtoRunnable itemFind = null;
        synchronized (this) {
            if (mRunnablesToPost.size() > 0) {
                for (ProtoRunnable item : mRunnablesToPost) {
                    if(item.mRunnable == task) {
                       itemFind = item;
                       break;
                    }
                }
                if(itemFind != null) {
                    mRunnablesToPost.remove(itemFind);
                }
            }
        }
        if(itemFind != null) {
             // The wrapper removed here never reached YYTaskExecutor through this adapter, since
             // dequeued entries are no longer in the list.
             YYTaskExecutor.removeTask(itemFind);

         }
    }

    private class ProtoRunnable implements Runnable {
        private Runnable mRunnable;
        /**
         * -1 marks a task with no explicit priority.
         */
        private int priority = -1;

        public ProtoRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        public ProtoRunnable(Runnable runnable, int priority) {
            mRunnable = runnable;
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }

        public void run() {
            // Keeps the catch block from freeing the slot a second time when logging after the
            // finish signal throws.
            boolean finished = false;
            try {
                if (mRunnable != null) {
                    mRunnable.run();
                }
                // The finish is signalled before any logging, so the slot frees up even if the
                // debug log path is slow. It is signalled once, even if what follows throws.
                finished = true;
                onTaskFinished(this);
                if(RuntimeContext.sIsDebuggable && mRunnable != null) {
                    synchronized (SdkNormalExecutorAdapter.this) {
                        if(MLog.isLogLevelBlowInfo()) {
                            MLog.info(mSdkDes, "onTaskFinished:" + mRunnable + "  RunnablesToPost" + mRunnablesToPost.size());
                        }
                    }
                }
            } catch (Throwable e) {
                // Frees the slot when the wrapped runnable threw, so a failing task does not lower
                // the limit for good.
                if (!finished) {
                    onTaskFinished(this);
                }
                if(MLog.isLogLevelBlowInfo()) {
                    MLog.info(mSdkDes, "onTaskFinished:" + mRunnable + " error:" + e);
                }
                // Rethrown so the executor running this wrapper still sees the failure.
                throw e;
            }
        }

        @Override
        public String toString() {
            return "ProtoRunnable{" +
                    "mRunnable=" + mRunnable +
                    ", priority=" + priority +
                    '}';
        }
    }
}
