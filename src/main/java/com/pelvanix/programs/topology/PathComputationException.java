/*
 * A RestException that carries a numeric error code and a message, with an optional cause;
 * PathEndPoint raises it.
 */
package com.pelvanix.programs.topology;

import com.pelvanix.programs.common.RestException;

public class PathComputationException extends RestException {

    public PathComputationException(int errorCode, String message) {
        super(errorCode, message);
    }

    public PathComputationException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
