/*
 * Tests ASyncTask, which runs the items given to putTask one at a time, in order, through
 * onExecutingTask on a background worker thread. Collector records each item and the thread it ran
 * on. The item "hold" parks the worker on a latch, so tests can queue more items behind it and
 * check size, clearTask and release while nothing drains. tearDown opens the gate first so a
 * parked worker can finish, then releases the task.
 */
package com.fenrorex.logger.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 5, the same in parts 001, 002 and 004: each module compiles this file against its own
 * ASyncTask.
 */
public class ASyncTaskTest {

    /** Records each item with its thread; the item "hold" blocks until the gate opens. */
    private static class Collector extends ASyncTask<String> {
        /**
         * Synchronized lists, because the worker adds to them while the test thread reads their
         * size and contents.
         */
        final List<String> items = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        /**
         * held opens when the worker enters "hold"; gate is opened by the test to let it go on,
         * and the worker's wait times out after ten seconds so a failing test cannot hang.
         */
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);

        @Override
        public void onExecutingTask(String task) {
            items.add(task);
            threads.add(Thread.currentThread());
            if (task.equals("hold")) {
                held.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Polls up to 500 times at 20 ms, about ten seconds, and returns quietly on timeout,
         * leaving the assertion that follows to report the failure.
         */
        void awaitItems(int count) throws InterruptedException {
            for (int i = 0; i < 500 && items.size() < count; i++) {
                Thread.sleep(20);
            }
        }
    }

    private final Collector task = new Collector();

    @After
    public void tearDown() {
        task.gate.countDown();
        task.release();
    }

    @Test
    public void runsItemsInOrderOnOneBackgroundThread() throws Exception {
        task.putTask("a");
        task.putTask("b");
        task.putTask("c");
        task.awaitItems(3);

        assertEquals(Arrays.asList("a", "b", "c"), task.items);
        // The first item ran off the test thread, and the set of threads holds one entry, so all
        // three items shared a single worker.
        assertNotSame(Thread.currentThread(), task.threads.get(0));
        assertEquals(1, new HashSet<Thread>(task.threads).size());
    }

    @Test
    public void sizeCountsAndClearTaskDropsWaitingItems() throws Exception {
        // Waiting on held makes sure "hold" has already left the queue, so size counts only x and
        // y.
        task.putTask("hold");
        assertTrue(task.held.await(10, TimeUnit.SECONDS));
        task.putTask("x");
        task.putTask("y");
        assertEquals(2, task.size());

        // clearTask discards x and y while "hold" is still running, so only z, put afterwards,
        // runs after it.
        task.clearTask();
        assertEquals(0, task.size());
        task.putTask("z");
        task.gate.countDown();
        task.awaitItems(2);

        assertEquals(Arrays.asList("hold", "z"), task.items);
    }

    @Test
    public void releaseDropsPendingItemsAndALaterPutStartsANewWorker() throws Exception {
        task.putTask("hold");
        assertTrue(task.held.await(10, TimeUnit.SECONDS));
        // Released while "hold" is still executing, so "dropped" is removed from the queue and
        // never runs.
        task.putTask("dropped");
        task.release();
        assertEquals(0, task.size());

        // A put after release starts a new worker, so "after" runs on a different thread from
        // "hold", as the last assertion checks.
        task.putTask("after");
        task.gate.countDown();
        task.awaitItems(2);

        assertEquals(Arrays.asList("hold", "after"), task.items);
        assertNotSame(task.threads.get(0), task.threads.get(1));
    }
}
