package com.pelvanix.common;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

/**
 * Runs a batch of tasks on an executor and waits for all of them: submit each task, then call
 * complete().
 */
public class BatchOperation {

    private final ListeningExecutorService executor;
    private final Logger logger;
    private final List<ListenableFuture<?>> futures = new ArrayList<>();

    public BatchOperation(ExecutorService executor, Logger logger) {
        this.executor = MoreExecutors.listeningDecorator(executor);
        this.logger = logger;
    }

    public synchronized ListenableFuture<?> submit(Callable task) {
        ListenableFuture<?> future = executor.submit(() -> {
            task.call();
            return null;
        });
        futures.add(future);
        return future;
    }

    /**
     * Waits until every task submitted so far has finished.
     *
     * @throws RuntimeException carrying the first failure when a task failed (after all have finished)
     */
    public void complete() {
        List<ListenableFuture<?>> submitted;
        synchronized (this) {
            submitted = new ArrayList<>(futures);
            futures.clear();
        }
        try {
            Futures.successfulAsList(submitted).get();
            for (ListenableFuture<?> future : submitted) {
                future.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the batch", e);
        } catch (ExecutionException e) {
            logger.error("A task of the batch failed", e.getCause());
            throw new RuntimeException("A task of the batch failed", e.getCause());
        }
    }
}
