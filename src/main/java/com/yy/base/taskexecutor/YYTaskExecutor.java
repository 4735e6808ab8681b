/*
 * Schedules Runnables on a shared priority thread pool, the main thread, a lazily started delay
 * HandlerThread, serial queues and main-thread idle slots. The public execute overloads all end in
 * one five-argument execute. That method either hands the work to NewYYTaskExecutor when
 * PageResponse enables it, or clamps the priority, wraps the task in a pooled ExecutorRunnable and
 * submits it, first going through a Handler post when a delay is given. Static caches map each
 * caller Runnable to its wrapper, so removeTask can cancel it at whichever stage it sits, and
 * wrappers drop their own entries when they start. An optional ITaskMonitor receives wait, run,
 * failure and probable-endless-loop reports.
 */
package com.yy.base.taskexecutor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.util.Log;

import com.opensource.svgaplayer.SVGAExecutorService;
import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.HardwareUtils;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;
import com.yy.hago.xlog.KLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

public class YYTaskExecutor {

    /**
     * These AOP type values are only stored by setThreadOptAopType and returned by
     * getThreadOptAopType; nothing in this class branches on them.
     */
    public static final int AOP_TYPE_NONE = 1;

    public static final int AOP_TYPE_USE_OUR_THREAD_AND_USE_HIGH_PRIORITY_POOL = 2;

    public static final int AOP_TYPE_USE_OUR_THREAD_AND_NOT_USE_HIGH_PRIORITY_POOL = 3;

    //线程优先级
    public static final int THREAD_PRIORITY_LOW = 14;
    /**
     * These are Android thread niceness values as taken by android.os.Process.setThreadPriority,
     * where a smaller number gets more CPU. THREAD_PRIORITY_BACKGROUND is the default for the
     * execute overloads, the value a pool thread is reset to after each task, and the value a
     * recycled wrapper starts with.
     */
    public static final int THREAD_PRIORITY_BACKGROUND = 10;
    public static final int THREAD_WORK_PRIORITY = 5;
    public static final int THREAD_PRIORITY_NORMAL = 5;
    public static final int THREAD_PRIORITY_HIGH = 0;

    /**
     * Core size of sThreadPool: 20 when the device has more than 4 cores and
     * RuntimeContext.sPhoneType is above 1, otherwise 15.
     */
    private static final int MIN_THREADPOOL_SIZE = (HardwareUtils.getCpuCoreCount() > 4 && RuntimeContext.sPhoneType > 1) ? 20 : 15;
    /**
     * This must stay below MIN_THREADPOOL_SIZE in declaration order. MIN is not a compile-time
     * constant, so getMaxThreadSize would read it as 0 if it were initialised later.
     */
    private static final int MAX_THREADPOOL_SIZE = getMaxThreadSize();

    /**
     * Maps a caller Runnable to its delay wrapper while that wrapper still waits on a Handler, so
     * removeTask can take it off the Handler before it fires.
     */
    private static final ExecutorRunnableCache sDelayExecutorRunnableCache = new ExecutorRunnableCache();
    /**
     * Maps a caller Runnable to the ExecutorRunnable submitted to sThreadPool. An entry lives from
     * submission until the wrapper starts, so removeTask only finds tasks that have not begun
     * running.
     */
    private static final ExecutorRunnableCache sExecutorRunnableCache = new ExecutorRunnableCache();
    /**
     * mainCacheEnable returns a constant false, so this field is null and postToMainThread posts
     * the caller's Runnable directly.
     */
    private static final ExecutorRunnableCache sMainExecutorRunnableCache = mainCacheEnable() ? new ExecutorRunnableCache() : null;
    /**
     * Maps a Runnable passed to postIdleRunnableToMainThread to its idle handler, so
     * removeRunnableFromMainThread can stop it; both run paths of the handler remove the entry.
     */
    private static final HashMap<Runnable, CustomIdelHandler> sMainThreadIdelRunnableCache = new HashMap<Runnable, CustomIdelHandler>();

    /**
     * Not final, because destroy shuts the pool down and sets it to null.
     */
    private static FifoPriorityThreadPoolExecutor sThreadPool;
    private static final ScheduledThreadPoolExecutor sBackgroundPriorityScheduledThreadPool;
    /**
     * Built on the first call to getWorkPriorityScheduledThreadPool and reused afterwards.
     */
    private static volatile ExecutorService sWorkPriorityScheduledThreadPool = null;
    private static volatile HandlEx sMainThreadHandler;
    private static Thread sMainThread = null;
    private static int sAopType;
    /**
     * Selects the priority clamping rule in execute; setThreadOptAopType refreshes it from
     * SettingFlags.
     */
    private static boolean sThreadPriorityAdjust = true;
    /**
     * Keyed by the part of a task's toString before the first "@". It is only filled when a
     * monitor is set and the env setting is shown.
     */
    private static final HashMap<String, TaskWithStartTime> sEndlessLoopMonitorMap = new HashMap<String, TaskWithStartTime>();

    static {
        // Creates our Executor.
        sThreadPool = new FifoPriorityThreadPoolExecutor(MIN_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE, RuntimeContext.sIsDebuggable ? YYThreadPoolExecutor.UncaughtThrowableStrategy.THROW : YYThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

        // The single-thread scheduled executor handed out by getScheduledThreadPool is created
        // once, here.
        sBackgroundPriorityScheduledThreadPool = YYScheduledThreadPoolExecutor.getSingleThreadScheduledExecutor();

        // SVGA playback is given the same pool as the rest of the app: the common pool when the
        // new executor is enabled, otherwise sThreadPool. This choice is fixed when the class
        // loads.
        if (PageResponse.isNewTaskExecuteEnable()) {
            SVGAExecutorService.Companion.setExecutorService(NewYYTaskExecutor.getCommonPool());
        }else {
            SVGAExecutorService.Companion.setExecutorService(sThreadPool);
        }

        HookThreadPool.takeOverAndroidThreadPool();
    }

    /**
     * The value comes from SettingFlags when they are ready. Low-end phones (type 1, or an unknown
     * core count of 0 or less) read "maxthreadnum_lowphone" with a default of 20; other phones
     * read "maxthreadnum" with a default of 30. Any result below the core size is replaced by a
     * device default.
     */
    private static int getMaxThreadSize() {
        int maxThreadNum = -1;
        if (SettingFlags.hasInited()) {
            if (RuntimeContext.getPhoneType() == 1 || HardwareUtils.getCpuCoreCount() <= 0) {
                maxThreadNum = SettingFlags.getIntValue("maxthreadnum_lowphone", 20);
            } else {
                maxThreadNum = SettingFlags.getIntValue("maxthreadnum", 30);
            }
        } else if (SystemUtils.isShowEnvSetting() && RuntimeContext.sIsMainProcess) {
            // In an env-setting build's main process, loading this class before SettingFlags are
            // ready fails hard instead of falling back silently.
            throw new RuntimeException("YYTask use must after SettingFlags inited!");
        }

        // 如果没有读取到，或maxThreadNum < MIN_THREADPOOL_SIZE，使用默认值
        if (maxThreadNum < MIN_THREADPOOL_SIZE) {
            // This covers both an unread value of -1 and a configured value that is too small. For
            // example, core size 20 with "maxthreadnum" set to 18 gives 18 < 20, so the result
            // becomes 30 on a phone with more than 4 cores, or 20 otherwise.
            maxThreadNum = (HardwareUtils.getCpuCoreCount() > 4 && RuntimeContext.sPhoneType > 1) ? 30 : 20;
        }

        return maxThreadNum;
    }

    private static HandlerThread sDelayExecuteQueueThread = null;
    private static volatile Handler sDelayExecuteQueueHandler = null;
    private static Object sDelayExecuteLock = new Object();

    /**
     * Double-checked lazy start of the delay thread. The volatile handler gives a lock-free fast
     * path once it exists, and the lock makes sure only one HandlerThread is started.
     */
    static Handler getDelayExecuteQueueHandler() {
        if (sDelayExecuteQueueHandler != null) {
            return sDelayExecuteQueueHandler;
        }

        synchronized (sDelayExecuteLock) {
            if (sDelayExecuteQueueHandler != null) {
                return sDelayExecuteQueueHandler;
            }

            // The handler is set only after the thread has started and its Looper exists, so the
            // fast path never returns a handler without a running looper.
            if (sDelayExecuteQueueThread == null) {
                sDelayExecuteQueueThread = new HandlerThread("DelayExecuteQueueThread", THREAD_PRIORITY_NORMAL);
                sDelayExecuteQueueThread.start();
                sDelayExecuteQueueHandler = new Handler(sDelayExecuteQueueThread.getLooper());
            }

            return sDelayExecuteQueueHandler;
        }
    }

    /**
     * Volatile, so a change made on one thread is seen by the next execute on any thread.
     */
    private static volatile boolean sDelayUseMainThread = true;

    /**
     * 是否启用主线程进行延迟调度
     */
    static boolean delayUseMainThread() {
        return sDelayUseMainThread;
    }

    /**
     * 设置任务延迟跑在什么线程，默认为主线程。在调用 execute 方法之前进行设置，否则下次调用 execute 才会生效。
     * 如果用于线程调度的主线程延迟大，导致定时任务延迟执行，可以设置为 false，让用户任务和定时任务拆开在不同的线程跑。
     */
    public static void setDelayUseMainThread(boolean delayUseMainThread) {
        // QueueRunnableExcuter copies this value in its constructor, so an existing queue keeps
        // the value it was built with.
        sDelayUseMainThread = delayUseMainThread;
    }

    public static void setThreadOptAopType(int aopType) {
        if (SettingFlags.hasInited()) {
            // The flag is only refreshed when SettingFlags are ready; otherwise the default of
            // true stays in place.
            sThreadPriorityAdjust = SettingFlags.getBoolean("threadPriorityAdjust", true);
        }
        sAopType = aopType;
    }

    public static int getThreadOptAopType() {
        return sAopType;
    }

    /**
     * 后台线程池
     */
    public static ThreadPoolExecutor getThreadPool() {
        // Each access is logged only in gray builds, through MLog once KLog is initialised, or
        // through android.util.Log in local builds before that.
        if (RuntimeContext.isInGray()) {
            if (KLogUtils.isInitialized()) {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("YYTaskExecutor", "getThreadPool!");
                }
            } else if (RuntimeContext.isLocalBuild()) {
                Log.i("YYTaskExecutor", "getThreadPool!");
            }
        }

        // The pool is picked on every call, so callers get whichever pool the current PageResponse
        // setting points to.
        if (PageResponse.isNewTaskExecuteEnable()) {
            return (ThreadPoolExecutor) NewYYTaskExecutor.getCommonPool();
        } else {
            return sThreadPool;
        }
    }

    /**
     * 调度使用的单线程线程池
     */
    public static ScheduledThreadPoolExecutor getScheduledThreadPool() {
        if (RuntimeContext.isInGray()) {
            if (KLogUtils.isInitialized()) {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("YYTaskExecutor", "getScheduledThreadPool");
                }
            } else if (RuntimeContext.isLocalBuild()) {
                Log.i("YYTaskExecutor", "getScheduledThreadPool");
            }
        }

        // Always the same single-thread executor built in the static block.
        return sBackgroundPriorityScheduledThreadPool;
    }

    /**
     * 工作优先级线程池，首次调用时创建
     */
    public synchronized static ExecutorService getWorkPriorityScheduledThreadPool() {


        if (RuntimeContext.isInGray()) {
            if (KLogUtils.isInitialized()) {
                if (MLog.isLogLevelBlowInfo()) {
                    MLog.info("YYTaskExecutor", "getgetWorkPriorityScheduledThreadPool");
                }
            } else if (RuntimeContext.isLocalBuild()) {
                Log.i("YYTaskExecutor", "getWorkPriorityScheduledThreadPool");
            }
        }


        // The method is synchronized, so the pool is created at most once even under concurrent
        // first calls.
        if (sWorkPriorityScheduledThreadPool != null) {
            return sWorkPriorityScheduledThreadPool;
        }
        if (PageResponse.isNewTaskPriorityEnable()) {
            // With new task priorities enabled, a COMMON pool is created at the priority
            // PriorityHelper derives from 0.
            sWorkPriorityScheduledThreadPool = YYThreadPoolExecutor.createPool(NewYYTaskExecutor.ExecutorType.COMMON, PriorityHelper.getAdjustPriority(0));
        } else {
            // Otherwise a YYScheduledThreadPoolExecutor is built whose thread factory names
            // threads "YYWorkScheduledTask-" and runs them at THREAD_PRIORITY_NORMAL. The second
            // argument is 20 on devices with more than 4 cores and 15 otherwise.
            sWorkPriorityScheduledThreadPool = new YYScheduledThreadPoolExecutor(4, HardwareUtils.getCpuCoreCount() > 4 ? 20 : 15, 10, new DefaultNewThreadFactory("YYWorkScheduledTask-", THREAD_PRIORITY_NORMAL));
        }
        return sWorkPriorityScheduledThreadPool;
    }

    /**
     * @param r 要执行的任务
     */
    public static void execute(Runnable r) {
        // The short overloads fill in defaults: delay 0, priority THREAD_PRIORITY_BACKGROUND, no
        // callback, and ExecutorType.COMMON when no type is given.
        execute(r, 0);
    }

    public static void execute(int type, Runnable r) {
        execute(type, r, 0);
    }


    public static void executeByReportPriority(Runnable runnable) {
        // The new executor is given priority 12; the old path uses THREAD_PRIORITY_BACKGROUND.
        if (PageResponse.isNewTaskExecuteEnable()) {
            execute(runnable, null, 0, 12);
        } else {
            execute(runnable, null, 0, THREAD_PRIORITY_BACKGROUND);
        }
    }

    public static void execute(Runnable r, long delayMills) {
        execute(r, null, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(int type, Runnable r, long delayMills) {
        execute(type, r, null, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(Runnable r, long delayMills, int priority) {
        execute(r, null, delayMills, priority);
    }

    public static void execute(int type, Runnable r, long delayMills, int priority) {
        execute(type, r, null, delayMills, priority);
    }

    public static void execute(Runnable r, Runnable callBackInUI, long delayMills) {
        execute(r, callBackInUI, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(int type, Runnable r, Runnable callBackInUI, long delayMills) {
        execute(type, r, callBackInUI, delayMills, THREAD_PRIORITY_BACKGROUND);
    }

    public static void execute(Runnable r, Runnable callBackInUI) {
        execute(r, callBackInUI, 0);
    }

    public static void execute(int type, Runnable r, Runnable callBackInUI) {
        execute(type, r, callBackInUI, 0);
    }

    public static void execute(Runnable r, Runnable callBackInUI, long delayMills, int thePriority) {
        execute(NewYYTaskExecutor.ExecutorType.COMMON, r, callBackInUI, delayMills, thePriority);
    }

    /**
     * Every overload ends here. A null task is dropped and a negative delay is treated as 0. Then
     * either the new executor takes the task, or the legacy path clamps the priority, builds the
     * wrapper and submits it now or after the delay.
     */
    public static void execute(int type, final Runnable r, final Runnable callBackInUI, long delayMills, int thePriority) {
        if (SystemUtils.isShowEnvSetting()) {
            MLog.debug("YYTaskExecuter", "execute:%s", String.valueOf(r));
        }
        if (r == null) {
            return;
        }
        // For example, a delay of -5 becomes 0, so the task is submitted at once instead of being
        // posted.
        if (delayMills < 0) {
            delayMills = 0;
        }

        if (PageResponse.isNewTaskExecuteEnable()) {
            // With a callback, r runs in doInBackground and callBackInUI is called from onSuccess,
            // so the callback comes from the new executor's success path and not from the
            // background step.
            if (callBackInUI != null) {
                NewYYTaskExecutor.execute(type, null, thePriority, new NewYYTaskExecutor.Callback<Void>() {

                    @Override
                    public Void doInBackground() throws Throwable {

                        r.run();

                        return null;
                    }

                    @Override
                    public void onSuccess(Void aVoid) {

                        callBackInUI.run();

                    }
                }, delayMills, 0);
            } else {
                NewYYTaskExecutor.execute(type, r, thePriority, null, delayMills, 0);
            }

            // The legacy caches are not touched on this path; removeTask cancels through
            // NewYYTaskExecutor.cancel for the same reason.
            return;
        }

        // With adjusting on, values are kept in 0..10: a negative value or anything above 10
        // becomes THREAD_PRIORITY_BACKGROUND. For example, 14 becomes 10 and 5 stays 5.
        if (sThreadPriorityAdjust) {
            if (thePriority < 0) {
                thePriority = THREAD_PRIORITY_BACKGROUND;
            } else if (thePriority < 0) {
                thePriority = THREAD_PRIORITY_HIGH;
            } else if (thePriority > THREAD_PRIORITY_BACKGROUND) {
                thePriority = THREAD_PRIORITY_BACKGROUND;
            }
        } else {
            // With adjusting off, a negative value becomes THREAD_PRIORITY_BACKGROUND and any
            // value above 0 becomes THREAD_PRIORITY_HIGH. For example, 5 or 14 becomes 0.
            if (thePriority < 0) {
                thePriority = THREAD_PRIORITY_BACKGROUND;
            } else if (thePriority > THREAD_PRIORITY_HIGH) {
                thePriority = THREAD_PRIORITY_HIGH;
            }
        }
        final int priority = thePriority;

        // Reuses a recycled wrapper when one is available. The anonymous class below is only built
        // when the pool is empty.
        ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();

        if (theExecutorRunnable == null) {
            // Inside this class body, priority, task, callBack and submitMills resolve to the
            // inherited ExecutorRunnable fields, not to the enclosing locals. A reused wrapper
            // therefore runs with the values assigned to it below.
            theExecutorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    try {
                        // Pool threads are reset to THREAD_PRIORITY_BACKGROUND in finally, so the
                        // priority only needs to be changed when it differs from that.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            android.os.Process.setThreadPriority(priority);
                        }
                        // The cache entry is removed before the task runs, so a removeTask call
                        // made during or after the run no longer finds this wrapper.
                        synchronized (sExecutorRunnableCache) {
                            if (sExecutorRunnableCache.size() > 0) {
                                sExecutorRunnableCache.removeExecuteTask(this);
                            }
                        }
                        long beforeExecute = 0;
                        // submitMills is only set when a monitor existed at submission. A start is
                        // reported when the task waited more than 3000 ms in the queue, or on
                        // every run in env-setting builds.
                        if (sTaskMonitor != null && submitMills > 0) {
                            beforeExecute = SystemClock.uptimeMillis();
                            if (beforeExecute - submitMills > 3000 || SystemUtils.isShowEnvSetting()) {
                                // Nested wrappers, such as queue wrappers re-submitted here, are
                                // not reported, so each task is counted once.
                                if (!(task instanceof ExecutorRunnable)) {
                                    sTaskMonitor.onTaskRealStartExecute(submitMills, beforeExecute, task, sThreadPool);
                                }
                            }
                        }
                        task.run();
                        if (sTaskMonitor != null && submitMills > 0) {
                            if (!(task instanceof ExecutorRunnable)) {
                                sTaskMonitor.onTaskExecuted(submitMills, beforeExecute, task, sThreadPool);
                            }
                        }
                        // The UI callback is posted to the main thread only when the task returned
                        // normally; the catch block skips it.
                        if (callBack != null) {
                            getMainThreadHandler().post(callBack);
                        }
                    } catch (final Throwable t) {
                        try {
                            // On failure the cache entry is still cleared, and the monitor is
                            // told. Errors raised by the monitor itself are logged so that they
                            // cannot escape the pool thread.
                            synchronized (sExecutorRunnableCache) {
                                if (sExecutorRunnableCache.size() > 0) {
                                    sExecutorRunnableCache.removeExecuteTask(this);
                                }
                            }
                            onTaskException(t, task);
                        } catch (Throwable t2) {
                            MLog.error("YYTaskExecutor error:", t2);
                            Log.e("YYTaskExecutor error:", t2 != null ? t2.toString() : "");
                        }
                        MLog.error("YYTaskExecutor error:", t);
                        Log.e("YYTaskExecutor error:", t != null ? t.toString() : "");
                        // In env-setting builds the failure is rethrown on the main thread, which
                        // makes it crash visibly instead of only being logged.
                        if (SystemUtils.isShowEnvSetting()) {
                            getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(getStackTraceString(t), t);
                                }
                            });
                        }

                    } finally {
                        // Restores the pool thread to THREAD_PRIORITY_BACKGROUND so the next task
                        // on that thread starts from the same baseline. A failure to set the
                        // priority is only printed.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            try {
                                android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        // After recycle the wrapper may already be handed out again by obtain, so
                        // nothing may touch its fields after this point.
                        recycle();
                    }
                }

            };
        }
        final ExecutorRunnable executorRunnable = theExecutorRunnable;
        // The wrapper is filled after the clamp, so the priority field holds the clamped value,
        // for example 10 and not 14.
        executorRunnable.task = r;
        executorRunnable.callBack = callBackInUI;
        executorRunnable.priority = priority;
        // A caller task that is itself an ExecutorRunnable (a queue wrapper) is marked needStat
        // false in env-setting builds.
        if (SystemUtils.isShowEnvSetting() && (r instanceof ExecutorRunnable)) {
            executorRunnable.needStat = false;
        }
        // A delayed task gets a second, unpooled wrapper that waits on a Handler and only submits
        // the real wrapper when it fires.
        if (delayMills > 0) {
            ExecutorRunnable delayExecutorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    // The delay wrapper clears its own cache entry first, so removeTask after this
                    // point targets the pool entry instead.
                    synchronized (sDelayExecutorRunnableCache) {
                        if (sDelayExecutorRunnableCache.size() > 0) {
                            sDelayExecutorRunnableCache.removeExecuteTask(this);
                        }
                    }
                    // The real wrapper goes through the private execute, which registers it in
                    // sExecutorRunnableCache at that moment.
                    execute(executorRunnable);
                }
            };
            delayExecutorRunnable.task = r;
            synchronized (sDelayExecutorRunnableCache) {
                sDelayExecutorRunnableCache.putTask(r, delayExecutorRunnable);
            }
            // The delay thread is chosen by the flag at submission time. Because the flag may
            // change later, removeTask clears both handlers.
            if (!delayUseMainThread()) {
                getDelayExecuteQueueHandler().postDelayed(delayExecutorRunnable, delayMills);
            } else {
                postToMainThread(delayExecutorRunnable, delayMills);
            }
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * Registers the wrapper, updates the monitors and hands it to sThreadPool. Any exception here,
     * rejection included, is caught and logged, so callers never see a submit failure.
     */
    private static void execute(final ExecutorRunnable runnable) {
        if (runnable == null || runnable.task == null) {
            return;
        }
        try {
            // Once the pool is shut down, submissions are dropped without a log or a callback.
            if (!sThreadPool.isShutdown()) {
                // The entry is put before submitting. If it were put afterwards, a fast worker
                // could run and remove it first, leaving a stale entry that removeTask would later
                // try to cancel.
                synchronized (sExecutorRunnableCache) {
                    sExecutorRunnableCache.putTask(runnable.task, runnable);
                }
                if (sTaskMonitor != null) {
                    runnable.submitMills = SystemClock.uptimeMillis();
                    if (SystemUtils.isShowEnvSetting()) {
                        synchronized (sEndlessLoopMonitorMap) {
                            // For example, "com.app.LoadTask@1a2b3c" is reduced to
                            // "com.app.LoadTask", so all instances of one class share a counter.
                            String info = runnable.task.toString();
                            if (info != null) {
                                info = info.split("@", 2)[0];
                            }
                            if (info != null) {
                                long curTime = SystemClock.elapsedRealtime();
                                TaskWithStartTime taskWithStartTime = sEndlessLoopMonitorMap.get(info);
                                if (taskWithStartTime == null) {
                                    taskWithStartTime = new TaskWithStartTime();
                                    taskWithStartTime.startTime = curTime;
                                    sEndlessLoopMonitorMap.put(info, taskWithStartTime);
                                }
                                // Each submission is checked against two windows that start when
                                // the key is first seen. More than getOneMinuteNumLimit
                                // submissions within 60 s reports type 1; more than
                                // getFiveSecondNumLimit within 5 s reports type 2. Once a limit is
                                // passed, each further submission in that window reports again and
                                // num stops growing.
                                if (taskWithStartTime.num > sTaskMonitor.getOneMinuteNumLimit() && curTime - taskWithStartTime.startTime < 60000) {
                                    sTaskMonitor.onTaskProbablyEndlessLoop(runnable.task, taskWithStartTime.num, 1);
                                } else if (taskWithStartTime.num > sTaskMonitor.getFiveSecondNumLimit() && curTime - taskWithStartTime.startTime < 5000) {
                                    sTaskMonitor.onTaskProbablyEndlessLoop(runnable.task, taskWithStartTime.num, 2);
                                } else if (curTime - taskWithStartTime.startTime > 60000) {
                                    // When the window is older than 60 s, the counter restarts
                                    // from this submission's time with num 0, and this submission
                                    // is not counted.
                                    taskWithStartTime.num = 0;
                                    taskWithStartTime.startTime = curTime;
                                } else {
                                    taskWithStartTime.num++;
                                }
                            }
                        }
                    }
                }
                sThreadPool.execute(runnable);
            }
        } catch (final Throwable e) {
            // In env-setting builds a submit failure is rethrown on the main thread so it surfaces
            // as a crash.
            if (SystemUtils.isShowEnvSetting()) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(e), e);
                    }
                });
            }
            MLog.error("YYTaskExecutor execute error two:", e);
        }
    }

    /**
     * Cancels r at whichever stage it is in: waiting on a delay Handler, queued in the pool, or
     * posted to the main thread. A task that has already started is not interrupted.
     */
    public static void removeTask(Runnable r) {
        if (r == null) {
            return;
        }
        // On the new path only the new executor and the main thread are asked; the legacy caches
        // are not consulted.
        if (PageResponse.isNewTaskExecuteEnable()) {
            NewYYTaskExecutor.cancel(r);
            removeRunnableFromMainThread(r);
            return;
        }
        Runnable delayExecutorRunnable = null;
        synchronized (sDelayExecutorRunnableCache) {
            if (sDelayExecutorRunnableCache.size() > 0) {
                delayExecutorRunnable = sDelayExecutorRunnableCache.removeTask(r);
            }
        }
        if (delayExecutorRunnable != null) {
            // The delay thread is only touched when it already exists, so a removal never starts
            // it.
            if (sDelayExecuteQueueHandler != null) {
                getDelayExecuteQueueHandler().removeCallbacks(delayExecutorRunnable);
            }
            // The delay wrapper may have been posted to either handler, depending on the flag at
            // submission, so both are cleared.
            getMainThreadHandler().removeCallbacks(delayExecutorRunnable);
        }
        Runnable executorRunnable = null;
        synchronized (sExecutorRunnableCache) {
            if (sExecutorRunnableCache.size() > 0) {
                executorRunnable = sExecutorRunnableCache.removeTask(r);
            }
        }
        // r itself may also have been posted directly with postToMainThread or
        // postIdleRunnableToMainThread, so those posts are removed as well.
        removeRunnableFromMainThread(r);
        try {
            if (executorRunnable != null) {
                // ThreadPoolExecutor.remove takes the wrapper out of the pool queue if it has not
                // been taken by a worker yet. After destroy the null pool is skipped.
                if (sThreadPool != null) {
                    sThreadPool.remove(executorRunnable);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs submitted tasks one at a time in submission order. mTasks holds the order,
     * mQueueExecutorRunnables maps each task to its wrapper, and mRunning allows only one wrapper
     * to be in flight. Each wrapper calls executeNext when it finishes, which keeps the chain
     * going. Delayed tasks wait in mQueueDelayRunnables and join the tail when their time comes.
     */
    private static class QueueRunnableExcuter implements IQueueTaskExecutor {
        private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();
        private ExecutorRunnableCache mQueueExecutorRunnables = new ExecutorRunnableCache();
        private ExecutorRunnableCache mQueueDelayRunnables = new ExecutorRunnableCache();
        private boolean mRunning = false;
        /**
         * The wrapper most recently handed out by executeNext. removeTask compares against it to
         * tell whether it took back the in-flight wrapper.
         */
        private ExecutorRunnable mDispatched;
        private boolean useWorkThreadPool = false;
        private boolean delayUseMainThread;
        /**
         * The time executeNext last dispatched, used to spot a queue that has stayed busy for a
         * long time. It is only set while a monitor exists.
         */
        private long lastExecuteNextTime = 0;
        /**
         * When false, the queue's runs are never reported to the monitor, including the stall
         * check in executeNext.
         */
        private boolean statOn = true;

        public QueueRunnableExcuter() {
            delayUseMainThread = delayUseMainThread();
        }

        public QueueRunnableExcuter(boolean useWorkThreadPool, boolean statTask) {
            delayUseMainThread = delayUseMainThread();
            this.useWorkThreadPool = useWorkThreadPool;
            this.statOn = statTask;
        }

        /**
         * Dispatches the head of mTasks if nothing is running. The choice is made under the lock,
         * but the submit happens outside it, so a submit never blocks other queue calls.
         */
        private void executeNext() {
            ExecutorRunnable runnableToRun = null;
            synchronized (this) {
                if (mRunning) {
                    if (sTaskMonitor != null) {
                        // While a task is in flight, a call that finds the queue busy for more
                        // than 100000 ms with tasks waiting reports type 3, with num set to the
                        // elapsed milliseconds.
                        if (lastExecuteNextTime > 0 && mTasks.size() > 0 && statOn && SystemClock.uptimeMillis() - lastExecuteNextTime > 100000) {
                            sTaskMonitor.onTaskProbablyEndlessLoop(mDispatched.task, (int) (SystemClock.uptimeMillis() - lastExecuteNextTime), 3);
                        }
                    }
                    return;
                }
                // Both collections are checked so that an empty cache never yields a null wrapper.
                if (mTasks.size() > 0 && mQueueExecutorRunnables.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.getExecutorRunnable(mTasks.get(0));
                    mDispatched = runnableToRun;
                    mRunning = true;
                    if (sTaskMonitor != null) {
                        lastExecuteNextTime = SystemClock.uptimeMillis();
                    }
                }
            }
            if (runnableToRun != null) {
                // On the work pool the wrapper runs as it is. Otherwise it goes through
                // YYTaskExecutor.execute, which wraps it again and so applies the priority clamp
                // and pool cache. The outer wrapper sees an ExecutorRunnable task and does not
                // report it to the monitor.
                if(useWorkThreadPool) {
                    getWorkPriorityScheduledThreadPool().execute(runnableToRun);
                } else {
                    YYTaskExecutor.execute(runnableToRun, null, runnableToRun.delayMills, runnableToRun.priority);
                }
            }
        }

        @Override
        public void execute(Runnable r, long delayMills) {
            execute(r, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable r, long delayMills, int priority) {
            execute(r, null, delayMills, priority);
        }

        @Override
        public void execute(Runnable r, Runnable callBack, long delayMills) {
            execute(r, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
        }


        @Override
        public void execute(Runnable task, Runnable callBack, long delayMills, int priority) {
            if (task == null) {
                return;
            }
            // A delayed task first cancels any earlier pending delay for the same task, so only
            // the latest delay stays in effect.
            if (delayMills > 0) {
                deleteDelayTask(task);
                final ExecutorRunnable delayRun = new ExecutorRunnable() {
                    @Override
                    public void run() {
                        Runnable realTask = null;
                        synchronized (QueueRunnableExcuter.this) {
                            if (mQueueDelayRunnables.size() > 0) {
                                // The task only runs if its delay entry is still present. A
                                // removeTask or re-submission that deleted the entry turns this
                                // callback into a no-op.
                                if (mQueueDelayRunnables.removeTask(task) != null) {
                                    realTask = task;
                                }
                            }
                        }
                        if (realTask != null) {
                            // When the delay expires, the task is re-entered with delay 0, so it
                            // joins the tail of the queue and does not run at once.
                            execute(realTask, callBack, 0, priority);
                        }
                    }
                };
                // Fields are set and the entry stored under the queue lock, so the delay callback
                // cannot read a half-filled wrapper.
                synchronized (this) {
                    delayRun.task = task;
                    delayRun.callBack = callBack;
                    delayRun.priority = priority;
                    mQueueDelayRunnables.putTask(task, delayRun);
                }
                delayRun.needStat = false;
                // The thread was chosen when this queue was constructed, not at the current value
                // of the global flag.
                if (!delayUseMainThread) {
                    getDelayExecuteQueueHandler().postDelayed(delayRun, delayMills);
                } else {
                    postToMainThread(delayRun, delayMills);
                }
            } else {
                // The immediate path: the wrapper below is what executeNext dispatches.
                final ExecutorRunnable executorRunnable = new ExecutorRunnable() {
                    @Override
                    public void run() {
                        // The task leaves the queue state before it runs, so a removeTask issued
                        // during the run has nothing left to cancel.
                        synchronized (QueueRunnableExcuter.this) {
                            if (mTasks.size() > 0) {
                                mTasks.remove(task);
                            }

                            if (mQueueExecutorRunnables.size() > 0) {
                                mQueueExecutorRunnables.removeExecuteTask(this);
                            }

                            if (mTasks.size() > 0) {
                                mTasks.remove(task);
                            }

                            if (mQueueExecutorRunnables.size() > 0) {
                                mQueueExecutorRunnables.removeTask(task);
                            }
                        }
                        try {
                            // Only timed and reported when the queue has stats on, a monitor
                            // exists and the env setting is shown.
                            if (QueueRunnableExcuter.this.statOn && sTaskMonitor != null && SystemUtils.isShowEnvSetting()) {
                                long curTime = SystemClock.uptimeMillis();
                                sTaskMonitor.onTaskRealStartExecute(submitMills, curTime, task, sThreadPool);
                                task.run();
                                sTaskMonitor.onTaskExecuted(submitMills, curTime, task, sThreadPool);
                            } else {
                                task.run();
                            }
                        } catch (final Throwable e) {
                            // A throwing task still reaches the code below, so the queue is
                            // unblocked and the next task dispatched.
                            try {
                                if (SystemUtils.isShowEnvSetting()) {
                                    getMainThreadHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            throw new RuntimeException(getStackTraceString(e), e);
                                        }
                                    });
                                }
                                onTaskException(e, task);
                                MLog.error("YYTaskExecutor error:", e);
                                Log.e("YYTaskExecutor error:", e != null ? e.toString() : "");
                            } catch (Throwable e2) {
                                MLog.error("YYTaskExecutor error:", e2);
                                Log.e("YYTaskExecutor error:", e2 != null ? e2.toString() : "");
                            }
                        }
                        // mRunning is cleared before executeNext. Without this, the call below
                        // would see the queue busy and the chain would stop.
                        synchronized (QueueRunnableExcuter.this) {
                            mRunning = false;
                        }
                        if (callBack != null) {
                            getMainThreadHandler().post(callBack);
                        }
                        // Runs on the worker thread that just finished, so the next task is
                        // submitted from there.
                        executeNext();
                    }
                };
                executorRunnable.task = task;
                executorRunnable.callBack = callBack;
                executorRunnable.delayMills = delayMills;
                executorRunnable.priority = priority;
                executorRunnable.needStat = false;
                // An immediate submission cancels a pending delayed copy of the same task.
                deleteDelayTask(task);
                synchronized (this) {
                    // A task already waiting is moved to the tail instead of being queued twice.
                    if (mTasks.size() > 0) {
                        mTasks.remove(task);
                    }
                    mTasks.add(task);
                    mQueueExecutorRunnables.putTask(task, executorRunnable);
                }
                // Starts the task at once if the queue was idle; otherwise it waits for the
                // running wrapper to finish.
                executeNext();
            }
        }

        @Override
        public void removeTask(Runnable r) {
            if (r == null) {
                return;
            }
            // Also cancels a pending delayed copy, so a later delay callback cannot re-add the
            // task.
            deleteDelayTask(r);
            ExecutorRunnable executorRunnable = null;
            boolean wasDispatched = false;
            synchronized (this) {
                if (mTasks.size() > 0) {
                    mTasks.remove(r);
                }
                if (mQueueExecutorRunnables.size() > 0) {
                    executorRunnable = mQueueExecutorRunnables.removeTask(r);
                }
                // A wrapper still in the cache has not started. If it is the one handed to the
                // shared pool, it is taken back below and never clears mRunning, so the queue is
                // freed here. The work pool is not asked, and its wrapper still runs.
                if (executorRunnable != null && executorRunnable == mDispatched && !useWorkThreadPool) {
                    mRunning = false;
                    wasDispatched = true;
                }
            }
            if (executorRunnable != null) {
                YYTaskExecutor.removeTask(executorRunnable);
            }
            if (wasDispatched) {
                executeNext();
            }
        }

        /**
         * Takes the delay wrapper for r out of mQueueDelayRunnables and removes it from the
         * handler it was posted to; does nothing if there is none.
         */
        private void deleteDelayTask(Runnable r) {
            if (r == null) {
                return;
            }
            Runnable delayRunnable = null;
            synchronized (this) {
                if (mQueueDelayRunnables.size() > 0) {
                    delayRunnable = mQueueDelayRunnables.removeTask(r);
                }
            }
            if (delayRunnable != null) {
                // A queue built for the delay thread only clears that thread if it exists. In
                // every other case the main-thread removal is used.
                if (!delayUseMainThread && sDelayExecuteQueueHandler != null) {
                    getDelayExecuteQueueHandler().removeCallbacks(delayRunnable);
                } else {
                    removeRunnableFromMainThread(delayRunnable);
                }
            }
        }
    }

    /**
     * The no-argument queue dispatches through YYTaskExecutor.execute and reports to the monitor.
     */
    public static IQueueTaskExecutor createAQueueExcuter() {
        return new QueueRunnableExcuter();
    }


    public static IQueueTaskExecutor createAQueueExcuter(boolean useWorkThreadPool) {
        return new QueueRunnableExcuter(useWorkThreadPool, true);
    }

    public static IQueueTaskExecutor createAQueueExcuter(boolean useWorkThreadPool, boolean statTask) {
        return new QueueRunnableExcuter(useWorkThreadPool, statTask);
    }

    /**
     * Both factories return a FrequencyLimitExecutor; the second runs on the given queue and
     * passes false for runInMainThread.
     */
    public static IFrequencyLimitExecutor createAFrequencyLimitExecut(long time, boolean runInMainThread) {
        return new FrequencyLimitExecutor(time, runInMainThread);
    }

    public static IFrequencyLimitExecutor createAFrequencyLimitExecut(long time, IQueueTaskExecutor taskExecutor) {
        return new FrequencyLimitExecutor(time, false, taskExecutor);
    }

    /**
     * Lets other code supply the idle executors that createAIdleExecutor returns.
     */
    public static interface IIdleExecutorProxy {
        public IIdleExecutor createAIdleExecutor(String tag);
    }

    /**
     * Volatile for the double-checked read in getDefaultIdleExecutor.
     */
    public volatile static IIdleExecutor sDefaultIdleExecutor = null;
    private static IIdleExecutorProxy sIdleExecutorProxy = null;

    public static IIdleExecutor createAIdleExecutor(String tag) {
        if (sIdleExecutorProxy != null) {
            return sIdleExecutorProxy.createAIdleExecutor(tag);
        } else {
            // Fallback when no proxy is set. It does not wait for idle time: tasks go straight to
            // YYTaskExecutor, and a delay is treated as a plain delay.
            return new IIdleExecutor() {

                @Override
                public void execute(Runnable r) {
                    YYTaskExecutor.execute(r);

                }

                @Override
                public void execute(Runnable r, long delayMills) {

                    // Passes Integer.MAX_VALUE as the maximum wait, which the fallback ignores.
                    execute(r, delayMills, Integer.MAX_VALUE);

                }

                @Override
                public void execute(Runnable r, long delayMillsWhileNotIdle, long maxWaitMill) {
                    // Only delayMillsWhileNotIdle is used, as an ordinary delay; maxWaitMill has
                    // no effect here.
                    YYTaskExecutor.execute(r, delayMillsWhileNotIdle);

                }

                @Override
                public void remove(Runnable r) {
                    YYTaskExecutor.removeTask(r);

                }

            };
        }
    }

    /**
     * Built lazily under the class lock. setIdleExecutorProxy replaces it when a proxy is
     * installed.
     */
    public static IIdleExecutor getDefaultIdleExecutor() {
        if (sDefaultIdleExecutor != null) {
            return sDefaultIdleExecutor;
        } else {
            synchronized (YYTaskExecutor.class) {
                if (sDefaultIdleExecutor == null) {
                    sDefaultIdleExecutor = YYTaskExecutor.createAIdleExecutor("YYTask_DefaultIdle");
                }
                return sDefaultIdleExecutor;
            }
        }
    }

    /**
     * Runs one Runnable on the main thread the first time the main queue goes idle, or after 10 s
     * if it never does. Whichever path runs first cancels the other and clears the entry in
     * sMainThreadIdelRunnableCache.
     */
    private static class CustomIdelHandler implements MessageQueue.IdleHandler {

        /**
         * The main Looper's queue is read by reflection from its "mQueue" field. If that read
         * gives null, post throws an Error.
         */
        private static final MessageQueue mMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        /**
         * One handler on the main Looper, shared by all instances, carries the timeout posts.
         */
        private static final Handler mHandler = new HandlEx("IdleHandler", Looper.getMainLooper());
        /**
         * The timeout in milliseconds before the task runs without waiting for idle.
         */
        private static final long mRunnableDelayTime = 10000;

        private Runnable mRunnable;

        // 主线程一直不空闲时，超时后直接执行
        private final Runnable mPostRunnable = new Runnable() {

            @Override
            public void run() {
                // The timeout path first takes the idle handler off the queue, so the task cannot
                // run a second time when the queue later goes idle.
                if (mMainThreadQueue != null) {
                    mMainThreadQueue.removeIdleHandler(CustomIdelHandler.this);
                }
                try {
                    mRunnable.run();
                } catch (final Throwable e) {
                    if (SystemUtils.isShowEnvSetting()) {
                        getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                throw new RuntimeException(getStackTraceString(e), e);
                            }
                        });
                    }
                    onTaskException(e, mRunnable);
                    MLog.error("YYTaskExecutor CustomIdelHandler error:", e);
                    Log.e("CustomIdel error:", e != null ? e.toString() : "");
                }
                // The cache entry is removed after the run, so removeRunnableFromMainThread can
                // still stop the handler while the task has not run yet.
                synchronized (sMainThreadIdelRunnableCache) {
                    if (sMainThreadIdelRunnableCache.size() > 0) {
                        sMainThreadIdelRunnableCache.remove(mRunnable);
                    }
                }
            }
        };

        public CustomIdelHandler(Runnable r) {
            mRunnable = r;
        }

        @Override
        public boolean queueIdle() {
            // The idle path cancels the timeout before running, so the task runs only once.
            mHandler.removeCallbacks(mPostRunnable);
            try {
                mRunnable.run();
            } catch (final Throwable e) {
                if (SystemUtils.isShowEnvSetting()) {
                    getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException(getStackTraceString(e), e);
                        }
                    });
                }
                onTaskException(e, mRunnable);
                MLog.error("YYTaskExecutor CustomIdelHandler error:", e);
                Log.e("CustomIdel error:", e != null ? e.toString() : "");
            }
            synchronized (sMainThreadIdelRunnableCache) {
                if (sMainThreadIdelRunnableCache.size() > 0) {
                    sMainThreadIdelRunnableCache.remove(mRunnable);
                }
            }
            // Returning false makes the MessageQueue drop this idle handler after a single call.
            return false;
        }

        /**
         * The timeout is posted before the idle handler is registered. Both must be in place,
         * because either one may end up running the task.
         */
        public void post() {
            if (mMainThreadQueue != null) {
                mHandler.postDelayed(mPostRunnable, mRunnableDelayTime);
                mMainThreadQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdelHandler main thread queue is null!");
            }
        }

        /**
         * Removes both triggers; a task that has already run is not affected.
         */
        public void stop() {
            if (mMainThreadQueue != null) {
                mMainThreadQueue.removeIdleHandler(CustomIdelHandler.this);
                mHandler.removeCallbacks(mPostRunnable);
            }
        }
    }

    /**
     * A null Runnable is ignored. With the main cache disabled, this is a plain postDelayed on the
     * shared main-thread handler.
     */
    public static void postToMainThread(final Runnable r, long delayMills) {
        if (r == null) {
            return;
        }
        // The wrapped path needs both the main cache and a monitor. In it, an immediate post is
        // reported at submission, while a delayed one is reported when it starts.
        if (mainCacheEnable() && sTaskMonitor != null) {
            ExecutorRunnable runnable = ExecutorRunnable.obtain();
            if (runnable == null) {
                runnable = new ExecutorRunnable() {
                    @Override
                    public void run() {
                        submitMills = SystemClock.uptimeMillis();
                        if (delayMills > 0 && sTaskMonitor != null) {
                            sTaskMonitor.onTaskStartInMainThread(submitMills, task);
                        }
                        if (sMainExecutorRunnableCache != null) {
                            sMainExecutorRunnableCache.removeExecuteTask(this);
                        }
                        try {
                            task.run();
                        } catch (Throwable e) {
                            MLog.error("YYTask", e);
                        }
                        if (sTaskMonitor != null) {
                            sTaskMonitor.onTaskExecutedInMainThread(submitMills, task);
                        }
                    }
                };
            }
            runnable.task = r;
            runnable.delayMills = delayMills;
            if (delayMills <= 0) {
                runnable.submitMills = SystemClock.uptimeMillis();
                sTaskMonitor.onTaskStartInMainThread(runnable.submitMills, runnable.task);
            }
            if (sMainExecutorRunnableCache != null) {
                sMainExecutorRunnableCache.putTask(r, runnable);
            }
            getMainThreadHandler().postDelayed(runnable, delayMills);
        } else {
            getMainThreadHandler().postDelayed(r, delayMills);
        }
    }

    /**
     * Controls whether the main-thread wrapper cache exists; the value is constant, so the cache
     * is never built.
     */
    private static boolean mainCacheEnable() {
        return false;
    }

    public static void postToMainThread(Runnable r) {
        if (r == null) {
            return;
        }
        postToMainThread(r, 0);
    }

    /**
     * Registers the handler in the cache before posting it, so a removal that races with the post
     * can still find and stop it.
     */
    public static void postIdleRunnableToMainThread(Runnable r) {
        CustomIdelHandler idelHandler = new CustomIdelHandler(r);
        synchronized (sMainThreadIdelRunnableCache) {
            sMainThreadIdelRunnableCache.put(r, idelHandler);
        }
        idelHandler.post();
    }

    /**
     * Clears every way r may sit on the main thread: a direct post, an idle handler with its
     * timeout, and a wrapped post when the main cache exists.
     */
    public static void removeRunnableFromMainThread(Runnable r) {
        if (r == null) {
            return;
        }
        getMainThreadHandler().removeCallbacks(r);
        CustomIdelHandler idelHandler = null;
        synchronized (sMainThreadIdelRunnableCache) {
            if (sMainThreadIdelRunnableCache.size() > 0) {
                idelHandler = sMainThreadIdelRunnableCache.remove(r);
            }
        }
        if (sMainExecutorRunnableCache != null) {
            Runnable runnable = sMainExecutorRunnableCache.getExecutorRunnable(r);
            if (runnable != null) {
                getMainThreadHandler().removeCallbacks(runnable);
            }
            sMainExecutorRunnableCache.removeTask(r);
        }
        // The idle handler is stopped outside the cache lock.
        if (idelHandler != null) {
            idelHandler.stop();
        }
    }

    /**
     * The main thread is looked up from the main Looper once and cached; before that, the first
     * call resolves it.
     */
    public static boolean isMainThread() {
        Thread currentThread = Thread.currentThread();
        if (sMainThread == null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                sMainThread = mainLooper.getThread();
            }
        }
        return (sMainThread == currentThread);
    }

    /**
     * After this, the legacy pool no longer exists, so removeTask skips pool removal.
     */
    public static synchronized void destroy() {
        if (sThreadPool != null) {
            try {
                sThreadPool.shutdown();
            } catch (Throwable e) {
                Log.e("YYTaskExecutor", "Empty Catch on destroy", e);
            }
            sThreadPool = null;
        }
    }

    private static HandlerThread mHandlerThread;
    private static Handler mDefaultHandler = null;

    /**
     * A single HandlerThread named "SubThreadHandler" is started on first use and shared by every
     * caller.
     */
    public synchronized static Handler getLooperThreadHandler() {
        if (mDefaultHandler == null) {
            mHandlerThread = new HandlerThread("SubThreadHandler");
            mHandlerThread.start();
            mDefaultHandler = new Handler(mHandlerThread.getLooper());
        }

        return mDefaultHandler;
    }

    public synchronized static void stopLooperThreadHandler() {
    }

    /**
     * Double-checked lazy creation of one HandlEx on the main Looper, shared by all main-thread
     * posts and removals in this class.
     */
    protected static HandlEx getMainThreadHandler() {
        if (sMainThreadHandler == null) {
            synchronized (YYTaskExecutor.class) {
                if (sMainThreadHandler == null) {
                    sMainThreadHandler = new HandlEx("MainThreadHandler + " + 8, Looper.getMainLooper());
                }
            }
        }
        return sMainThreadHandler;
    }

    /**
     * A Runnable that carries one argument set through setArg; needStat defaults to true.
     */
    public static abstract class RunnableEx implements Runnable {
        private Object mArg;
        public boolean needStat = true;

        public Object getArg() {
            return mArg;
        }

        public void setArg(Object o) {
            mArg = o;
        }
    }

    /**
     * Holds a caller task with its callback, priority and timing, and is pooled through obtain and
     * recycle. The Comparable and Prioritized parts expose the priority to the pool.
     */
    abstract static class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {
        Runnable task;
        Runnable callBack;
        int priority;
        long submitMills;
        long delayMills;
        boolean needStat = true;
        /**
         * At most 100 recycled wrappers are kept; once the pool is full, extra ones are left to
         * the garbage collector.
         */
        private static final int MAX_POOL_SIZE = 100;

        /**
         * hashCode returns this id, and a new one is taken on each reset, so a reused wrapper does
         * not hash like its previous use.
         */
        private int hashId;

        /**
         * The shared counter behind hashId, incremented under the class lock.
         */
        private static volatile int HASH_ID = 1;

        public ExecutorRunnable() {
            resetHashId();
        }

        private static final Object sPoolSync = new Object();
        private static int sPoolSize = 0;
        private ExecutorRunnable mNext;
        private static ExecutorRunnable sPool;

        /**
         * Pops the head of the linked free list. It returns null when the list is empty, so
         * callers must build a wrapper themselves.
         */
        public static ExecutorRunnable obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    final ExecutorRunnable m = sPool;
                    sPool = m.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                }
            }
            return null;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return hashId;
        }

        @Override
        public int compareTo(Prioritized another) {
            // A larger priority number compares as smaller. For example, this at 10 against
            // another at 0 gives 0 - 10 = -10, so this wrapper orders first.
            final int anotherPriority = another.getPriority();
            return anotherPriority - priority;
        }

        /**
         * Clears the task and callback references so a pooled wrapper does not hold on to them,
         * and restores the defaults, including THREAD_PRIORITY_BACKGROUND.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
            submitMills = 0;
            delayMills = 0;
            resetHashId();
            needStat = true;
        }

        private void resetHashId() {
            synchronized (ExecutorRunnable.class) {
                hashId = HASH_ID;
                HASH_ID++;
            }
        }

        /**
         * Resets the fields first and then pushes the wrapper onto the free list if fewer than 100
         * are held.
         */
        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                    needStat = true;
                }
            }
        }

        @Override
        public String toString() {
            // The caller task's text is appended, so logs and the endless-loop key show what was
            // wrapped.
            if (task != null) {
                return super.toString() + "_origin:" + task.toString();
            } else {
                return super.toString();
            }
        }
    }

    private static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Counts the submissions of one task key and records when its counting window began.
     */
    private static class TaskWithStartTime {
        int num;
        long startTime;
    }

    private static void onTaskProbablyEndlessLoop(final Throwable t, final int type) {

    }

    /**
     * Receives the reports of this class. onTaskProbablyEndlessLoop uses type 1 for the one-minute
     * limit, 2 for the five-second limit and 3 for a stuck queue, where num is the elapsed
     * milliseconds.
     */
    public static interface ITaskMonitor {
        public long getOneMinuteNumLimit();

        public long getFiveSecondNumLimit();

        public void onTaskRejectedExecution(Runnable r);

        public void onTaskException(Throwable e, Runnable r);

        public void onTaskProbablyEndlessLoop(Runnable r, int num, int type);

        public void onTaskStartInMainThread(long submitMills, Runnable r);

        public void onTaskExecutedInMainThread(long submitMills, Runnable r);

        public void onTaskRealStartExecute(long submitMills, long startMills, Runnable r, FifoPriorityThreadPoolExecutor executor);

        public void onTaskExecuted(long submitMills, long startMills, Runnable r, FifoPriorityThreadPoolExecutor executor);
    }

    private static ITaskMonitor sTaskMonitor;

    /**
     * A null monitor turns off all reporting, the timing and the endless-loop counting.
     */
    public static void setTaskMonitor(ITaskMonitor l) {
        sTaskMonitor = l;
    }

    public static void setIdleExecutorProxy(IIdleExecutorProxy idleServiceProxy) {
        // A second non-null proxy is ignored. Passing null clears the proxy, and the default idle
        // executor is then rebuilt with the fallback.
        if (sIdleExecutorProxy != null && idleServiceProxy != null) {
            return;
        }
        sIdleExecutorProxy = idleServiceProxy;
        synchronized (YYTaskExecutor.class) {
            sDefaultIdleExecutor = YYTaskExecutor.createAIdleExecutor("YYTask_DefaultIdle");
        }
    }

    /**
     * Forwards a task failure to the monitor if one is set.
     */
    private static void onTaskException(Throwable t, Runnable r) {
        if (sTaskMonitor != null) {
            sTaskMonitor.onTaskException(t, r);
        }
    }

    /**
     * Forwards a rejected task to the monitor; the executor argument is not used.
     */
    public static void onTaskRejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (sTaskMonitor != null) {
            sTaskMonitor.onTaskRejectedExecution(r);
        }
    }
}
