/*
 * Checked exception for subnet lease failures with no state of its own; each constructor hands its
 * arguments straight to the matching Exception constructor.
 */
package com.pelvanix.ip.subnet;

public class SubnetServiceLeaseException extends Exception {

    public SubnetServiceLeaseException() {
        super();
    }

    public SubnetServiceLeaseException(String message) {
        super(message);

    }

    public SubnetServiceLeaseException(String message, Throwable cause) {
        super(message, cause);

    }

    public SubnetServiceLeaseException(Throwable cause) {
        super(cause);

    }

    /**
     * Passing false for writableStackTrace skips capturing the stack trace, and false for
     * enableSuppression drops suppressed exceptions.
     */
    public SubnetServiceLeaseException(String message, Throwable cause,
            boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);

    }

}
