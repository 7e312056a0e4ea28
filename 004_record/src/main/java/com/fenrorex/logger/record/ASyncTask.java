/*
 * Runs values of type V one at a time on a single background thread. putTask hands each value to
 * an inner worker thread, which queues it and wakes. The worker's loop then polls the queue and
 * passes each value to the subclass's onExecutingTask. The outer class holds at most one worker
 * and replaces it when it is null or invalid, so putTask still works after release.
 */
package com.fenrorex.logger.record;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * when call put method for task, then the task will put queue and execute on the other thread
 * 异步任务
 */
public abstract class ASyncTask<V>
{
    private ImplThread implThread = null;

    public ASyncTask()
    {
        implThread = new ImplThread();
        implThread.start();
    }

    /**
     * A worker that was released (null) or marked invalid is replaced before queuing v; an invalid
     * one is released first so its loop ends.
     */
    public void putTask(V v)
    {
        if(implThread == null)
        {
            implThread = new ImplThread();
            implThread.start();
        }
        else
        {
            if(!implThread.isValid())
            {
                implThread.release();
                implThread = new ImplThread();
                implThread.start();
            }
        }
        implThread.putTask(v);
    }

    public int size()
    {
        return implThread != null ? implThread.size() : 0;
    }

    public void clearTask()
    {
        if(implThread != null)
        {
            implThread.clearTask();
        }
    }

    public boolean isValid()
    {
        return implThread == null ? false : implThread.isValid();
    }

    public void release()
    {
        if(implThread != null)
        {
            implThread.release();
        }
        implThread = null;
    }

    /**
     * execute the task on the other thread
     * @param v task
     */
    public abstract void onExecutingTask(V v);

    private class ImplThread extends Thread
    {
        private ConcurrentLinkedQueue<V> taskQueue;
        /**
         * The run loop reads this on every pass; once it is false, the thread ends after its
         * current wait or task.
         */
        private boolean valid = true;

        public boolean isValid()
        {
            return valid;
        }

        public int size()
        {
            return taskQueue != null ? taskQueue.size() : 0;
        }

        public synchronized void clearTask()
        {
            if(taskQueue != null)
            {
                taskQueue.clear();
            }
        }

        public synchronized void putTask(V v)
        {
            if(taskQueue == null)
            {
                taskQueue = new ConcurrentLinkedQueue<V>();
            }
            taskQueue.add(v);
            notify();
        }

        /**
         * Returns the queue head, or waits up to 5 seconds for putTask's notify and then returns
         * null. That keeps the run loop re-checking valid at least every 5 seconds; a task that
         * arrives during the wait is taken on the next pass.
         */
        public synchronized V getTask()
        {
            int size = taskQueue == null ? 0 : taskQueue.size();
            if(size > 0)
            {
                return taskQueue.poll();
            }
            else
            {
                try
                {
                    wait(5000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        public void run()
        {
            while (checkAlive())
            {
                V v = getTask();
                if(v != null)
                {
                    onExecutingTask(v);
                }
            }
        }

        private boolean checkAlive()
        {
            if(getState() == Thread.State.TERMINATED)
            {
                valid = false;
            }
            return valid;
        }

        /**
         * Being synchronized with putTask and getTask, this clears the flag and the queue while no
         * value is being added or taken; a task already inside onExecutingTask still finishes.
         */
        public synchronized void release()
        {
            valid = false;
            clearTask();
        }
    }
}
