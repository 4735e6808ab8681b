/*
 * Takes tasks to run at a rate the implementation limits.
 */
package com.yy.base.taskexecutor;

public interface IFrequencyLimitExecutor {
    void execute(Runnable r);
}
