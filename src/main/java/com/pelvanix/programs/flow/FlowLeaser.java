package com.pelvanix.programs.flow;

import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.ByteUtils;
import com.pelvanix.common.utils.CommonUtils;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.concurrent.ThreadSafe;

/**
 * This class is used for checking if this defuser can be the Leader for a specific flow.
 */
public final class FlowLeaser {

    /**
     * Maximum duration for which an owner can hold a lease for a particular flow.
     */
    private static final int EXPIRY_SECS = 6 * 60 * 60; // 6 hours

    /**
     * Clock used for lease timestamps and expiry checks.
     */
    private final Clock clock = Clock.instance();

    /**
     * Used as a default value in maps.
     */
    private static final int DEFAULT_MAP_VALUE = 0;

    /**
     * A lease is determined by
     * - customer id
     * - src and dst lookup domains
     * - src and dst ips
     * - collectorId (char form)
     * - weight
     * - timestamp last updated
     * cid -> srcLookupDomain+dstLookupDomain -> srcIp+dstIp => collectorId+weight+lastSeenSec
     */
    private final Map<Integer, Map<Integer, Long2LongOpenHashMap>> leases = new HashMap<>();

    /**
     * Singleton instance.
     */
    private static FlowLeaser instance = null;

    private final CollectorIdMapper collectorIdMapper = new CollectorIdMapper();

    /**
     * private constructor for singleton implementation.
     */
    private FlowLeaser(){
        // Nothing to do
    }

    /**
     * Singleton based implementation.
     *
     * @return FlowLeaser singleton instance
     */
    public static FlowLeaser get() {
        if (instance != null) {
            return instance;
        }
        synchronized (FlowLeaser.class) {
            if (instance != null) {
                return instance;
            }
            instance = new FlowLeaser();
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     *
     * @return true, if the lease for the flow was acquired or renewed for the given collector
     */
    public final synchronized boolean acquire( final int cid,
                                               final char srcLookupDomain,
                                               final char dstLookupDomain,
                                               final int srcIp,
                                               final int dstIp,
                                               final int collectorId,
                                               final char weight) {
        char id = collectorIdMapper.id(collectorId);
        Owner owner = getOwner(cid, srcLookupDomain, dstLookupDomain, srcIp, dstIp);

        // accept a lease if it is free, held by the same collector with the same weight,
        // or requested with a higher weight than the current owner's.
        boolean leaseIsFree = (owner == null || expired(owner));

        // owner is dereferenced only when the lease is not free, which guarantees it is non-null.
        // A different collector with equal weight is refused; a granted request also renews the
        // timestamp.
        if (leaseIsFree || (id == owner.id && owner.weight == weight) || (owner.weight < weight)) {
            addLease(cid, srcLookupDomain, dstLookupDomain, srcIp, dstIp, id, weight);
            return true;
        }
        return false;
    }

    // DO NOT expose this (unless for testing).
    synchronized boolean isFree(final int cid,
                                final char srcLookupDomain,
                                final char dstLookupDomain,
                                final int srcIp,
                                final int dstIp) {
        Owner owner = getOwner(cid, srcLookupDomain, dstLookupDomain, srcIp, dstIp);
        return (owner == null || expired(owner));
    }

    /**
     * Not thread-safe on its own; callers hold this instance's lock through the synchronized
     * methods.
     */
    private Long2LongOpenHashMap leases(final int cid, final int domain){
        if (!leases.containsKey(cid)) {
            leases.put(cid, new HashMap<>());
        }
        Map<Integer, Long2LongOpenHashMap> domainToLeases = leases.get(cid);
        if (!domainToLeases.containsKey(domain)) {
            domainToLeases.put(domain, new Long2LongOpenHashMap());
        }
        return domainToLeases.get(domain);
    }

    private void addLease(final int cid,
                          final char srcLookupDomain,
                          final char dstLookupDomain,
                          final int srcIp,
                          final int dstIp,
                          final char collector,
                          final char weight){
        // Key packs src and dst IP into one long. Value packs the collector id and weight (as one
        // int) with the current time in seconds.
        leases(cid, ByteUtils.packTwoChars(srcLookupDomain, dstLookupDomain))
                .put(
                        ByteUtils.packTwoInts(srcIp, dstIp),
                        ByteUtils.packTwoInts(ByteUtils.packTwoChars(collector, weight), now()));
    }

    private boolean expired(final Owner owner) {
        // 6 hours is 21,600 seconds. Expired entries are never removed; they are overwritten by
        // the next acquire.
        return ((CommonUtils.msToSec(clock.getCurrentTimeMillis())) - owner.lastSeenSec) >= EXPIRY_SECS;
    }

    private Owner getOwner(final int cid,
                           final char srcLookupDomain,
                           final char dstLookupDomain,
                           final int srcIp,
                           final int dstIp) {
        long l = leases(cid, ByteUtils.packTwoChars(srcLookupDomain, dstLookupDomain)).get(ByteUtils.packTwoInts(srcIp, dstIp));
        // A missing key reads back as 0, so a stored value of 0 is indistinguishable from no
        // lease.
        if (l == DEFAULT_MAP_VALUE) {
            return null;
        }
        return unpack(l);
    }

    private int now() {
        return CommonUtils.msToSec(clock.getCurrentTimeMillis());
    }

    private Owner unpack(final long packed) {
        int idAndWeight = ByteUtils.getLeftInt(packed);
        char id = ByteUtils.getLeftChar(idAndWeight);
        char weight = ByteUtils.getRightChar(idAndWeight);
        return new Owner(id, weight, ByteUtils.getRightInt(packed));
    }

    private class Owner {
        final char id;
        final char weight;
        final int lastSeenSec;

        private Owner(final char id, final char weight, final int sec) {
            this.id = id;
            this.weight = weight;
            this.lastSeenSec = sec;
        }
    }

    @ThreadSafe
    private static final class CollectorIdMapper {
        private static final int START_VAL = 1;
        private final ConcurrentMap<Integer, Character> name2Id = new ConcurrentHashMap<>();
        private final AtomicInteger counter = new AtomicInteger(START_VAL);

        private char id(int collectorId) {
            // The counter starts at 1 and is incremented before use, so the first collector gets
            // id 2. The same collector always maps to the same id.
            return name2Id.computeIfAbsent(collectorId, s -> (char)counter.incrementAndGet());
        }
    }
}
