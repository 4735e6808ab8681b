/*
 * Maps submitted Runnables to their ExecutorRunnable wrappers in one of two stores, chosen on each
 * call by useNewExecutorRunnableCache. One store is a HashMap keyed by the task. The other is an
 * ArrayList searched by reference identity on er.task. Each store is guarded by synchronizing on
 * itself.
 */
package com.yy.base.taskexecutor;

import com.yy.base.taskexecutor.YYTaskExecutor.ExecutorRunnable;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ExecutorRunnableCache {

  /**
   * Keyed by the task, so putting the same task again replaces the earlier wrapper.
   */
  private final HashMap<Runnable, ExecutorRunnable> mExecutorRunnableCache = new HashMap<>();
  /**
   * Keeps duplicates. Lookup and removal stop at the first wrapper, in insertion order, whose task
   * is the same reference.
   */
  private final ArrayList<YYTaskExecutor.ExecutorRunnable> mExecutorRunnableCacheNew = new ArrayList<>();

  private static boolean useNewCache = false;
  private static boolean useNewCacheInit = false;

  public int size() {
    if (useNewExecutorRunnableCache()) {
      synchronized (mExecutorRunnableCacheNew) {
        return mExecutorRunnableCacheNew.size();
      }
    } else {
      synchronized (mExecutorRunnableCache) {
        return mExecutorRunnableCache.size();
      }
    }
  }

  public ExecutorRunnable getExecutorRunnable(Runnable task) {
    if (useNewExecutorRunnableCache()) {
      ExecutorRunnable res = null;
      synchronized (mExecutorRunnableCacheNew) {
        if (mExecutorRunnableCacheNew.size() > 0) {
          for (ExecutorRunnable er : mExecutorRunnableCacheNew) {
            if (er != null && er.task == task) {
              res = er;
              break;
            }
          }
        }
      }
      return res;
    } else {
      synchronized (mExecutorRunnableCache) {
        return mExecutorRunnableCache.get(task);
      }
    }
  }

  public void putTask(Runnable task, ExecutorRunnable executor) {
    if (useNewExecutorRunnableCache()) {
      synchronized (mExecutorRunnableCacheNew) {
        // The task argument is not stored here; later matching relies on executor.task.
        mExecutorRunnableCacheNew.add(executor);
      }
    } else {
      synchronized (mExecutorRunnableCache) {
        mExecutorRunnableCache.put(task, executor);
      }
    }
  }

  public ExecutorRunnable removeTask(Runnable task) {
    ExecutorRunnable executorRunnable = null;
    if (useNewExecutorRunnableCache()) {
      synchronized (mExecutorRunnableCacheNew) {
        if (mExecutorRunnableCacheNew.size() > 0) {
          ExecutorRunnable er;
          // An index loop lets remove(i) run followed by an immediate break, so iteration never
          // continues over the modified list.
          for (int i = 0; i < mExecutorRunnableCacheNew.size(); i++) {
            er = mExecutorRunnableCacheNew.get(i);
            if (er != null && er.task == task) {
              executorRunnable = er;
              mExecutorRunnableCacheNew.remove(i);
              break;
            }
          }
        }
      }
    } else {
      synchronized (mExecutorRunnableCache) {
        if (mExecutorRunnableCache.size() > 0) {
          executorRunnable = mExecutorRunnableCache.remove(task);
        }
      }
    }
    return executorRunnable;
  }

  public void removeExecuteTask(ExecutorRunnable executorRunnable) {
    if (executorRunnable == null) {
      return;
    }
    if (useNewExecutorRunnableCache()) {
      synchronized (mExecutorRunnableCacheNew) {
        if (mExecutorRunnableCacheNew.size() > 0) {
          // ArrayList.remove(Object) drops only the first element equal to this wrapper.
          mExecutorRunnableCacheNew.remove(executorRunnable);
        }
      }
    } else {
      synchronized (mExecutorRunnableCache) {
        if (mExecutorRunnableCache.size() > 0) {
          // Removes by the wrapper's task, so whatever wrapper is currently mapped for that task
          // is dropped.
          mExecutorRunnableCache.remove(executorRunnable.task);
        }
      }
    }
  }

  private static boolean useNewExecutorRunnableCache() {
    // The setting is read only once SettingFlags has initialized. Until then useNewCache stays
    // false and this check repeats on each call. isShowEnvSetting is consulted on every call and
    // forces the list store when true.
    if (!useNewCacheInit && SettingFlags.hasInited()) {
      useNewCache = SettingFlags.getBoolean("yytaskexecutefix", false);
      useNewCacheInit = true;
    }
    return useNewCache || SystemUtils.isShowEnvSetting();
  }
}
