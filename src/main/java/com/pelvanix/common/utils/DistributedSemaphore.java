package com.pelvanix.common.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * A semaphore shared by the processes of a deployment through the coordination service, by path:
 * run(task) takes a permit (waiting at most the permit timeout), runs the task and gives the permit
 * back.
 */
public class DistributedSemaphore {

    /** No permit could be had within the timeout. */
    public static class PermitAcquisitionTimeoutException extends Exception {
        public PermitAcquisitionTimeoutException(String message) {
            super(message);
        }
    }

    /** Talking to the coordination service failed. */
    public static class DistributedSemaphoreOperationException extends Exception {
        public DistributedSemaphoreOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * A task to run holding a permit. When the permit cannot be had in time, onTimeout (if given)
     * runs instead of the task; when isCancelled says so once the permit is held, the task is skipped
     * and run returns null.
     */
    public static class DistributedSemaphoreTask<T> {
        private final Callable<T> task;
        private final Runnable onTimeout;
        private final Supplier<Boolean> isCancelled;
        private final DistributedSemaphoreContext context;

        public DistributedSemaphoreTask(Callable<T> task, DistributedSemaphoreContext context) {
            this(task, null, () -> false, context);
        }

        public DistributedSemaphoreTask(Callable<T> task, Runnable onTimeout, Supplier<Boolean> isCancelled,
                                        DistributedSemaphoreContext context) {
            this.task = task;
            this.onTimeout = onTimeout;
            this.isCancelled = isCancelled;
            this.context = context;
        }

        public DistributedSemaphoreContext getContext() {
            return context;
        }
    }

    private final Logger logger;
    private final String path;
    private final long permitTimeoutMs;
    private final Semaphore semaphore;

    private DistributedSemaphore(Logger logger, String connectionString, String path, int permits, long permitTimeoutMs) {
        this.logger = logger;
        this.path = path;
        this.permitTimeoutMs = permitTimeoutMs;
        this.semaphore = InMemoryCoordinationService.semaphore(connectionString, path, permits);
    }

    /** @return the semaphore of the path, which has the given number of permits */
    public static DistributedSemaphore create(Logger logger, String connectionString, String path, int permits,
                                              long permitTimeoutMs) {
        return new DistributedSemaphore(logger, connectionString, path, permits, permitTimeoutMs);
    }

    /**
     * @return the task's result (null when it was cancelled)
     * @throws PermitAcquisitionTimeoutException when no permit was had within the timeout
     * @throws Exception what the task throws
     */
    public <T> T run(DistributedSemaphoreTask<T> task) throws Exception {
        boolean acquired;
        try {
            acquired = semaphore.tryAcquire(permitTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DistributedSemaphoreOperationException("Interrupted waiting for " + path, e);
        }
        if (!acquired) {
            logger.warn("No permit of {} within {} ms for {}", path, permitTimeoutMs, task.context);
            if (task.onTimeout != null) {
                task.onTimeout.run();
            }
            throw new PermitAcquisitionTimeoutException("No permit of " + path + " within " + permitTimeoutMs + " ms");
        }
        try {
            if (Boolean.TRUE.equals(task.isCancelled.get())) {
                logger.info("Task {} on {} was cancelled", task.context, path);
                return null;
            }
            return task.task.call();
        } finally {
            semaphore.release();
        }
    }
}
