/*
 * Both limit getters return Long.MAX_VALUE, the largest long, so no count can be above them. The
 * report callbacks are empty.
 */
package com.yy.base.taskexecutor;

/**
 * A task monitor that ignores every report; tests override the ones they check.
 */
class MonitorAdapter implements YYTaskExecutor.ITaskMonitor {
    @Override
    public long getOneMinuteNumLimit() {
        return Long.MAX_VALUE;
    }

    @Override
    public long getFiveSecondNumLimit() {
        return Long.MAX_VALUE;
    }

    @Override
    public void onTaskRejectedExecution(Runnable r) {
    }

    @Override
    public void onTaskException(Throwable e, Runnable r) {
    }

    @Override
    public void onTaskProbablyEndlessLoop(Runnable r, int num, int type) {
    }

    @Override
    public void onTaskStartInMainThread(long submitMills, Runnable r) {
    }

    @Override
    public void onTaskExecutedInMainThread(long submitMills, Runnable r) {
    }

    /**
     * Pool reports carry the submit and start times in milliseconds and the
     * FifoPriorityThreadPoolExecutor that ran the task.
     */
    @Override
    public void onTaskRealStartExecute(long submitMills, long startMills, Runnable r,
                                       FifoPriorityThreadPoolExecutor executor) {
    }

    @Override
    public void onTaskExecuted(long submitMills, long startMills, Runnable r,
                               FifoPriorityThreadPoolExecutor executor) {
    }
}
