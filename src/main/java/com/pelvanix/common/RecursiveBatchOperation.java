package com.pelvanix.common;

import java.util.concurrent.ForkJoinPool;

import org.slf4j.Logger;

/**
 * A batch operation whose tasks may submit more tasks to it; complete() waits for those too. Tasks
 * run on the common fork-join pool.
 */
public class RecursiveBatchOperation {

    private final Logger logger;
    private final BatchOperation batch;
    private final java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger();

    public RecursiveBatchOperation(Logger logger) {
        this.logger = logger;
        this.batch = new BatchOperation(ForkJoinPool.commonPool(), logger);
    }

    public void submit(Callable task) {
        pending.incrementAndGet();
        batch.submit(() -> {
            try {
                task.call();
            } finally {
                synchronized (pending) {
                    pending.decrementAndGet();
                    pending.notifyAll();
                }
            }
        });
    }

    /**
     * Waits until every task, including those that tasks submitted, has finished.
     *
     * @throws RuntimeException carrying the first failure when a task failed
     */
    public void complete() {
        synchronized (pending) {
            while (pending.get() > 0) {
                try {
                    pending.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the batch", e);
                }
            }
        }
        batch.complete();
    }
}
