/*
 * Holds either a success value or a failure's message and exception; each constructor fills only
 * its own side, so a success has both error fields null.
 */
package com.pelvanix.common;

/**
 * The outcome of a request: its value, or the error message and exception it failed with.
 */
public class Result<T> {

    private final T value;
    private final String errorMessage;
    private final Exception exception;

    public Result(T value) {
        this.value = value;
        this.errorMessage = null;
        this.exception = null;
    }

    public Result(String errorMessage, Exception exception) {
        this.value = null;
        this.errorMessage = errorMessage;
        this.exception = exception;
    }

    public T getValue() {
        return value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Success depends on the error fields alone, so a null value is still a success, and
     * Result(null, null) also counts as one.
     */
    public boolean isSuccess() {
        return errorMessage == null && exception == null;
    }

    @Override
    public String toString() {
        return isSuccess() ? "Result{" + value + "}" : "Result{error=" + errorMessage + "}";
    }
}
