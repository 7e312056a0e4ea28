/*
 * Runs log-writing tasks one at a time, in the order they are submitted, on a single shared
 * thread. The pool is built on first use and rebuilt after a shutdown; both methods lock the
 * manager, so a caller never gets a pool that is half built or half destroyed.
 */
package com.fenrorex.logger.record;

import android.util.Log;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ExecManager {

    private ThreadPoolExecutor executor;

    private static ExecManager instance = new ExecManager();

    public static ExecManager getManager() {

        return instance;

    }

    /**
     * One thread and a queue of 300: when 300 tasks are already waiting behind a busy thread, each
     * further task goes to the rejection handler and is dropped after a warning.
     */
    public synchronized ThreadPoolExecutor getRecordThread() {

        if (executor == null || executor.isShutdown()) {
            executor = new ThreadPoolExecutor(
                    1,
                    1,
                    0,
                    TimeUnit.MICROSECONDS,
                    new LinkedBlockingDeque<Runnable>(300),
                    new RThreadFactory("Logger"),
                    new RecordRejectedHandler("Logger"));
        }

        return executor;

    }

    /**
     * shutdownNow interrupts the running task and discards the queued ones.
     */
    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private class RecordRejectedHandler implements RejectedExecutionHandler {

        private String name;

        public RecordRejectedHandler(String name) {
            this.name = name;
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Log.w("logger", "task " + name + "was rejected, runnable = " + r);
        }
    }
}
