package com.pelvanix.events.firewall.storage;

/**
 * Interface for data structures which can estimate their in memory sizes in bytes
 */
public interface Sizeable {
    /**
     * Returns an estimate in bytes. MemoryWatcher sums these estimates against its limit.
     */
    int getSizeInBytes ();
}
