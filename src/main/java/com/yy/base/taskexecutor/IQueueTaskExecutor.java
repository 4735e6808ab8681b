package com.yy.base.taskexecutor;

/**
 * Adds no members to ITaskExecutor; implementing it only marks a distinct executor type.
 */
public interface IQueueTaskExecutor extends ITaskExecutor {}
