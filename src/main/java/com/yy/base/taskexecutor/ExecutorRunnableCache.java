package com.yy.base.taskexecutor;

import com.yy.base.taskexecutor.YYTaskExecutor.ExecutorRunnable;
import com.yy.base.utils.SettingFlags;
import com.yy.base.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tracks ExecutorRunnable wrappers by their task, with a map or a list backend chosen per call by
 * useNewExecutorRunnableCache.
 */
public class ExecutorRunnableCache {

  private final HashMap<Runnable, ExecutorRunnable> sExecutorRunnableCache = new HashMap<>();
  /**
   * The list allows duplicates and matches tasks by identity; the map keeps one wrapper per task
   * by equals.
   */
  private final ArrayList<YYTaskExecutor.ExecutorRunnable> sExecutorRunnableCacheNew = new ArrayList<>();

  private static boolean useNewCache = false;
  private static boolean useNewCacheInit = false;

  public int size() {
    if (useNewExecutorRunnableCache()) {
      synchronized (sExecutorRunnableCacheNew) {
        return sExecutorRunnableCacheNew.size();
      }
    } else {
      synchronized (sExecutorRunnableCache) {
        return sExecutorRunnableCache.size();
      }
    }
  }

  /**
   * The list path returns the first wrapper whose task is the same instance; both paths return
   * null when none matches.
   */
  public ExecutorRunnable getExecutorRunnable(Runnable task) {
    if (useNewExecutorRunnableCache()) {
      ExecutorRunnable res = null;
      synchronized (sExecutorRunnableCacheNew) {
        if (sExecutorRunnableCacheNew.size() > 0) {
          for (ExecutorRunnable er : sExecutorRunnableCacheNew) {
            if (er != null && er.task == task) {
              res = er;
              break;
            }
          }
        }
      }
      return res;
    } else {
      synchronized (sExecutorRunnableCache) {
        return sExecutorRunnableCache.get(task);
      }
    }
  }

  /**
   * In list mode task is ignored; matching later relies on executor.task.
   */
  public void putTask(Runnable task, ExecutorRunnable executor) {
    if (useNewExecutorRunnableCache()) {
      synchronized (sExecutorRunnableCacheNew) {
        sExecutorRunnableCacheNew.add(executor);
      }
    } else {
      synchronized (sExecutorRunnableCache) {
        sExecutorRunnableCache.put(task, executor);
      }
    }
  }

  /**
   * Removes and returns only the first match in list mode.
   */
  public ExecutorRunnable removeTask(Runnable task) {
    ExecutorRunnable executorRunnable = null;
    if (useNewExecutorRunnableCache()) {
      synchronized (sExecutorRunnableCacheNew) {
        if (sExecutorRunnableCacheNew.size() > 0) {
          ExecutorRunnable er;
          for (int i = 0; i < sExecutorRunnableCacheNew.size(); i++) {
            er = sExecutorRunnableCacheNew.get(i);
            if (er != null && er.task == task) {
              executorRunnable = er;
              sExecutorRunnableCacheNew.remove(i);
              break;
            }
          }
        }
      }
    } else {
      synchronized (sExecutorRunnableCache) {
        if (sExecutorRunnableCache.size() > 0) {
          executorRunnable = sExecutorRunnableCache.remove(task);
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
      synchronized (sExecutorRunnableCacheNew) {
        if (sExecutorRunnableCacheNew.size() > 0) {
          sExecutorRunnableCacheNew.remove(executorRunnable);
        }
      }
    } else {
      synchronized (sExecutorRunnableCache) {
        if (sExecutorRunnableCache.size() > 0) {
          sExecutorRunnableCache.remove(executorRunnable.task);
        }
      }
    }
  }

  /**
   * Until SettingFlags is initialised, this falls back to the env-setting check and retries later;
   * once read, the flag is fixed. Switching backends leaves entries stranded in the other
   * collection.
   */
  private static boolean useNewExecutorRunnableCache() {
    if (!useNewCacheInit && SettingFlags.hasInited()) {
      useNewCache = SettingFlags.getBoolean("yytaskexecutefix", false);
      useNewCacheInit = true;
    }
    return useNewCache || SystemUtils.isShowEnvSetting();
  }
}
