/*
 * Runs Runnable or Callback work on thread pools that are cached by type, either at once, after a
 * delay, or repeatedly at a fixed interval, with delays and repeats driven by a timer Handler.
 * Each submission is wrapped in a pooled Task and recorded in static maps keyed by the caller's
 * runnable or callback, so the static cancel methods can find the Task and remove its pending
 * Handler post. A Task moves through an atomic state from NEW to RUNNING and then to one end
 * state, and only the caller that wins that transition runs the work or reports the result.
 * Callback results, failures and cancels are posted through YYTaskExecutor.postToMainThread, and
 * each is followed by onDone, which clears the timeout and may return the Task to the pool.
 */
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.IntRange;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.SystemUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task Executor.
 */
public class NewYYTaskExecutor {

    /**
     * 封装一下，主要对RUNNABLE_TASK_MAP对象使用 不允许在外部使用
     */
    protected static class Task<T> implements Runnable, Prioritized, Comparable<Prioritized> {

        protected final static String TAG = "YYTaskExecutor.Task";

        /**
         * States are ordered so that range checks work: anything above RUNNING has ended, and
         * CANCELLED and above (CANCELLED, INTERRUPTED, TIMEOUT) count as cancelled and keep the
         * task out of the pool.
         */
        private static final int NEW = 0;
        private static final int RUNNING = 1;
        private static final int EXCEPTIONAL = 2;
        private static final int COMPLETING = 3;
        private static final int CANCELLED = 4;
        private static final int INTERRUPTED = 5;
        private static final int TIMEOUT = 6;

        /**
         * Changed by compareAndSet from pool threads and by cancel and timeout under a lock on
         * this same object.
         */
        private final AtomicInteger state = new AtomicInteger(NEW);

        /**
         * Caps the free list; a task recycled while 100 are already pooled is not linked in.
         */
        private static final int MAX_POOL_SIZE = 100;

        /**
         * Global counter handed out under the Task.class lock, so each use of a Task gets a hash
         * code no other use has had.
         */
        private static volatile int HASH_ID = 1;

        private static final Object sPoolSync = new Object();

        // 对象池大小
        private static int sPoolSize = 0;
        /**
         * Head of a singly linked free list threaded through mNext and guarded by sPoolSync.
         */
        private static Task sPool;

        /**
         * True for fixed-rate tasks, which the same Task object runs many times.
         */
        private volatile boolean isSchedule;
        private Callback<T> callback ;
        private Runnable runnable;
        private int priority;// 优先级
        /**
         * The thread currently running this task; cancel and timeout interrupt it, and it is null
         * before the first run.
         */
        private volatile Thread runner;
        private Task mNext; //对象池的指针
        private int hashId; //hashCode用的唯一值
        private OnTimeoutListener mTimeoutListener;
        private long mTimeoutMillis;


        /**
         * Even a freshly built task takes a new hash id, just as a recycled one does in reset.
         */
        public Task() {
            resetHashId();
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return hashId;
        }

        /**
         * The argument's priority minus this one, so the larger number orders first: this at 10
         * against another at 0 gives -10, which puts this first.
         */
        @Override
        public int compareTo(Prioritized loadTask) {
            return loadTask.getPriority() - priority;
        }


        /**
         * Pops the free list head under the lock and falls back to a new Task when the list is
         * empty; the task it returns is already reset by recycle.
         */
        public static Task obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    Task t = sPool;
                    sPool = t.mNext;
                    t.mNext = null;
                    sPoolSize--;
                    return t;
                }
            }
            return new Task();
        }

        /**
         * Sets only the work, callback and priority; schedule and timeout settings are applied
         * afterwards by the caller.
         */
        public static Task obtain(Runnable runnable , int priority , Callback callback) {
            Task task = obtain();
            task.runnable = runnable;
            task.callback = callback;
            task.priority = priority;
            return task;
        }

        /**
         * Resets before taking the lock, so a pooled task never carries an old runnable or
         * callback; above the cap the object is simply left unreferenced.
         */
        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }

        private void reset() {
            callback = null;
            runnable = null;
            isSchedule = false;
            runner = null;
            state.set(NEW);
            // The default priority that the package-level execute overloads pass in.
            priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
            resetHashId();
            mTimeoutMillis = 0;
        }

        /**
         * Read and increment happen together under the class lock, so two tasks never get the same
         * id.
         */
        private void resetHashId() {
            synchronized (Task.class) {
                hashId = HASH_ID;
                HASH_ID++;
            }
        }

        /**
         * Posted on the timer Handler only for one-shot tasks, when a listener is set; it fires
         * only if the task has not finished by then.
         */
        private final Runnable mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // timeout() clears the listener field through onDone, so it is read first.
                final OnTimeoutListener listener = mTimeoutListener;
                if (!isDone() && listener != null) {
                    timeout();
                    listener.onTimeout();
                }
            }
        };

        @Override
        public void run() {
            // Covers a task that has been reset after recycling, so a stale queue entry does
            // nothing.
            if (callback == null && runnable == null) {
                if(RuntimeContext.sIsDebuggable) {
                    MLog.warn(TAG, "task null can not run !!");
                }
                return;
            }

            // Scheduled tasks run many times. The first run claims the task. Later runs only check
            // that the task is still RUNNING, because nothing moves it back to NEW. Each run records
            // its runner and clears it when done, so cancel interrupts only a run in progress.
            if (isSchedule) {
                if (state.get() == NEW) {
                    // first
                    if(!state.compareAndSet(NEW, RUNNING)) {
                        return;
                    }
                    runner = Thread.currentThread();
                    if (mTimeoutListener != null) {
                        MLog.warn(TAG, "Scheduled task doesn't support timeout.");
                    }
                } else {
                    if(state.get() != RUNNING) {
                        return;
                    }
                    runner = Thread.currentThread();
                }
            } else {
                // A one-shot task drops its map entries before it starts, so the same runnable or
                // callback can be submitted again while this run is in progress. Entries that a
                // later submission has put in their place stay.
                if (callback != null && CALLBACK_TASK_MAP.get(callback) == this) {
                    removeCallbackInCache(callback);
                }
                if (runnable != null && RUNNABLE_TASK_MAP.get(runnable) == this) {
                    removeRunnableInCache(runnable);
                }
                // Claims the task; this fails when cancel ran first, so a task cancelled while
                // queued never executes.
                if(!state.compareAndSet(NEW, RUNNING)) {
                    return;
                }
                runner = Thread.currentThread();
                if (mTimeoutListener != null) {
                    // The timeout is counted from the start of execution, not from submission, and
                    // onDone removes it again.
                    getTimerHandler().postDelayed(mTimeoutRunnable, mTimeoutMillis);
                }
            }

            try {

                // -9999 表示不调整线程优先级
                if (priority != -9999) {
                    try {
                        int curPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
                        int setPriority = PriorityHelper.getAdjustPriority(priority, true);

                        if (curPriority != setPriority) {
                            android.os.Process.setThreadPriority(setPriority);
                        }
                    } catch (Throwable t) {
                        MLog.error(TAG, "setThreadPriority threw caught throwable", t);
                    }
                }

                if(callback != null) {
                    final T result = callback.doInBackground();
                    // For a scheduled run, a cancel that came during doInBackground stops this
                    // result from being delivered, and the task stays RUNNING for the next tick.
                    if(isSchedule){
                        runner = null;
                        if(state.get() != RUNNING) {
                            return;
                        }
                        YYTaskExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } else {
                        // Fails when cancel or timeout moved the state first, and then onSuccess
                        // is not posted.
                        if(!state.compareAndSet(RUNNING, COMPLETING)) {
                            return;
                        }
                        YYTaskExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                                // Runs after onSuccess on the same thread, so the task is recycled
                                // only after the callback has used it.
                                onDone();
                            }
                        });
                    }
                } else {
                    if(runnable == null) {
                        MLog.warn(TAG, "task null can not run !!");
                        return;
                    }
                    runnable.run();
                    // Scheduled runnables keep the RUNNING state; the next tick only needs runner
                    // cleared.
                    if(isSchedule){
                        runner = null;
                        return;
                    }
                    // Recycles only if no cancel or timeout took the task while the runnable ran.
                    if (state.compareAndSet(RUNNING, COMPLETING)) {
                        onDone();
                    }
                }
            } catch (InterruptedException ignore) {
                // 被取消后中断
                state.compareAndSet(CANCELLED, INTERRUPTED);
            } catch (final Throwable throwable) {
                // A failure that comes after a cancel or timeout is dropped, because that path has
                // already reported and called onDone.
                if(!state.compareAndSet(RUNNING, EXCEPTIONAL)) {
                    return;
                }

                if (runner != null) {
                    MLog.error(TAG, "thread [%s] fail, error:", runner.getName(), throwable.getMessage());
                }

                // EXCEPTIONAL is below CANCELLED, so the onDone here returns the task to the pool
                // after onFail has been delivered.
                if(callback != null) {
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFail(throwable);
                            onDone();
                        }
                    });
                } else {
                    onDone();
                }

                // 仅在调试模式回调函数中抛出异常，防止线上对功能的影响
                if (RuntimeContext.sIsDebuggable || SystemUtils.isShowEnvSetting()) {
                    // Crashes on the main thread in debug or env-settings builds so the failure
                    // cannot be missed; in other builds only onFail and the log report it.
                    YYTaskExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // 抛到主线程，构造crash 信息
                            throw new RuntimeException(throwable);
                        }
                    });
                }
            }
        }

        /**
         * 取消任务
         * <br>1. 任务执行之前 - 直接回调onCancel
         * <br>2. 任务执行中 - 调用Thread.interrupt方法，标记线程中断
         *
         * @param runnable
         */
        public void cancel(Runnable runnable){
            // Compares by identity, so a pooled Task that now holds other work is left alone.
            if(this.runnable == runnable) {
                cancel();
            }
        }

        public void cancel(Callback callback){
            if(this.callback == callback) {
                cancel();
            }
        }

        public void cancel() {
            cancel(true);
        }

        public void cancel(boolean mayInterruptIfRunning){
            // The lock makes check-then-set atomic between cancel and timeout, so only one of them
            // takes the task out of NEW or RUNNING.
            synchronized (state) {
                // Tasks already completed, failed, cancelled or timed out are left alone, so
                // onCancel is delivered at most once.
                if(state.get() > RUNNING) {
                    return;
                }
                state.set(CANCELLED);
            }

            if (runner != null) {
                MLog.warn(TAG, "thread [%s] cannel", runner.getName());
            }

            // The runner is null for tasks that have not started, and for a scheduled task between
            // runs. Interrupting only reaches code that checks the interrupt flag or blocks.
            if (mayInterruptIfRunning && runner != null) {
                runner.interrupt();
            }

            if(callback != null) {
                YYTaskExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCancel();
                        onDone();
                    }
                });
            } else {
                onDone();
            }
        }

        /**
         * Called only from mTimeoutRunnable, after it has checked that the task is not done.
         */
        private void timeout() {
            if (runner != null) {
                MLog.warn(TAG, "thread [%s] timeout", runner.getName());
            } else {
                MLog.warn(TAG, "thread timeout");
            }

            // TIMEOUT is at or above CANCELLED, so the onDone below does not recycle the task, and
            // isCanceled reports true afterwards.
            synchronized (state) {
                if (state.get() > RUNNING) {
                    return;
                }
                state.set(TIMEOUT);
            }

            if (runner != null) {
                runner.interrupt();
            }

            // Unlike cancel, this reports nothing to the callback; the listener is notified by
            // mTimeoutRunnable right after.
            onDone();
        }

        /**
         * True for cancelled, interrupted and timed-out tasks alike.
         */
        public boolean isCanceled(){
            return state.get() >= CANCELLED;
        }

        public boolean isDone() {
            // The empty case lets a delayed or repeating post stop once the task has been recycled
            // and reset.
            return state.get() > RUNNING || (runnable == null && callback == null);
        }

        // 设置任务超时
        public Task<T> setTimeout(long timeoutInMillis, OnTimeoutListener listener) {
            // Only one-shot tasks use these; a scheduled task logs a warning and never posts the
            // timeout.
            mTimeoutMillis = timeoutInMillis;
            mTimeoutListener = listener;
            return this;
        }

        protected void setSchedule(boolean isSchedule) {
            this.isSchedule = isSchedule;
        }

        /**
         * Removes the pending timeout so it cannot fire against this object after it has been
         * reused from the pool. A cancelled or timed-out task may still be running or waiting in a
         * pool queue, so only a task that ended by itself goes back to the pool.
         */
        protected void onDone() {
            getTimerHandler().removeCallbacks(mTimeoutRunnable);
            mTimeoutListener = null;
            if (state.get() < CANCELLED) {
                recycle();
            }
        }

        /**
         * 任务超时回调
         */
        public interface OnTimeoutListener {
            void onTimeout();
        }
    }


    /**
     * doInBackground runs on a pool thread. onSuccess, onCancel and onFail are posted through
     * postToMainThread, and each delivered call is followed by the task's onDone.
     */
    public interface Callback<T>{
        T doInBackground() throws Throwable;
        void onSuccess(T result);
        default void onCancel(){};
        default void onFail(Throwable throwable){};
    }

    /**
     * Plain HashMap, so every access goes through getPoolByType's lock on this map.
     */
    protected static final Map<Integer, ExecutorService> TYPE_POOLS = new HashMap();//线程池缓存

    private static final String TIMER_HANDLER_THREAD_NAME = "ht-scheduled";

    /**
     * 缓存map集合，便于remove线程方法
     * key值为Runnable
     */
    private static final Map<Runnable, Task> RUNNABLE_TASK_MAP = new ConcurrentHashMap<Runnable, Task>();
    /**
     * The delay maps hold the Handler runnable posted for a key, so it can be removed from the
     * timer Handler when the key is cancelled or submitted again.
     */
    private static final Map<Runnable, Runnable> DELAY_RUNNABLE_TASK_MAP = new ConcurrentHashMap<Runnable, Runnable>();
    private static final Map<Callback, Task> CALLBACK_TASK_MAP = new ConcurrentHashMap<Callback, Task>();
    private static final Map<Callback, Runnable> DELAY_CALLBACK_TASK_MAP = new ConcurrentHashMap<Callback, Runnable>();

    /**
     * Created lazily by getTimerHandler and then reused.
     */
    private static Handler timerHandler;

    private static final String TAG = "YYTaskExecutor";

    /**
     * 描述线程池类型 <br>
     * ExecutorType.SINGLE (-1) <br>
     * ExecutorType.CACHED (-2) <br>
     * ExecutorType.COMMON (-3) <br>
     * 固定大小线程池 (n > 0)
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExecutorType {
       /**
        * 单线程池
        */
       int SINGLE = -1;
       /**
        * 缓存线程池
        */
       int CACHED = -2;
        /**
         * 通用线程池
         */
       int COMMON = -3;
    }

    /**
     * 在通用线程池中执行任务
     */
    public static void execute(Runnable runnable) {
        executeWithDelay(ExecutorType.COMMON, runnable, 0);
    }

    public static <T> void execute(Callback<T> callback) {
        executeWithDelay(ExecutorType.COMMON, callback, 0);
    }

    public static <T> void executeWithDelay(@ExecutorType int type, Callback<T> callback, long delay) {
        execute(type, callback, delay, 0);
    }

    public static <T> void executeWithDelay(@ExecutorType int type, Runnable runnable, long delay) {
        execute(type, runnable, delay, 0);
    }

    /**
     * 延时一段时间后，定时执行任务
     *
     * @param type         线程池类型
     * @param callback     回调
     * @param delay        延时
     * @param interval     间隔
     * @param <T>
     */
    public static <T> void executeAtFixedRate(@ExecutorType int type, Callback<T> callback, long delay, long interval) {
        // Passes no runnable, because the full execute rejects a call that supplies both or
        // neither.
        execute(getPoolByType(type),null,android.os.Process.THREAD_PRIORITY_BACKGROUND,callback, delay , interval);
    }

    /**
     * 延时一段时间后，定时执行任务
     *
     * @param type     线程池类型
     * @param runnable 要执行的任务
     * @param delay    延时
     * @param interval 间隔
     * @param <T>
     */
    public static <T> void executeAtFixedRate(@ExecutorType int type,Runnable runnable, long delay, long interval) {
        execute(getPoolByType(type),runnable,android.os.Process.THREAD_PRIORITY_BACKGROUND,null, delay , interval);
    }

    /**
     * 延时执行任务
     *
     * @param type     线程池类型
     * @param runnable 要执行的任务
     * @param priority 优先级
     * @param callback 回调
     * @param delay    延时
     * @param interval 间隔
     * @param <T>
     */
    public static <T> void execute(@ExecutorType int type, final Runnable runnable,@IntRange(from = -20, to = 19) int priority ,final Callback<T> callback, long delay, final long interval) {
        execute(getPoolByType(type),runnable,priority,callback,delay, interval);
    }

    /**
     * 延时执行任务
     *
     * @param taskPool  线程池
     * @param runnable 要执行的任务
     * @param priority 优先级
     * @param callback 回调
     * @param delay    延时
     * @param interval 间隔
     * @param <T>
     */
    public static <T> void execute(final ExecutorService taskPool,final Runnable runnable,@IntRange(from = -20, to = 19) int priority ,final Callback<T> callback, long delay, long interval) {
        // In debug builds bad arguments throw; in other builds the call just does nothing.
        if (callback == null && runnable == null) {
            if (RuntimeContext.sIsDebuggable) {
                throw new RuntimeException("callback or runnable cannot null");
            }
            return;
        }

        if (callback != null && runnable != null) {
            // 只能选择一个  callback or runnable
            if (RuntimeContext.sIsDebuggable) {
                throw new RuntimeException("can only choose one , callback or runnable");
            }
            return;
        }

        // Negative delay or interval is treated as zero, so -5 behaves like an immediate,
        // non-repeating submission.
        if (delay < 0) {
            delay = 0;
        }

        if (interval < 0) {
            interval = 0;
        }

        // 清除旧的缓存
        removeRunnableInCache(runnable);
        // With the line above, drops the tracking and any pending delayed post left from an
        // earlier submission of the same runnable or callback, so each key maps to the newest task
        // only.
        removeCallbackInCache(callback);

        // A Task taken from the pool takes the caller's priority here.
        final Task task = Task.obtain(runnable,priority,callback);
        final Runnable delayRunnable ;
        if (delay > 0 || interval > 0) {
            // A repeating poster submits the same Task object each tick and posts itself again
            // while the task is not done. With delay 1000 and interval 500, pool submissions
            // happen at 1000, 1500, 2000 ms and so on, until a cancel makes isDone true or removes
            // the post.
            if (interval > 0) {
                final long finalInterval = interval;
                delayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!task.isDone()) {
                            taskPool.execute(task);
                            // 间隔时间重复执行
                            getTimerHandler().postDelayed(this, finalInterval);
                        }
                    }
                };
            } else {
                delayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!task.isDone()) {
                            taskPool.execute(task);
                        }
                    }
                };
            }
        } else {
            delayRunnable = null;
        }

        // Maps are filled before the task can run, so the one-shot run removes the entry written
        // here.
        if (runnable != null) {
            if (delayRunnable != null) {
                DELAY_RUNNABLE_TASK_MAP.put(runnable, delayRunnable);
            }
            RUNNABLE_TASK_MAP.put(runnable, task);
        } else if(callback != null) {
            if (delayRunnable != null) {
                DELAY_CALLBACK_TASK_MAP.put(callback, delayRunnable);
            }
            CALLBACK_TASK_MAP.put(callback, task);
        }

        // With no delay and no interval the task goes straight to the pool, and no Handler post is
        // kept.
        if (interval == 0) {
            if (delay == 0) {
                // 线程池提交任务
                taskPool.execute(task);
            } else {
                getTimerHandler().postDelayed(delayRunnable,delay);
            }
        } else {
            // Marked as scheduled before the first post, so every run takes the repeating path.
            task.setSchedule(true);
            getTimerHandler().postDelayed(delayRunnable,delay);
        }
    }

    /**
     * 取消正在执行的任务 runnable
     *
     * @param runnable
     */
    public static void cancel(Runnable runnable) {

        // A one-shot task that has started has already removed its own entry, so in that case this
        // returns without interrupting it.
        if (runnable == null) {
            // 为空不取消
            return;
        }

        /**
         * 当前工作序列号没有在缓存队列中，不取消
         */
        if (!RUNNABLE_TASK_MAP.containsKey(runnable)) {
            return ;
        }

        // get can still return null if the running task removed the entry since the containsKey
        // check.
        Task task = RUNNABLE_TASK_MAP.get(runnable);
        if (task != null) {
            task.cancel(runnable);
        }

        // 只是清空方法同时停用定时器
        removeRunnableInCache(runnable);
    }

    /**
     * 取消正在执行的任务 callback
     * @param callback
     */
    public static <T> void cancel(Callback<T> callback) {

        if (callback == null) {
            // 为空不取消
            return;
        }

        /**
         * 当前工作序列号没有在缓存队列中，不取消
         */
        if (!CALLBACK_TASK_MAP.containsKey(callback)) {
            return ;
        }

        // The same steps as the Runnable cancel: cancel the task, then drop its entry and pending
        // Handler post.
        Task task = CALLBACK_TASK_MAP.get(callback);
        if (task != null) {
            task.cancel(callback);
        }

        // 只是清空方法同时停用定时器
        removeCallbackInCache(callback);

    }

    public static ExecutorService getCommonPool() {
       return getPoolByType(ExecutorType.COMMON);
    }

    public static ExecutorService getSinglePool() {
       return getPoolByType(ExecutorType.SINGLE);
    }

    public static ExecutorService getCachePool() {
       return getPoolByType(ExecutorType.CACHED);
    }

    /**
     * Each distinct n gets and keeps its own fixed-size pool in TYPE_POOLS.
     */
    public static ExecutorService getFixedPool(@IntRange(from = 1) int n) {
       return getPoolByType(n);
    }

    /**
     * 清除runnable的缓存，并移除对应的延时任务
     */
    private static void removeRunnableInCache(Runnable runnable){
        // Removes only the tracking and any pending delayed post; a Task already in a pool queue
        // is not cancelled by this.
        if (runnable == null) {
            // 为空不取消
            return;
        }
        if (!RUNNABLE_TASK_MAP.containsKey(runnable)) {
            // 不存在直接返回
            return ;
        }
        RUNNABLE_TASK_MAP.remove(runnable);
        // Only delayed or repeating submissions have an entry here; immediate ones have none.
        if (DELAY_RUNNABLE_TASK_MAP.containsKey(runnable)) {
            Runnable target = DELAY_RUNNABLE_TASK_MAP.get(runnable);
            if (target != null) {
                getTimerHandler().removeCallbacks(target);
            }
            DELAY_RUNNABLE_TASK_MAP.remove(runnable);
        }
    }

    private static void removeCallbackInCache(Callback callback){
        if (callback == null) {
            // 为空不取消
            return;
        }
        if (!CALLBACK_TASK_MAP.containsKey(callback)) {
            // 不存在直接返回
            return ;
        }
        CALLBACK_TASK_MAP.remove(callback);
        if (DELAY_CALLBACK_TASK_MAP.containsKey(callback)) {
            Runnable target = DELAY_CALLBACK_TASK_MAP.get(callback);
            if (target != null) {
                getTimerHandler().removeCallbacks(target);
            }
            DELAY_CALLBACK_TASK_MAP.remove(callback);
        }
    }

    /**
     * The private overloads fill in the THREAD_PRIORITY_BACKGROUND default or pass the given
     * priority, and forward to the full execute with the pool for the type.
     */
    private static <T> void execute(@ExecutorType int type, final Callback<T> callback, long delay, final long interval) {
        execute(getPoolByType(type),null,android.os.Process.THREAD_PRIORITY_BACKGROUND,callback, delay , interval);
    }

    private static void execute(@ExecutorType int type, final Runnable runnable , long delay , final long interval) {
        execute(getPoolByType(type),runnable,android.os.Process.THREAD_PRIORITY_BACKGROUND,null, delay , interval);
    }

    private static <T> void execute(@ExecutorType int type,final Runnable runnable, final Callback<T> callback , long delay , final long interval) {
        execute(getPoolByType(type),runnable,android.os.Process.THREAD_PRIORITY_BACKGROUND,callback, delay , interval);
    }

    private static void execute(@ExecutorType int type, final Runnable runnable ,int priority ,  long delay , final long interval) {
        execute(getPoolByType(type),runnable,priority,null, delay , interval);
    }

    private static <T> void execute(@ExecutorType int type, final Callback<T> callback ,@IntRange(from = -20, to = 19) int priority ,  long delay , final long interval) {
        execute(getPoolByType(type),null,priority,callback, delay , interval);
    }

    // 分类型的 执行线程池分类
    private static ExecutorService getPoolByType(@ExecutorType int type) {
        // Creates a pool the first time a type is seen and returns that same instance for every
        // later call with that type.
        synchronized (TYPE_POOLS){
            ExecutorService target = TYPE_POOLS.get(type);
            if (target == null) {
                target = YYThreadPoolExecutor.createPool(type);
                TYPE_POOLS.put(type, target);
            }
            return target;
        }
    }

    /**
     * 定时任务无论是延时还是定时，都基于Handler实现。
     * 开关打开时使用后台HandlerThread，否则使用主线程Handler
     * @return
     */
    protected static synchronized Handler getTimerHandler() {
        // The switch is read on every call: when on, one HandlerThread at foreground priority is
        // started on first use and reused; when off, timing runs on the main thread Handler.
        if(PageResponse.isUseBgTimerHandlerEnable()) {
            if (timerHandler == null) {
                HandlerThread handlerThread = new HandlerThread(TIMER_HANDLER_THREAD_NAME, android.os.Process.THREAD_PRIORITY_FOREGROUND);
                handlerThread.start();
                timerHandler = new Handler(handlerThread.getLooper());
            }
            return timerHandler;
        } else {
            // return main handler
            return YYTaskExecutor.getMainThreadHandler();
        }
    }
}
