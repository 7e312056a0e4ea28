/*
 * Runs one background worker thread that takes tasks from a queue and hands each to the subclass's
 * onExecutingTask in the order they arrived. Callers add tasks with putTask from any thread. When
 * the queue is empty, the worker waits on the inner thread's monitor, and each put wakes it. After
 * a release, the next put starts a fresh thread, so one instance can be used again.
 */
package com.fenrorex.logger.record;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ASyncTask<V> {

    private ImplThread worker = null;

    public ASyncTask() {
        worker = new ImplThread();
        worker.start();
    }

    /**
     * Creates and starts a new worker when the old one was released or never made, so a task put
     * after release still runs rather than being dropped.
     */
    public void putTask(V task) {
        if (worker == null) {
            worker = new ImplThread();
            worker.start();
        } else if (!worker.isValid()) {
            worker.release();
            worker = new ImplThread();
            worker.start();
        }
        worker.putTask(task);
    }

    public int size() {
        int size = 0;
        if (worker != null) {
            size = worker.size();
        }
        return size;
    }

    public void clearTask() {
        if (worker != null) {
            worker.clearTask();
        }
    }

    public boolean isValid() {
        return worker == null ? false : worker.isValid();
    }

    public void release() {
        if (worker != null) {
            worker.release();
        }
        worker = null;
    }

    public abstract void onExecutingTask(V task);

    private class ImplThread extends Thread {
        private ConcurrentLinkedQueue<V> tasks;
        /**
         * Cleared by release or by checkAlive; once it is false, the run loop exits and isValid
         * reports the worker as unusable.
         */
        private boolean alive = true;

        public ImplThread() {
            super();
        }

        private boolean checkAlive() {
            if (getState() == State.TERMINATED) {
                alive = false;
            }
            return alive;
        }

        public boolean isValid() {
            return alive;
        }

        public int size() {
            int size = 0;
            if (tasks != null) {
                size = tasks.size();
            }
            return size;
        }

        public synchronized void clearTask() {
            if (tasks != null) {
                tasks.clear();
            }
        }

        public synchronized void putTask(V task) {
            if (tasks == null) {
                tasks = new ConcurrentLinkedQueue<>();
            }
            tasks.add(task);
            notify();
        }

        /**
         * With an empty queue this waits up to 5000 ms, or until putTask notifies, and then
         * returns null even if woken. The run loop can then recheck alive and poll again on its
         * next pass.
         */
        public synchronized V getTask() {
            int size = tasks == null ? 0 : tasks.size();
            if (size <= 0) {
                try {
                    wait(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
            return tasks.poll();
        }

        @Override
        public void run() {
            while (checkAlive()) {
                V task = getTask();
                if (task != null)
                    onExecutingTask(task);
            }
        }

        /**
         * The thread stops at its next loop check, which can be up to 5 seconds later if it is
         * waiting in getTask. Tasks still queued are discarded.
         */
        public synchronized void release() {
            alive = false;
            clearTask();
        }
    }
}
