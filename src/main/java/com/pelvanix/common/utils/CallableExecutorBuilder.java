package com.pelvanix.common.utils;

/**
 * Builds executors that run a unit of work on the calling thread and hand back its outcome, value
 * or failure, as an ExecutionResult.
 */
public class CallableExecutorBuilder<T> {

    public static <T> CallableExecutorBuilder<T> newBuilder() {
        return new CallableExecutorBuilder<>();
    }

    public CallableExecutor<T> build() {
        return new CallableExecutor<>();
    }
}
