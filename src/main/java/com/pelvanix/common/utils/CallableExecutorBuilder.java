package com.pelvanix.common.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Builds executors that run a unit of work on the calling thread and report its failure the way a
 * Future would, as an ExecutionException holding the cause.
 */
public class CallableExecutorBuilder {

    public static CallableExecutorBuilder newBuilder() {
        return new CallableExecutorBuilder();
    }

    public CallableExecutor build() {
        return new CallableExecutor();
    }

    /** Runs callables synchronously. */
    public static class CallableExecutor {

        /**
         * Runs the callable on the calling thread.
         *
         * @return what the callable returned
         * @throws ExecutionException holding whatever the callable threw
         */
        public <T> T call(Callable<T> callable) throws ExecutionException {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new ExecutionException(e);
            }
        }
    }
}
