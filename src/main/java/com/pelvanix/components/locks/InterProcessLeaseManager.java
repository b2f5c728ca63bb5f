/*
 * Leases on keys, each the single permit of a semaphore that the coordination service gives for
 * the key's path. acquire waits up to waitMs for that permit and returns null on timeout. release
 * hands the permit back once per lease. Each lease keeps its semaphore, so release needs no second
 * lookup.
 */
package com.pelvanix.components.locks;

import com.pelvanix.common.Lease;
import com.pelvanix.common.utils.InMemoryCoordinationService;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Leases on keys held through the coordination service: a key's lease is the single permit of the
 * semaphore at the key's path. acquire waits up to the wait time for the holder to give it back.
 */
public class InterProcessLeaseManager implements IInterProcessLeaseManager {

    private static final String LEASE_PATH = "leases/";

    private final String connectionString;
    /**
     * With 0 or less, tryAcquire does not wait at all.
     */
    private final long waitMs;

    public InterProcessLeaseManager(String connectionString, long waitMs) {
        this.connectionString = connectionString;
        this.waitMs = waitMs;
    }

    @Override
    public Lease acquire(String owner, String key) throws Exception {
        // Looked up on every call by path, for example key "job-7" gives "leases/job-7", always
        // with one permit.
        Semaphore semaphore = InMemoryCoordinationService.semaphore(connectionString, LEASE_PATH + key, 1);
        if (!semaphore.tryAcquire(waitMs, TimeUnit.MILLISECONDS)) {
            return null;
        }
        return new HeldLease(owner, key, semaphore);
    }

    @Override
    public void release(Lease lease) throws Exception {
        // Only leases made by acquire here are accepted; any other Lease type fails this cast.
        HeldLease held = (HeldLease) lease;
        // A second release throws instead of adding a permit, which would let two owners hold the
        // key at once.
        if (!held.released.compareAndSet(false, true)) {
            throw new IllegalStateException("Lease of " + held.key + " for " + held.owner + " was released already");
        }
        held.semaphore.release();
    }

    private static final class HeldLease implements Lease {
        private final String owner;
        private final String key;
        private final Semaphore semaphore;
        private final AtomicBoolean released = new AtomicBoolean();

        private HeldLease(String owner, String key, Semaphore semaphore) {
            this.owner = owner;
            this.key = key;
            this.semaphore = semaphore;
        }

        @Override
        public String getOwner() {
            return owner;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
