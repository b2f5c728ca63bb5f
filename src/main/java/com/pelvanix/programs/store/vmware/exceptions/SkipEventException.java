/*
 * Unchecked exception with an optional message and no extra state.
 */
package com.pelvanix.programs.store.vmware.exceptions;

public class SkipEventException extends RuntimeException {
    public SkipEventException(String errMsg) {
        super(errMsg);
    }

    public SkipEventException() {
    }
}
