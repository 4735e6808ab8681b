/*
 * Builds non-shared threads whose runnable first applies an Android thread priority and then runs
 * the task. Each factory takes a pool number from a static counter at construction, and numbers
 * its own threads with the AtomicLong it extends. The first factory built in a process with prefix
 * "io" names its threads p-1-io-t-1, p-1-io-t-2.
 */
package com.yy.base.taskexecutor;

import android.os.Process;

import com.yy.base.logger.MLog;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultNewThreadFactory extends AtomicLong implements ThreadFactory {

  private static final long serialVersionUID = 4461898387360314102L;
  private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

  private final String mThreadPrefix;
  private final int threadPriority;
  private final boolean isDaemon;

  public DefaultNewThreadFactory(String namePrefix) {
    // 10 equals Process.THREAD_PRIORITY_BACKGROUND, where larger values mean lower priority.
    this(namePrefix, 10);
  }

  public DefaultNewThreadFactory(String namePrefix, int threadPriority) {
    this(namePrefix, threadPriority, false);
  }

  public DefaultNewThreadFactory(final String namePrefix, final int threadPriority, boolean isDaemon) {
    mThreadPrefix = "p-" + POOL_NUMBER.getAndIncrement() +
        "-" + namePrefix
        + "-t-";

    this.threadPriority = threadPriority;
    this.isDaemon = isDaemon;
  }

  @Override
  public Thread newThread(final Runnable r) {
    // The priority is set inside the new thread because the one-argument setThreadPriority applies
    // to the calling thread. A failure is logged and the task still runs.
    Runnable wrapperRunnable = () -> {
      try {
        Process.setThreadPriority(threadPriority);
      } catch (Throwable e) {
        MLog.error("YYTaskExecutor", "setThreadPriority threw caught throwable", e);
      }
      r.run();
    };
    final Thread thread = new Thread(wrapperRunnable, mThreadPrefix + incrementAndGet());
    thread.setDaemon(isDaemon);
    return thread;
  }
}
