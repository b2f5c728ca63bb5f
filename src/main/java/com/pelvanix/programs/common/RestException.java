package com.pelvanix.programs.common;

/**
 * A failure to report to the caller of a service (the product's API layer), with the numeric
 * error code the caller shows, e.g. 6074 for a path whose endpoints could not be found.
 */
public class RestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public RestException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RestException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
