package com.pelvanix.common.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/** Runs callables synchronously, on the calling thread. */
public class CallableExecutor<T> {

    /**
     * Runs the callable on the calling thread.
     *
     * @return its value, or what it threw
     * @throws ExecutionException when the executor itself fails (an Error escaping the callable)
     */
    public ExecutionResult<T> call(Callable<? extends T> callable) throws ExecutionException {
        try {
            return ExecutionResult.of(callable.call());
        } catch (Exception e) {
            return ExecutionResult.failed(e);
        } catch (Error e) {
            throw new ExecutionException(e);
        }
    }
}
