/*
 * Runs delayed tasks, with an optional priority and callback, and takes them back by the same
 * Runnable.
 */
package com.yy.base.taskexecutor;

public interface ITaskExecutor {

    void execute(Runnable r, long delayMills);

    void execute(Runnable r, long delayMills, int priority);

    void execute(Runnable r, Runnable callBack, long delayMills);

    void execute(Runnable r, Runnable callBack, long delayMills, int priority);

    void removeTask(Runnable r);
}
