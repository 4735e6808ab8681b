/*
 * Supplies HandlerThreads through get, which returns a plain new HandlerThread while the
 * handler-thread hook is off. While the hook is on, get returns one shared YYHandlerThread, built
 * lazily under double-checked locking, and the caller's name and priority are ignored. The start,
 * run, quit and quitSafely overrides let many callers treat that shared object as their own: it
 * starts once, and quitting does not stop it. The flag is read again on each call, so the guards
 * follow its current value.
 */
package com.yy.base.taskexecutor;

import android.os.HandlerThread;

import com.yy.base.taskexecutor.util.PriorityHelper;
import com.yy.base.tmp.PageResponse;

public class YYHandlerThread extends HandlerThread {

  private static final String          HANDLER_THREAD_NAME = "ht-common";
  // 全局通用的handlerThread
  private static volatile YYHandlerThread handlerThread     = null;

  private YYHandlerThread(String name) {
    super(name);
  }

  private YYHandlerThread(String name, int priority) {
    super(name, priority);
  }

  /**
   * Guarded by the synchronized start. A second Thread.start would throw
   * IllegalThreadStateException, so later callers of the shared thread just return.
   */
  private boolean started = false;
  private volatile boolean ran = false;
  /**
   * A value outside the normal thread-priority range, used as the sentinel for "no priority
   * given". It makes get call the one-argument HandlerThread constructor.
   */
  private static final int DEFAULT_PRIORITY = -1000;

  public static HandlerThread get(String name) {
    return get(name, DEFAULT_PRIORITY);
  }

  public static HandlerThread get(String name, int priority) {
    if (!PageResponse.isHookHandlerThreadEnable()) {
      if (priority == DEFAULT_PRIORITY) {
        return new HandlerThread(name);
      } else {
        return new HandlerThread(name, priority);
      }
    }

    // Outer check avoids locking once the thread exists; inner check stops two racing callers from
    // each creating one.
    if (handlerThread == null) {
      synchronized (YYHandlerThread.class) {
        if (handlerThread == null) {
          // The shared thread's priority comes from PriorityHelper.getAdjustPriority(0), not from
          // the caller's argument.
          handlerThread = new YYHandlerThread(HANDLER_THREAD_NAME, PriorityHelper.getAdjustPriority(0));
        }
      }
    }
    return handlerThread;
  }

  @Override
  public synchronized void start() {
    if (PageResponse.isHookHandlerThreadEnable()) {
      if (started) {
        return;
      }
      super.start();
      started = true;
    } else {
      super.start();
    }
  }

  @Override
  public void run() {
    // HandlerThread.run loops its looper until it quits. Because quit is a no-op while hooked, ran
    // is set only if the loop ends some other way.
    if (PageResponse.isHookHandlerThreadEnable()) {
      if (ran) {
        return;
      }
      super.run();
      ran = true;
    } else {
      super.run();
    }
  }

  @Override
  public boolean quit() {

    // Returns true without stopping the looper, so one caller cannot end a thread that other
    // callers share.
    if (PageResponse.isHookHandlerThreadEnable()) {
      return true;
    }
    return super.quit();
  }


  @Override
  public boolean quitSafely() {
    if (PageResponse.isHookHandlerThreadEnable()) {
      return true;
    } else {
      return super.quitSafely();
    }
  }
}
