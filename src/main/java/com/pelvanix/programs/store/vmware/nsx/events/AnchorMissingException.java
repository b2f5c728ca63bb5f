/*
 * Unchecked exception the mappers throw when no anchor object is found.
 */
package com.pelvanix.programs.store.vmware.nsx.events;

public class AnchorMissingException extends RuntimeException {
    public AnchorMissingException(String msg) {
        super(msg);
    }
}
