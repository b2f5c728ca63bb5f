package com.pelvanix.common.utils;

import java.util.concurrent.ExecutionException;

/** The outcome of running a unit of work: the value it returned, or the exception it threw. */
public class ExecutionResult<T> {

    private final T value;
    private final Throwable exceptionCause;

    private ExecutionResult(T value, Throwable exceptionCause) {
        this.value = value;
        this.exceptionCause = exceptionCause;
    }

    public static <T> ExecutionResult<T> of(T value) {
        return new ExecutionResult<>(value, null);
    }

    public static <T> ExecutionResult<T> failed(Throwable cause) {
        return new ExecutionResult<>(null, cause);
    }

    public boolean hasException() {
        return exceptionCause != null;
    }

    /** @return what the work threw, or null when it returned */
    public Throwable getExceptionCause() {
        return exceptionCause;
    }

    /**
     * @return the value the work returned
     * @throws ExecutionException holding what the work threw, as a Future would
     */
    public T get() throws ExecutionException {
        if (exceptionCause != null) {
            throw new ExecutionException(exceptionCause);
        }
        return value;
    }
}
