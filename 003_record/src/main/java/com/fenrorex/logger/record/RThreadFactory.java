/*
 * Makes the pool's threads. Each is named with the prefix plus a counter that starts at 0, so the
 * first Logger thread is Logger0.
 */
package com.fenrorex.logger.record;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class RThreadFactory implements ThreadFactory {

    private AtomicInteger threadNumber;
    private String namePrefix;
    private ThreadGroup group;

    RThreadFactory(String namePrefix) {
        this.threadNumber = new AtomicInteger(0);
        this.namePrefix = namePrefix;
        this.group = Thread.currentThread().getThreadGroup();
    }

    Thread createThread(String name, Runnable target) {
        return new Thread(target, name);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = this.createThread(this.namePrefix + this.threadNumber.getAndIncrement(), runnable);
        // A new thread inherits daemon status from the thread that creates it, so this turns that
        // status off.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        return thread;
    }
}
