package com.yy.base.taskexecutor;

import android.os.AsyncTask;

import com.yy.base.tmp.PageResponse;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public class HookThreadPool {

    /**
     * With the thread-pool hook on, AsyncTask's pool is shut down and every task it is given later
     * is passed on to YYTaskExecutor through its rejection handler.
     */
    public static void takeOverAndroidThreadPool() {
        if (!PageResponse.isHookThreadPoolEnable()) {
            return;
        }
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        // Any other executor type is left as it is.
        if (executor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            // Set before shutdown: once shut down, the pool rejects every new task, and this
            // handler passes it on. Tasks already queued still run there.
            pool.setRejectedExecutionHandler((r, rejectedBy) -> YYTaskExecutor.execute(r));
            pool.shutdown();
        }
    }
}
