package com.pelvanix.common;

/**
 * A lease on a key held by an owner, as handed out by a lease manager.
 */
public interface Lease {

    String getOwner();

    String getKey();
}
