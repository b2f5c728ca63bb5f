package com.pelvanix.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * A batch operation whose tasks may submit more tasks to it; complete() waits for those too. A task
 * may itself call complete(): it then waits for every other task that is not waiting in complete()
 * too (failures surface in the outermost complete()). Tasks run on a shared pool that grows as
 * tasks wait, so a waiting task never holds up the tasks it waits for.
 */
public class RecursiveBatchOperation {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "recursive-batch");
        thread.setDaemon(true);
        return thread;
    });

    private final Logger logger;
    private final BatchOperation batch;
    private final AtomicInteger pending = new AtomicInteger();
    /** Tasks of this batch that wait in complete(). */
    private int waitingTasks;
    /** Set on the threads while they run a task of this batch. */
    private final ThreadLocal<Boolean> inTask = ThreadLocal.withInitial(() -> false);

    public RecursiveBatchOperation(Logger logger) {
        this.logger = logger;
        this.batch = new BatchOperation(POOL, logger);
    }

    public void submit(Callable task) {
        pending.incrementAndGet();
        batch.submit(() -> {
            inTask.set(true);
            try {
                task.call();
            } finally {
                inTask.set(false);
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
        boolean nested = inTask.get();
        synchronized (pending) {
            if (nested) {
                waitingTasks++;
                pending.notifyAll();
            }
            try {
                while (pending.get() > waitingTasks) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException("Interrupted while waiting for the batch", e);
                    }
                }
            } finally {
                if (nested) {
                    waitingTasks--;
                }
            }
        }
        if (!nested) {
            batch.complete();
        }
    }
}
