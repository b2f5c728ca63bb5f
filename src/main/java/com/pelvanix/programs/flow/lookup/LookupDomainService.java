/*
 * Resolves the lookup domain for a flow and caches the answer per customer id, context, source IP
 * and destination IP for a limited time. One shared instance is built by getInstance or
 * getTestInstance from a layer-3 helper and two delegate finders. On a cache miss, getLookupDomain
 * asks the flow-attribute finder first, then the non-flow-attribute finder, and falls back to the
 * customer's default domain. Flows with an invalid context, NAT enabled and no workload domain
 * bypass the cache and get the invalid domain. destroy clears the shared instance so that the next
 * factory call builds a new one with an empty cache.
 */
package com.pelvanix.programs.flow.lookup;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.utils.Layer3DomainHelper;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class LookupDomainService implements LookupDomainFinder {
    /**
     * Guava starts evicting entries once the cache holds about this many keys.
     */
    private static final int MAX_ENTRIES = 600000;
    /**
     * Used with expireAfterWrite, so reading an entry does not extend its 1,800,000 ms lifetime.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 30 * 60 * 1000; // 30 minutes
    private final LookupDomainFinder flowAttributeBasedLookupDomainFinder;
    private final LookupDomainFinder nonFlowAttributeBasedLookupDomainFinder;
    private final Layer3DomainHelper l3DomainHelper;
    /**
     * The key leaves out ts and the workload domain, so within the expiry window any call for the
     * same cid, context and IP pair reuses the first answer.
     */
    private final Cache<Key, LookupDomainFinder.WorkloadLookupDomain> lookupDomainCache;
    /**
     * Set by the first getInstance or getTestInstance call and cleared by destroy.
     */
    private static LookupDomainFinder instance;

    /**
     * The outer null check skips the class lock once the instance exists. The inner check stops
     * two threads that both saw null from building two instances. Arguments passed after the first
     * successful call are ignored.
     */
    public static LookupDomainFinder getInstance(
        final Layer3DomainHelper l3DomainHelper,
        final LookupDomainFinder flowAttributeBasedLookupDomainFinder,
        final LookupDomainFinder nonFlowAttributeBasedLookupDomainFinder) {
        if (instance == null) {
            synchronized (LookupDomainService.class) {
                if (instance == null) {
                    instance = new LookupDomainService(
                        l3DomainHelper, flowAttributeBasedLookupDomainFinder,
                        nonFlowAttributeBasedLookupDomainFinder, CACHE_EXPIRY_IN_MILLS);
                }
            }
        }

        return instance;
    }

    /**
     * Dropping the reference lets the next factory call build a service with fresh delegates and
     * an empty cache.
     */
    public static void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    //to be used only in TEST
    public static LookupDomainFinder getTestInstance(
        final Layer3DomainHelper l3DomainHelper,
        final LookupDomainFinder flowAttributeBasedLookupDomainFinder,
        final LookupDomainFinder nonFlowAttributeBasedLookupDomainFinder, final int cacheExpiryInMills) {
        // Once an instance exists, cacheExpiryInMills has no effect and the existing instance
        // keeps its expiry.
        if (instance == null) {
            synchronized (LookupDomainService.class) {
                if (instance == null) {
                    instance = new LookupDomainService(
                        l3DomainHelper, flowAttributeBasedLookupDomainFinder,
                        nonFlowAttributeBasedLookupDomainFinder, cacheExpiryInMills);
                }
            }
        }

        return instance;
    }

    private LookupDomainService(
        final Layer3DomainHelper l3DomainHelper,
        final LookupDomainFinder flowAttributeBasedLookupDomainFinder,
        final LookupDomainFinder nonFlowAttributeBasedLookupDomainFinder, final int cacheExpiryInMills) {
        this.l3DomainHelper = l3DomainHelper;
        this.flowAttributeBasedLookupDomainFinder = flowAttributeBasedLookupDomainFinder;
        this.nonFlowAttributeBasedLookupDomainFinder = nonFlowAttributeBasedLookupDomainFinder;
        // Size and write-expiry bounds apply to the whole cache, which is shared by all customers.
        this.lookupDomainCache = CacheBuilder.newBuilder()
            .maximumSize(MAX_ENTRIES).expireAfterWrite(cacheExpiryInMills, TimeUnit.MILLISECONDS)
            .build();
    }

    @Override
    public final LookupDomainFinder.WorkloadLookupDomain getLookupDomain(
        final int cid, final long ts, final LookupDomainFinder.FlowContextData contextData) throws Exception {
        // lookup domain is not picked from flow attributes if context is invalid, nat is enabled and workload domain is null
        if (l3DomainHelper.isInvalidIpDomain(cid, contextData.context) &&
            l3DomainHelper.isNatEnabled(cid) && contextData.workloadDomain == null) {
            // The first and second elements are both the invalid domain, and no entry is cached
            // for this flow.
            return new LookupDomainFinder.WorkloadLookupDomain(
                l3DomainHelper.getInvalidDomain(cid), l3DomainHelper.getInvalidDomain(cid));
        }
        // Guava runs the loader at most once per absent key, and concurrent callers for that key
        // wait for its result. Exceptions from the finders come back wrapped by the cache.
        return lookupDomainCache.get(
            new Key(cid, contextData.context, contextData.srcIp, contextData.dstIp), () -> {
                // try to get domain based on workload
                LookupDomainFinder.WorkloadLookupDomain attributeBasedLookupDomain = flowAttributeBasedLookupDomainFinder
                    .getLookupDomain(cid, ts, contextData);
                // A null result means the finder had no answer, so the next source is tried.
                if (attributeBasedLookupDomain != null) {
                    return attributeBasedLookupDomain;
                }
                // try to get domain based on sip, dip and context
                LookupDomainFinder.WorkloadLookupDomain flowDomainBasedLookupDomain = nonFlowAttributeBasedLookupDomainFinder
                    .getLookupDomain(cid, ts, contextData);
                if (flowDomainBasedLookupDomain != null) {
                    return flowDomainBasedLookupDomain;
                }

                // return default domain if neither finder found a domain
                return new WorkloadLookupDomain(
                    l3DomainHelper.getDefaultDomain(cid), l3DomainHelper.getDefaultDomain(cid));
        });
    }

    /**
     * Equality and hashing use all four fields, so flows that match on cid, context and both IPs
     * share one cache entry. context is compared with Objects.equals, which also handles null.
     */
    private static final class Key {
        private final int cid;
        private final ModelKey context;
        private final int src;
        private final int dst;

        public Key(final int cid, final ModelKey context, final int src, final int dst) {
            this.cid = cid;
            this.context = context;
            this.src = src;
            this.dst = dst;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Key key = (Key) o;
            return cid == key.cid && src == key.src && dst == key.dst && Objects.equals(context, key.context);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cid, context, src, dst);
        }

        @Override
        public String toString() {
            return "Key{" +
                    "cid=" + cid +
                    ", context=" + context +
                    ", src=" + src +
                    ", dst=" + dst +
                    '}';
        }
    }
}
