/*
 * Runs queued values one at a time on a background thread owned by each instance, handing each to
 * the subclass's onExecutingTask. putTask makes sure a live worker exists, replacing a stopped
 * one, and then adds the value to that worker's queue and wakes it. The worker loops on getTask,
 * which either polls one value or waits up to five seconds and returns null, so the loop checks
 * its running state again after each wait. release marks the worker invalid and clears its queue,
 * which ends the loop after the current wait or task.
 */
package com.fenrorex.logger.record;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ASyncTask<V> {

    private ImplThread mImpl = null;

    public ASyncTask() {
        mImpl = new ImplThread();
        mImpl.start();
    }

    public void putTask(V task) {
        if (mImpl == null) {
            mImpl = new ImplThread();
            mImpl.start();
        } else {
            // A worker that was released or has terminated is released again, emptying its queue,
            // before a new one is started.
            if (!mImpl.isValid()) {
                mImpl.release();
                mImpl = new ImplThread();
                mImpl.start();
            }
        }

        mImpl.putTask(task);
    }

    public int size() {
        return mImpl != null ? mImpl.size() : 0;
    }

    public void clearTask() {
        if (mImpl != null) {
            mImpl.clearTask();
        }
    }

    public boolean isValid() {
        return mImpl == null ? false : mImpl.isValid();
    }

    /**
     * Afterwards size returns 0 and isValid returns false until the next putTask starts a new
     * worker.
     */
    public void release() {
        if (mImpl != null) {
            mImpl.release();
        }

        mImpl = null;
    }

    public abstract void onExecutingTask(V task);

    private class ImplThread extends Thread {
        private static final int WAIT_TIMEOUT = 5 * 1000;

        /**
         * Set false by release or when isRunning sees the thread terminated; the run loop stops
         * once it reads false.
         */
        private boolean isValid = true;
        private ConcurrentLinkedQueue<V> mQueue;

        public ImplThread() {
        }

        public boolean isValid() {
            return isValid;
        }

        public int size() {
            return mQueue != null ? mQueue.size() : 0;
        }

        public synchronized void clearTask() {
            if (mQueue != null) {
                mQueue.clear();
            }
        }

        public synchronized void putTask(V task) {
            if (mQueue == null) {
                mQueue = new ConcurrentLinkedQueue<V>();
            }

            mQueue.add(task);
            // putTask and getTask both synchronize on this worker, so this wakes a getTask that is
            // blocked in wait.
            notify();
        }

        public synchronized V getTask() {
            int size = (mQueue == null ? 0 : mQueue.size());
            if (size <= 0) {
                try {
                    // Returns on notify or after 5000 ms; null is returned either way, so the new
                    // value is polled on the next pass only after isRunning is checked.
                    wait(WAIT_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            return mQueue.poll();
        }

        @Override
        public void run() {
            while (isRunning()) {
                V task = getTask();
                if (task != null) {
                    onExecutingTask(task);
                }
            }
        }

        private boolean isRunning() {
            State state = getState();
            if (state == State.TERMINATED) {
                isValid = false;
            }

            return isValid;
        }

        public synchronized void release() {
            isValid = false;
            clearTask();
        }
    }

}
