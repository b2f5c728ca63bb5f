/*
 * Unchecked exception signalling that a needed resource was unavailable.
 */
package com.pelvanix.plan2.topology;

public class ResourceNotAvailableException extends RuntimeException {
    public ResourceNotAvailableException(String message) {
        super(message);
    }

}
