/*
 * Replaces Thread with a subclass that keeps its own copies of the Runnable target and the name.
 * If the one-thread hook is off, or YYTaskExecutor's AOP type is neither of the two own-thread
 * types, start works as Thread.start and may add a perf log entry. Otherwise start never creates
 * an OS thread: it hands the target, or the YYThread itself, to a queue executor from
 * YYTaskExecutor.createAQueueExcuter. The run override then calls the target directly. start and
 * run read the hook flag separately.
 */
package com.yy.base.taskexecutor;

import android.annotation.SuppressLint;
import android.util.Log;

import com.yy.base.env.RuntimeContext;
import com.yy.base.logger.MLog;
import com.yy.base.logger.perf.PerfActionLog;
import com.yy.base.tmp.PageResponse;
import com.yy.base.utils.SystemUtils;
import com.yy.hago.xlog.KLogUtils;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ThreadUsage")
public class YYThread extends Thread {

  /**
   * Kept so start can pass the runnable to a queue executor and run can call it without the
   * superclass.
   */
  private Runnable target;
  private String name;
  private IQueueTaskExecutor mExecutor;
  /**
   * Counts YYThread instances ever constructed, because the instance initializer runs once per
   * constructor. The perf label reads the count when start runs, so after three constructions any
   * thread started then is logged as ThreadCreate_YYThread3.
   */
  private static final AtomicInteger sIndex = new AtomicInteger();

  {
    sIndex.incrementAndGet();
  }

  public YYThread() {
  }

  public YYThread(final Runnable target) {
    super(target);
    this.target = target;
  }

  public YYThread(final ThreadGroup group, final Runnable target) {
    super(group, target);
    this.target = target;
  }

  public YYThread(final String name) {
    super(name);
    this.name = name;
  }

  public YYThread(final ThreadGroup group, final String name) {
    super(group, name);
    this.name = name;
  }

  public YYThread(final Runnable target, final String name) {
    super(target, name);
    this.target = target;
    this.name = name;
  }

  public YYThread(final ThreadGroup group, final Runnable target, final String name) {
    super(group, target, name);
    this.target = target;
    this.name = name;
  }

  public YYThread(final ThreadGroup group, final Runnable target, final String name,
                  final long stackSize) {
    super(group, target, name, stackSize);
    this.target = target;
    this.name = name;
  }

  @Override
  public synchronized void start() {
    if (!PageResponse.isHookOneThreadEnable()) {
      super.start();

      if (SystemUtils.isShowEnvSetting()){
          PerfActionLog.add("ThreadCreate_YYThread"+sIndex.get());
      }

      return;
    }

    if (YYTaskExecutor.getThreadOptAopType() == YYTaskExecutor.AOP_TYPE_USE_OUR_THREAD_AND_NOT_USE_HIGH_PRIORITY_POOL
        || YYTaskExecutor.getThreadOptAopType() == YYTaskExecutor.AOP_TYPE_USE_OUR_THREAD_AND_USE_HIGH_PRIORITY_POOL) {
      // Created on first start and reused. A later start on the same object submits the runnable
      // again instead of throwing as Thread.start would.
      if (mExecutor == null) {
        mExecutor = YYTaskExecutor.createAQueueExcuter();
      }

      // Logging happens only in gray builds: through MLog once KLog is initialized and the level
      // allows it, otherwise through android.util.Log and only in local builds.
      if (RuntimeContext.isInGray()) {
        if (KLogUtils.isInitialized()) {
          if (MLog.isLogLevelBlowInfo()) {
            MLog.info("YYThead", "start,%s", name != null ? name : "");
          }
        } else {
          if (RuntimeContext.isLocalBuild()){
            Log.i("YYThead", "start,"+(name!=null ? name :""));
          }
        }
      }

      // Without a target, the YYThread itself is submitted, so a subclass that overrides run has
      // its override executed on the queue executor.
      if (target != null) {
        mExecutor.execute(target, 0L);
      } else {
        mExecutor.execute(this, 0L);
      }

    } else {

      if (SystemUtils.isShowEnvSetting()){
          PerfActionLog.add("ThreadCreate_YYThread"+sIndex.get());
      }

      super.start();
    }
  }

  @Override
  public void run() {
    // While hooked, a YYThread with no target and no overriding subclass does nothing when run.
    if (!PageResponse.isHookOneThreadEnable()) {
      super.run();
      return;
    }

    if (target != null) {
      target.run();
    }
  }
}
