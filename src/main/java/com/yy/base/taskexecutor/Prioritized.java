/*
 * Gives a task's priority as an int.
 */
package com.yy.base.taskexecutor;

public interface Prioritized {
    int getPriority();
}
