package com.pelvanix.components.locks;

import com.pelvanix.common.Lease;

/**
 * Leases on keys shared by the processes of a deployment: one owner holds a key's lease at a time.
 */
public interface IInterProcessLeaseManager {

    /**
     * @return the lease of the key for the owner, or null when another owner holds it
     */
    Lease acquire(String owner, String key) throws Exception;

    /** Gives the lease back. */
    void release(Lease lease) throws Exception;
}
